// Stand-in for com.toddway.shelf.storage.FileStorage from Shelf (not served by any Maven
// registry). Written from the app's callers (NickKeyStoreN).
package com.toddway.shelf.storage;

import com.toddway.shelf.serializer.Serializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Keeps each value in its own file under dir, named after its key and written through the
 * serializer.
 */
public class FileStorage {
    private final File dir;
    private final Serializer serializer;

    /**
     * The lifetime only dates items; nothing is dropped or hidden once it has passed. NickKeyStoreN
     * passes 1 ms and reads its keys back long afterwards, so an expired value must stay readable.
     */
    public FileStorage(File dir, Serializer serializer, long defaultLifetime) {
        this.dir = dir;
        this.serializer = serializer;
    }

    /**
     * The value stored under key, or null when there is none.
     */
    public <T> T get(String key, Class<T> type) throws IOException {
        File file = fileFor(key);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            return serializer.deserialize(in, type);
        } finally {
            in.close();
        }
    }

    /**
     * Stores value under key, replacing what was there. The file is written beside its place and
     * then moved there, so a failed write leaves the old value.
     */
    public void put(String key, Object value) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = fileFor(key);
        File tmp = new File(dir, file.getName() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            serializer.serialize(out, value);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("Cannot write " + file);
        }
    }

    /**
     * Removes the value stored under key; false when there was none or it could not be removed.
     */
    public boolean delete(String key) {
        return fileFor(key).delete();
    }

    // Any key maps to one plain file name: URL-encoded, with dots encoded too (no "." or "..").
    // Encoded names never end in ".tmp", so they cannot meet the files put writes first.
    private File fileFor(String key) {
        try {
            return new File(dir, URLEncoder.encode(key, "UTF-8").replace(".", "%2E"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
