/*
 * Keeps one secret string under a fixed alias in a key store wrapper, picked at construction by
 * the device API level. It also keeps a second string in a private app file named tmp. save and
 * load convert between the string and UTF-8 bytes, and delete clears the alias only while the
 * store reports UNLOCKED. The local file methods work apart from the key store, using a Context
 * supplied on each call.
 */
package com.vallavio.securemail.Storage;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.solvonex.androidkeystore.android.security.NickKeyStore;
import org.solvonex.androidkeystore.android.security.NickKeyStoreJb43;
import org.solvonex.androidkeystore.android.security.NickKeyStoreKk;
import org.solvonex.androidkeystore.android.security.NickKeyStoreM;
import org.solvonex.androidkeystore.android.security.NickKeyStoreN;

public class SecretStore {

    private static final String TAG = "SMKeyStore";

    private static final String KEY_ALIAS = "SMail";
    private static final String TMP = "tmp";
    /**
     * The API-level flags overlap: on API 24 all four are true, so the constructor must test the
     * newest first. IS_M also holds on an API 22 build whose codename is MNC.
     */
    private static final boolean IS_JB43 = Build.VERSION.SDK_INT >= 18;
    private static final boolean IS_KK   = Build.VERSION.SDK_INT >= 19;
    private static final boolean IS_M = Build.VERSION.SDK_INT >  22 || "MNC".equals(Build.VERSION.CODENAME);
    private static final boolean IS_N = Build.VERSION.SDK_INT >  23;
    private NickKeyStore mNickKeyStore;

    /**
     * Picks one wrapper for the life of this object. For example, API 23 fails IS_N (23 > 23 is
     * false) but passes IS_M, giving NickKeyStoreM. Devices below API 18 get the base
     * NickKeyStore.
     */
    public SecretStore(Context context) {
        if (IS_N) {
            mNickKeyStore = NickKeyStoreN.getInstance(context);
        } else if (IS_M) {
            mNickKeyStore = NickKeyStoreM.getInstance(context);
        } else if (IS_KK) {
            mNickKeyStore = NickKeyStoreKk.getInstance(context);
        } else if (IS_JB43) {
            mNickKeyStore = NickKeyStoreJb43.getInstance(context);
        } else {
            mNickKeyStore = NickKeyStore.getInstance(context);
        }
    }

    public NickKeyStore.State getState() {
        return mNickKeyStore.state();
    }


    /**
     * Stores the UTF-8 bytes under the fixed alias and returns the store's put result, or false if
     * encoding fails.
     */
    public boolean save(String key) {
        boolean success = false;
        byte[] keyArr = null;
        try {
            keyArr = key.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return  success;
        }
        success = mNickKeyStore.put(KEY_ALIAS, keyArr);
        Log.d(TAG, "put key success: " + success);
        return success;
    }

    /**
     * Returns null when nothing is stored under the alias; otherwise decodes the bytes as UTF-8,
     * the encoding save uses.
     */
    public String load() {
        String key = null;
        byte[] keyArr = mNickKeyStore.get(KEY_ALIAS);
        if (keyArr == null) {
            Log.w(TAG, "Encryption key not found in keystore: " );
            key = null;
        } else {
            try {
                key = new String(keyArr, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return key;
    }

    /**
     * Removes any earlier tmp file, then writes the text in app-private mode with the platform
     * default charset. Returns true only once both write and close finish without an IOException.
     */
    public boolean saveLocal(Context context, String pin) {
        boolean success = false;
        context.deleteFile(TMP);
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(TMP, Context.MODE_PRIVATE);
            fos.write(pin.getBytes());
            fos.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns null if tmp is absent. Each line read gets a newline appended, so a saved "1234"
     * comes back as "1234\n". A read error yields whatever was gathered so far, possibly an empty
     * string.
     */
    public String loadLocal(Context context) {
        File file = new File(context.getFilesDir(), TMP);
        if (!file.exists()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Does nothing unless the store reports UNLOCKED, and gives the caller no sign of which case
     * happened.
     */
    public void delete() {
        if (getState() == NickKeyStore.State.UNLOCKED) {
            mNickKeyStore.delete(KEY_ALIAS);
        }
    }

    /**
     * The result of File.delete is ignored, so a missing file is not an error.
     */
    public void deleteLocal(Context context) {
        File file = new File(context.getFilesDir(), TMP);
        file.delete();
    }
}
