/*
 * The constructor finds or creates one RSA key pair in AndroidKeyStore and caches both halves. The
 * inherited get and put then call seal and unseal around each file. state() reports LOCKED if
 * either key could not be loaded. Each value gets its own AES key and IV, so two puts of the same
 * bytes give different files.
 */
package org.solvonex.androidkeystore.android.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * API 18: AndroidKeyStore holds only RSA key pairs, so each value is sealed with a fresh AES key
 * that is itself wrapped with the RSA public key. Stored layout: wrapped key length (2 bytes),
 * wrapped key, IV (16 bytes), AES/CBC ciphertext.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NickKeyStoreJb43 extends NickKeyStore {
    private static final String KEY_ALIAS = "NickKeyStore_RSA";
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    private static final String AES = "AES/CBC/PKCS5Padding";

    private PublicKey publicKey;
    private PrivateKey privateKey;

    public static NickKeyStoreJb43 getInstance(Context context) {
        return new NickKeyStoreJb43(context);
    }

    protected NickKeyStoreJb43(Context context) {
        super(context, "NickKeyStore");
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The pair is generated only on first use and reused afterwards; its certificate runs
            // 30 years from that first creation, with a fixed subject and serial.
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);
                KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(KEY_ALIAS)
                        .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime());
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                generator.initialize(keyPairSpec(builder));
                // The provider stores the pair under KEY_ALIAS, so the returned pair is not kept;
                // the entry is read back below.
                generator.generateKeyPair();
            }
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            privateKey = entry.getPrivateKey();
            publicKey = entry.getCertificate().getPublicKey();
        } catch (Exception e) {
            // The store stays LOCKED.
            publicKey = null;
            privateKey = null;
        }
    }

    /** Lets a later platform add settings to the key pair spec. */
    protected KeyPairGeneratorSpec keyPairSpec(KeyPairGeneratorSpec.Builder builder)
            throws GeneralSecurityException {
        return builder.build();
    }

    @Override
    public State state() {
        // Both keys must be loaded and the folder must exist; otherwise get and put return null
        // and false without touching disk.
        return publicKey != null && privateKey != null ? super.state() : State.LOCKED;
    }

    @Override
    protected byte[] seal(byte[] value) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(128);
        SecretKey aesKey = keyGenerator.generateKey();
        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.ENCRYPT_MODE, publicKey);
        // Only the 16 raw AES key bytes go through RSA, so the value's size never meets the RSA
        // input limit.
        byte[] wrapped = rsa.doFinal(aesKey.getEncoded());
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance(AES);
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
        byte[] body = aes.doFinal(value);
        // Example: a 256-byte wrapped key, a 16-byte IV and a 20-byte value padded to 32 bytes
        // make 2+256+16+32 = 306 bytes.
        return ByteBuffer.allocate(2 + wrapped.length + iv.length + body.length)
                .putShort((short) wrapped.length).put(wrapped).put(iv).put(body).array();
    }

    @Override
    protected byte[] unseal(byte[] stored) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(stored);
        // The & 0xffff turns the signed short back into 0 to 65535; a file shorter than its header
        // throws BufferUnderflowException, which get turns into null.
        byte[] wrapped = new byte[buffer.getShort() & 0xffff];
        buffer.get(wrapped);
        byte[] iv = new byte[16];
        buffer.get(iv);
        byte[] body = new byte[buffer.remaining()];
        buffer.get(body);
        Cipher rsa = Cipher.getInstance(RSA);
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        // Decrypting with the private key yields the raw AES key bytes written by seal.
        SecretKey aesKey = new SecretKeySpec(rsa.doFinal(wrapped), "AES");
        Cipher aes = Cipher.getInstance(AES);
        aes.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(iv));
        // If the PKCS5 padding check fails, doFinal throws and get returns null.
        return aes.doFinal(body);
    }
}
