// Stand-in for com.toddway.shelf.ShelfItem from Shelf (not served by any Maven registry).
// Written from the app's callers (NickKeyStoreN).
package com.toddway.shelf;

import com.toddway.shelf.storage.FileStorage;

import java.io.IOException;

/**
 * The value stored under one key of a Shelf.
 */
public class ShelfItem {
    private final FileStorage storage;
    private final String key;

    ShelfItem(FileStorage storage, String key) {
        this.storage = storage;
        this.key = key;
    }

    /**
     * The stored value, or null when nothing is stored under this key.
     *
     * @throws IllegalStateException when the stored value cannot be read
     */
    public <T> T get(Class<T> type) {
        try {
            return storage.get(key, type);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read shelf item " + key, e);
        }
    }

    /**
     * Stores the value under this key; this item on success, null when it could not be written.
     */
    public ShelfItem put(Object value) {
        try {
            storage.put(key, value);
            return this;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Removes the stored value; false when there was none or it could not be removed.
     */
    public boolean clear() {
        return storage.delete(key);
    }
}
