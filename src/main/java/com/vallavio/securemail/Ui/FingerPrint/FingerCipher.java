package com.vallavio.securemail.Ui.FingerPrint;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The cipher that a fingerprint touch unlocks. Its AES key lives in the AndroidKeyStore and can
 * only be used after the user authenticated, so FingerprintManager.authenticate takes
 * defaultCipher as its CryptoObject.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerCipher {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_NAME = "SecureMailFingerPrintKey";

    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    public Cipher defaultCipher;

    public FingerCipher() {
    }

    /**
     * Opens the key store and creates the cipher, and the key when there is none yet.
     */
    public void start() {
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
            // AndroidKeyStore must be loaded with a null parameter before any entry lookup.
            keyStore.load(null);
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            if (!keyStore.containsAlias(KEY_NAME))
                createKey();
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException("Failed to set up the fingerprint cipher", e);
        }
    }

    /**
     * Initializes defaultCipher with the key. FingerprintManager refuses a cipher that is not
     * initialized, so a key that was invalidated (a finger enrolled or the lock screen removed
     * since it was made) is replaced by a new one.
     */
    public void initCipher() {
        try {
            try {
                defaultCipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(KEY_NAME, null));
            } catch (KeyPermanentlyInvalidatedException e) {
                createKey();
                defaultCipher.init(Cipher.ENCRYPT_MODE, keyStore.getKey(KEY_NAME, null));
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to init the fingerprint cipher", e);
        }
    }

    // Generating under an existing alias replaces the key stored there.
    private SecretKey createKey() throws GeneralSecurityException {
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
        return keyGenerator.generateKey();
    }
}
