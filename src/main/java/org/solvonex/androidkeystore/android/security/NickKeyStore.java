package org.solvonex.androidkeystore.android.security;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Stores byte values by alias, one file per alias in a folder of the app's private storage. This
 * base variant serves devices before API 18, which offer apps no keystore, so values are kept as
 * they are. Subclasses seal the values with a key held in AndroidKeyStore.
 */
public class NickKeyStore {

    public enum State { UNLOCKED, LOCKED }

    private File dir;

    protected NickKeyStore() {}

    protected NickKeyStore(Context context, String folderName) {
        dir = new File(context.getFilesDir(), folderName);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = null;
        }
    }

    public static NickKeyStore getInstance(Context context) {
        return new NickKeyStore(context, "NickKeyStore");
    }

    public State state() {
        return dir != null ? State.UNLOCKED : State.LOCKED;
    }

    /**
     * Returns null when nothing is stored under the alias or the value cannot be unsealed.
     */
    public byte[] get(String alias) {
        if (state() != State.UNLOCKED) {
            return null;
        }
        File file = file(alias);
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream is = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            is.close();
            return unseal(bos.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    public boolean put(String alias, byte[] value) {
        if (state() != State.UNLOCKED || value == null) {
            return false;
        }
        try {
            byte[] sealed = seal(value);
            FileOutputStream fos = new FileOutputStream(file(alias));
            fos.write(sealed);
            fos.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean delete(String alias) {
        return state() == State.UNLOCKED && file(alias).delete();
    }

    /** Turns a value into the bytes kept on disk. */
    protected byte[] seal(byte[] value) throws Exception {
        return value;
    }

    /** Turns the bytes kept on disk back into the value. */
    protected byte[] unseal(byte[] stored) throws Exception {
        return stored;
    }

    private File file(String alias) {
        // The alias is hex-encoded, so any alias makes a safe file name.
        StringBuilder name = new StringBuilder();
        try {
            for (byte b : alias.getBytes("UTF-8")) {
                name.append(String.format("%02x", b & 0xff));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return new File(dir, name.toString());
    }
}
