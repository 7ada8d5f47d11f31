// Stand-in for the work done inside the vendor's native library libnccclientandroid.so.
// The C layer in stubs/native hands every JNI call of Nativelib/NccClientAndroid to the static
// method of the same name here.
package com.vallavio.securemail.Nativelib;

import com.vallavio.securemail.Storage.NccKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key table and crypto of the native library.
 * <p>
 * Key formats: storage keys carry a 32-byte symmetric key as hex (or base64); RSA keys (encryption,
 * recovery, server) are public keys as PEM "-----BEGIN PUBLIC KEY-----" (X.509
 * SubjectPublicKeyInfo) or the same as bare base64.
 * <p>
 * Encrypted container written by encryptFile: a zip whose comment is the XML policy and whose one
 * entry, named after the input file, holds a 12-byte IV followed by the AES-256-GCM ciphertext
 * (128-bit tag) of the file. The AES key is SHA-256 of the UTF-8 password.
 */
public final class NccEngine {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern PEM = Pattern.compile("-----BEGIN [A-Z ]+-----([^-]*)-----END [A-Z ]+-----");

    /** Keys by ID, in the order they were added. */
    private static final Map<String, NccKey> KEYS = new LinkedHashMap<>();
    private static NccKey serverKey;

    private NccEngine() {}

    public static synchronized void addKey(String valueId, String keyValueEnc, String keyValueMac, boolean fromServer,
                                           String keyName, String groupName, String ownerUserName, String ownerGroup) {
        if (isEmpty(valueId)) {
            return;
        }
        NccKey key = new NccKey();
        key.ID = valueId;
        key.value = keyValueEnc;
        key.type = parsePublicKey(keyValueEnc) != null ? NccKey.TYPE_ENCRYPTION : NccKey.TYPE_STORAGE;
        key.name = keyName;
        key.owneridentityid = groupName;
        key.ownerid = ownerUserName;
        key.ownerbackupkey = ownerGroup;
        KEYS.put(valueId, key);
    }

    public static synchronized void addServerKey(String valueId, String keyValueEnc, String keyValueMac, boolean fromServer,
                                                 String keyName, String groupName, String ownerUserName) {
        NccKey key = new NccKey();
        key.ID = valueId;
        key.value = keyValueEnc;
        key.type = NccKey.TYPE_SERVER;
        key.name = keyName;
        key.owneridentityid = groupName;
        key.ownerid = ownerUserName;
        serverKey = key;
    }

    /** Forgets every key of the table (the device is unlinked). */
    public static synchronized void uninstall(String identityId) {
        KEYS.clear();
        serverKey = null;
    }

    public static synchronized NccKey getKeyByID(String keyId) {
        if (isEmpty(keyId)) {
            return null;
        }
        NccKey key = KEYS.get(keyId);
        if (key == null && serverKey != null && keyId.equals(serverKey.ID)) {
            key = serverKey;
        }
        return copy(key);
    }

    public static synchronized NccKey getServerKey() {
        return copy(serverKey);
    }

    /**
     * The folder master key of an identity is the storage key issued for that identity. Without
     * one, it is derived from the first storage key and the identity id. With no storage key at
     * all, the result has an empty ID and value (no master key known).
     */
    public static synchronized NccKey getFolderMasterKey(String folderPolicyGuid) {
        NccKey first = null;
        for (NccKey key : KEYS.values()) {
            if (!NccKey.TYPE_STORAGE.equals(key.type)) {
                continue;
            }
            if (!isEmpty(folderPolicyGuid) && folderPolicyGuid.equals(key.owneridentityid)) {
                return copy(key);
            }
            if (first == null) {
                first = key;
            }
        }
        NccKey res = new NccKey();
        res.type = NccKey.TYPE_STORAGE;
        res.owneridentityid = folderPolicyGuid;
        if (first == null) {
            res.ID = "";
            res.value = "";
        } else {
            String guid = folderPolicyGuid == null ? "" : folderPolicyGuid;
            res.ID = guidFrom(sha256((first.ID + "|" + guid).getBytes(StandardCharsets.UTF_8)));
            res.value = hex(hmac(first.value, "fmk|" + guid));
        }
        return res;
    }

