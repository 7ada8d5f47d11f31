/*
 * Keeps one 256-bit AES key in AndroidKeyStore under a fixed alias. The constructor reuses the key
 * if it already exists and otherwise generates it. The seal and unseal overrides encrypt and
 * decrypt values with that key, writing the cipher's IV in front of the ciphertext. If the key
 * cannot be loaded or created, the field stays null and state() reports LOCKED whatever the base
 * class would report.
 */
package org.solvonex.androidkeystore.android.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * API 23: values are sealed with a 256-bit AES key generated inside AndroidKeyStore, like
 * NickKeyStoreN, but kept in plain files. Stored layout: IV (16 bytes), AES/CBC/PKCS7 ciphertext.
 */
@TargetApi(Build.VERSION_CODES.M)
public class NickKeyStoreM extends NickKeyStore {
    /**
     * Renaming this alias makes the constructor generate a fresh key, and values sealed under the
     * old key can then no longer be unsealed.
     */
    private static final String KEY_ALIAS = "NickKeyStore_AES";
    /**
     * Must match the block mode and padding declared at generation below, because an
     * AndroidKeyStore key only works with the modes it was created for; any other transformation
     * fails in init.
     */
    private static final String AES = "AES/CBC/PKCS7Padding";

    /**
     * Null means the key could not be obtained; state() turns that into LOCKED.
     */
    private SecretKey secretKey;

    public static NickKeyStoreM getInstance(Context context) {
        return new NickKeyStoreM(context);
    }

    private NickKeyStoreM(Context context) {
        super(context, "NickKeyStore");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded before use; it takes no stream or password, hence
            // null.
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
            if (entry != null) {
                // The cast assumes the alias holds a secret key; any other entry type throws here,
                // and the catch below leaves the store LOCKED.
                secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            } else {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                // A KeyGenerator from the AndroidKeyStore provider creates the key and also stores
                // it under the alias, so the next construction finds it at getEntry.
                keyGenerator.init(new KeyGenParameterSpec.Builder(
                        KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                secretKey = keyGenerator.generateKey();
            }
        } catch (Exception e) {
            // The store stays LOCKED.
            secretKey = null;
        }
    }

    @Override
    public State state() {
        // The base state is consulted only once a key is present.
        return secretKey != null ? super.state() : State.LOCKED;
    }

    @Override
    protected byte[] seal(byte[] value) throws Exception {
        // AndroidKeyStore picks the IV itself for encryption.
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        // For AES/CBC the IV is one 16-byte block, which is what unseal reads back.
        byte[] iv = cipher.getIV();
        byte[] body = cipher.doFinal(value);
        // Layout is IV followed by ciphertext; for example a 5-byte value pads to one 16-byte
        // block, giving 16 + 16 = 32 stored bytes.
        return ByteBuffer.allocate(iv.length + body.length).put(iv).put(body).array();
    }

    @Override
    protected byte[] unseal(byte[] stored) throws Exception {
        Cipher cipher = Cipher.getInstance(AES);
        // The first 16 bytes are taken as the IV; an input shorter than that throws, and the
        // exception goes to the caller.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(stored, 0, 16));
        // A different key or altered bytes normally fail the PKCS7 padding check, so doFinal
        // throws instead of returning data.
        return cipher.doFinal(stored, 16, stored.length - 16);
    }
}
