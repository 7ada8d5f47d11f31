// Stand-in for com.toddway.shelf.Shelf from Shelf (not served by any Maven registry). Written from
// the app's callers (NickKeyStoreN).
package com.toddway.shelf;

import com.toddway.shelf.storage.FileStorage;

/**
 * A key/value store over a storage; each key is reached through its ShelfItem.
 */
public class Shelf {
    private final FileStorage storage;

    public Shelf(FileStorage storage) {
        this.storage = storage;
    }

    public ShelfItem item(String key) {
        return new ShelfItem(storage, key);
    }
}
