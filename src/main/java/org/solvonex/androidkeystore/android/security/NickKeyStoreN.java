/*
 * Stores byte arrays under string aliases in a Shelf file store in the app cache directory, backed
 * by an AES key kept in the Android keystore. The constructor loads or creates that key, then
 * builds the serializer and the Shelf from it, so every accessor relies on the constructor having
 * finished. put turns bytes into an ISO-8859-1 string and get turns the stored string back the
 * same way, so values round-trip byte for byte. Each getInstance call builds a new object, but all
 * of them reach the same keystore entry and shelf directory.
 */
package org.solvonex.androidkeystore.android.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.google.gson.Gson;
import com.kevinja.lockedshelf.serializer.LockedGsonSerializer;
import com.toddway.shelf.Shelf;
import com.toddway.shelf.ShelfItem;
import com.toddway.shelf.serializer.Serializer;
import com.toddway.shelf.storage.FileStorage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public class NickKeyStoreN extends NickKeyStore{
    private static final String SECRET_KEY_ALIAS = "Secret_NccCloud";
    private KeyStore keyStore;
    private SecretKey secretKey;
    private Serializer serializer;
    private Shelf shelf;
    private Long defaultLifetime;
    private TimeUnit defaultLifetimeUnit;
    private File dir;

    /**
     * Creates a fresh instance on each call; because the alias is fixed, every instance after the
     * first reuses the key already stored.
     */
    public static NickKeyStoreN getInstance(Context context){
        return new NickKeyStoreN(context);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private NickKeyStoreN(Context context) {
        try {
            dir = context.getCacheDir();
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Loading with null initialises the Android keystore, which takes no input stream or
            // password.
            keyStore.load(null);
            KeyStore.Entry secretKeyEntry = keyStore.getEntry(SECRET_KEY_ALIAS, null);
            // Reusing an existing key keeps data written by an earlier instance readable; a key is
            // generated only when the alias has no entry yet.
            if (secretKeyEntry != null) {
                secretKey = ((KeyStore.SecretKeyEntry) secretKeyEntry).getSecretKey();
            } else {
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                        SECRET_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setKeySize(256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build();
                // The AndroidKeyStore provider creates the AES-256 CBC/PKCS7 key inside the
                // keystore under the alias given in the spec.
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES","AndroidKeyStore");
                keyGenerator.init(keyGenParameterSpec);
                secretKey = keyGenerator.generateKey();
            }
            serializer = new LockedGsonSerializer(getShelfDir(), SECRET_KEY_ALIAS,
                    new Gson(), secretKey);
            shelf = new Shelf(new FileStorage(getShelfDir(), serializer,
                    getDefaultLifetimeInMillis()));
        }catch (KeyStoreException|CertificateException|NoSuchAlgorithmException | IOException e ) {
            // Each checked failure is wrapped, so a caller gets an unchecked exception and never a
            // half-built object.
            throw new RuntimeException("Error getting keystore: " + e.getMessage(), e);
        }catch (UnrecoverableEntryException | InvalidAlgorithmParameterException|NoSuchProviderException e) {
            throw new RuntimeException("Error getting keystore: " + e.getMessage(), e);
        }
    }

    @Override
    public State state() {
        return (keyStore != null && secretKey != null && serializer != null && shelf != null)
                ? State.UNLOCKED : State.LOCKED;
    }

    @Override
    public byte[] get(String alias) {
        // A null result means nothing is stored under the alias; the lookup then runs a second
        // time below to read the value.
        if (shelf.item(alias).get(String.class) == null) {
            return null;
        }
        return shelf.item(alias).get(String.class).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public boolean delete(String alias) {
        return shelf.item(alias).clear();
    }

    @Override
    public boolean put(String alias, byte[] keyBytes) {
        // ISO-8859-1 maps each byte to one character and back, so any bytes round-trip (ASCII
        // text is stored as before).
        String item = new String(keyBytes, StandardCharsets.ISO_8859_1);
        ShelfItem shelfItem = shelf.item(alias).put(item);
        return (shelfItem != null);
    }

    /**
     * The alias constant is non-empty, so this always yields the cache directory's subfolder named
     * after the alias.
     */
    private File getShelfDir() {
        return (SECRET_KEY_ALIAS != null && !SECRET_KEY_ALIAS.isEmpty())
                ? new File(dir, SECRET_KEY_ALIAS) : dir;
    }

    private Long getDefaultLifetimeInMillis() {
        // Neither lifetime field is assigned anywhere else here, so the first call sets 1 and
        // MILLISECONDS, and toMillis(1) returns 1.
        if (defaultLifetimeUnit == null || defaultLifetime == null) {
            defaultLifetime = 1L;
            defaultLifetimeUnit = TimeUnit.MILLISECONDS;
        }
        return defaultLifetimeUnit.toMillis(defaultLifetime);
    }
}