    public static String generateFolderEntropy() {
        byte[] b = new byte[32];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    public static String generatePassword(String key, String entropy, int algorithmVersion) {
        return hex(hmac("ncc-v" + algorithmVersion + ":" + nullToEmpty(key), nullToEmpty(entropy)));
    }

    public static String generateSSOPassword(String ssoCode, String ssoEntropy) {
        return hex(hmac("ncc-sso:" + nullToEmpty(ssoCode), nullToEmpty(ssoEntropy)));
    }

    /** The storage key value, as lower-case hex, from the "key-data" of a storage key. */
    public static String getStorageKeyValue(String keyData) {
        String data = nullToEmpty(keyData).trim();
        if (data.length() == 0) {
            return "";
        }
        if (data.matches("(?i)[0-9a-f]+") && data.length() % 2 == 0) {
            return data.toLowerCase();
        }
        try {
            byte[] raw = Base64.getMimeDecoder().decode(data);
            if (raw.length >= 16) {
                return hex(raw);
            }
        } catch (IllegalArgumentException e) {
            // not base64: derived below
        }
        return hex(sha256(data.getBytes(StandardCharsets.UTF_8)));
    }

    /** Base64 of the RSA/OAEP (SHA-1, MGF1) encryption of the UTF-8 text with the public key. */
    public static String encryptRSA(String rsaKey, String text) throws Exception {
        PublicKey key = parsePublicKey(rsaKey);
        if (key == null) {
            throw new IllegalArgumentException("not an RSA public key");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(nullToEmpty(text).getBytes(StandardCharsets.UTF_8)));
    }

    /** Writes the container described in the class comment; the input file is left in place. */
    public static boolean encryptFile(String fileIn, String fileOut, String xmlPolicy, String password,
                                      boolean keepOriginWithFolder, boolean deletePermanently) {
        File in = new File(fileIn);
        if (!in.isFile() || fileOut == null) {
            return false;
        }
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        try (InputStream is = new FileInputStream(in);
             ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fileOut), StandardCharsets.UTF_8)) {
            if (xmlPolicy != null) {
                zos.setComment(xmlPolicy);
            }
            zos.putNextEntry(new ZipEntry(in.getName()));
            zos.write(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(sha256(nullToEmpty(password).getBytes(StandardCharsets.UTF_8)), "AES"),
                    new GCMParameterSpec(128, iv));
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) {
                byte[] part = cipher.update(buf, 0, n);
                if (part != null) {
                    zos.write(part);
                }
            }
            zos.write(cipher.doFinal());
            zos.closeEntry();
            return true;
        } catch (Exception e) {
            new File(fileOut).delete();
            return false;
        }
    }

    /** The zip comment of the file, or "" for a plain (non-zip or comment-less) file. */
    public static String getFileComment(String fileIn) {
        if (fileIn == null || !new File(fileIn).isFile()) {
            return "";
        }
        try (ZipFile zip = new ZipFile(fileIn, StandardCharsets.UTF_8)) {
            String comment = zip.getComment();
            return comment == null ? "" : comment;
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    private static PublicKey parsePublicKey(String text) {
        if (isEmpty(text)) {
            return null;
        }
        String b64 = text;
        Matcher m = PEM.matcher(text);
        if (m.find()) {
            b64 = m.group(1);
        }
        try {
            byte[] der = Base64.getMimeDecoder().decode(b64.trim());
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            return null;
        }
    }

    private static NccKey copy(NccKey key) {
        if (key == null) {
            return null;
        }
        NccKey res = new NccKey();
        res.ID = key.ID;
        res.value = key.value;
        res.type = key.type;
        res.name = key.name;
        res.ownerid = key.ownerid;
        res.ownerbackupkey = key.ownerbackupkey;
        res.owneridentityid = key.owneridentityid;
        return res;
    }

    private static byte[] hmac(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sha256(nullToEmpty(key).getBytes(StandardCharsets.UTF_8)), "HmacSHA256"));
            return mac.doFinal(nullToEmpty(message).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String guidFrom(byte[] b) {
        String h = hex(b).toUpperCase();
        return "{" + h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16) + "-"
                + h.substring(16, 20) + "-" + h.substring(20, 32) + "}";
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
