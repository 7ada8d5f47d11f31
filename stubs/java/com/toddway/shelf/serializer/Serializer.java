// Stand-in for com.toddway.shelf.serializer.Serializer from Shelf (not served by any Maven
// registry). Written from the app's callers (NickKeyStoreN).
package com.toddway.shelf.serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a stored value into the bytes of its file and back.
 */
public interface Serializer {

    <T> void serialize(OutputStream out, T value) throws IOException;

    <T> T deserialize(InputStream in, Class<T> type) throws IOException;
}
