// Stand-in for com.kevinja.lockedshelf.serializer.LockedGsonSerializer from LockedShelf (not
// served by any Maven registry). Written from the app's callers (NickKeyStoreN).
package com.kevinja.lockedshelf.serializer;

import com.google.gson.Gson;
import com.toddway.shelf.serializer.Serializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Stores each value as its Gson JSON encrypted with AES/CBC under the given key. Keys of the
 * AndroidKeyStore pick their own random IV for every encryption, so each file holds its IV: one
 * byte with the IV's length, the IV, then the cipher text.
 */
public class LockedGsonSerializer implements Serializer {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Gson gson;
    private final SecretKey key;

    /**
     * dir and alias name the store the values belong to; since every file carries its own IV,
     * neither is needed to read or write a value.
     */
    public LockedGsonSerializer(File dir, String alias, Gson gson, SecretKey key) {
        this.gson = gson;
        this.key = key;
    }

    @Override
    public <T> void serialize(OutputStream out, T value) throws IOException {
        try {
            Cipher cipher = newCipher();
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            if (iv == null || iv.length == 0 || iv.length > 255) {
                throw new IOException("The cipher gave no usable IV");
            }
            byte[] encrypted = cipher.doFinal(gson.toJson(value).getBytes(UTF_8));
            out.write(iv.length);
            out.write(iv);
            out.write(encrypted);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot encrypt the value", e);
        }
    }

    @Override
    public <T> T deserialize(InputStream in, Class<T> type) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        byte[] data = buffer.toByteArray();
        if (data.length == 0 || data.length < 1 + (data[0] & 0xff)) {
            throw new IOException("The stored value is cut short");
        }
        int ivLength = data[0] & 0xff;
        try {
            Cipher cipher = newCipher();
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new IvParameterSpec(Arrays.copyOfRange(data, 1, 1 + ivLength)));
            byte[] json = cipher.doFinal(data, 1 + ivLength, data.length - 1 - ivLength);
            return gson.fromJson(new String(json, UTF_8), type);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt the stored value", e);
        }
    }

    // The key is made for PKCS7 padding, the Android name; the JDK knows the same padding (for
    // AES's 16-byte blocks) only as PKCS5Padding.
    private static Cipher newCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        try {
            return Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            return Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
    }
}
