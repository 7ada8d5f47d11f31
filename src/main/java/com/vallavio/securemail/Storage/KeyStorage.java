package com.vallavio.securemail.Storage;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.vallavio.securemail.Nativelib.NccClientAndroid;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.solvonex.androidkeystore.android.security.NickKeyStore;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The secure values (auth token, identities, EWS secrets, ...) and the keys of the linked account.
 * <p>
 * The "plain" store is a random 256-bit master key kept through SecretStore (the NickKeyStore
 * family, backed by AndroidKeyStore). The secure store is the file "keystorage" in the app's files
 * folder: JSON of the values and keys, sealed with AES-GCM under the master key. Every key is also
 * handed to the native key table, again at each loadSecure, so NccClientAndroid finds it after a
 * restart.
 * <p>
 * RSA keys (backup, encryption, recovery and server keys) are kept as PEM public keys; the server
 * may send them as PEM, bare base64 X.509 or a .NET RSAKeyValue XML (Modulus, Exponent).
 */
public class KeyStorage {
    private static final String TAG = "KeyStorage";
    private static final String STORE_FILE = "keystorage";

    /**
     * Secure values by name, null for a missing one. Filled by loadSecure, updated at once by every
     * setter; reads need no lock.
     */
    public final Map<String, String> secureMap = new ConcurrentHashMap<>();

    private final Context context;
    private final Map<String, NccKey> keys = new LinkedHashMap<>();
    private NccKey serverKey;
    private byte[] masterKey;
    private boolean secureLoaded;

    /** Does not load: call load() and then loadSecure(). */
    public KeyStorage(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Opens the plain store: reads the master key from SecretStore, or makes and saves one. False
     * when the keystore is locked or unavailable.
     */
    public synchronized boolean load() {
        try {
            SecretStore secretStore = new SecretStore(context);
            if (secretStore.getState() != NickKeyStore.State.UNLOCKED) {
                return false;
            }
            String stored;
            try {
                stored = secretStore.load();
            } catch (RuntimeException e) {
                // sealed under a keystore key that is gone
                stored = null;
            }
            byte[] key = decodeMasterKey(stored);
            if (key == null) {
                // A secure store sealed under a lost master key cannot be read any more; it is
                // replaced on the next write.
                key = new byte[32];
                new SecureRandom().nextBytes(key);
                if (!secretStore.save(Base64.encodeToString(key, Base64.NO_WRAP))) {
                    return false;
                }
            }
            masterKey = key;
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "keystore unavailable", e);
            return false;
        }
    }

    /**
     * Reads the secure store into secureMap and the key list, and feeds the keys to the native key
     * table. True when the store was read (an absent store is an empty one).
     */
    public synchronized boolean loadSecure() {
        if (masterKey == null && !load()) {
            return false;
        }
        secureLoaded = true;
        Map<String, String> values = new HashMap<>();
        keys.clear();
        serverKey = null;
        boolean ok = true;
        File file = storeFile();
        if (file.isFile()) {
            try {
                JSONObject json = new JSONObject(new String(unseal(readAll(file)), "UTF-8"));
                JSONObject jsonValues = json.getJSONObject("values");
                Iterator<String> names = jsonValues.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    values.put(name, jsonValues.getString(name));
                }
                JSONArray jsonKeys = json.getJSONArray("keys");
                for (int i = 0; i < jsonKeys.length(); i++) {
                    NccKey key = keyFromJSON(jsonKeys.getJSONObject(i));
                    keys.put(key.ID, key);
                }
                if (json.has("server-key")) {
                    serverKey = keyFromJSON(json.getJSONObject("server-key"));
                }
            } catch (Exception e) {
                Log.e(TAG, "secure store unreadable", e);
                ok = false;
            }
        }
        secureMap.keySet().retainAll(values.keySet());
        secureMap.putAll(values);
        try {
            feedNative();
        } catch (LinkageError e) {
            Log.e(TAG, "native key table unavailable", e);
        }
        return ok;
    }

    /** The value, or "" when it is missing. */
    public String getSecureValue(String key) {
        String value = secureMap.get(key);
        return value == null ? "" : value;
    }

    /** The value read as a number, or 0 when it is missing or not a number. */
    public int getSecureIntValue(String key) {
        try {
            return Integer.parseInt(getSecureValue(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Stores the value (null removes it); an unchanged value is not written again. */
    public synchronized void setSecureValue(String key, String value) {
        ensureLoaded();
        if (putValue(key, value)) {
            persist();
        }
    }

    /** Stores the value (null removes it) and writes the store, changed or not. */
    public synchronized void setSecureValueWithouChecking(String key, String value) {
        ensureLoaded();
        putValue(key, value);
        persist();
    }

    /**
     * Starts the key set of a newly linked account: the keys of an earlier link are dropped, the
     * user name is kept as KEY_USERNAME and the backup key (if any) is added. The account password
     * is not kept.
     */
    public synchronized void setup(String username, String password, String backupKeyXML, String backupKeyID) {
        ensureLoaded();
        keys.clear();
        serverKey = null;
        putValue("KEY_USERNAME", username);
        if (!isEmpty(backupKeyID) && !isEmpty(backupKeyXML)) {
            NccKey backupKey = parseBackupKey(backupKeyXML);
            backupKey.ID = backupKeyID;
            backupKey.ownerbackupkey = backupKeyID;
            keys.put(backupKeyID, backupKey);
        }
        persist();
        feedNative();
    }

    public synchronized void addKey(NccKey key) {
        if (key == null || isEmpty(key.ID)) {
            return;
        }
        ensureLoaded();
        keys.put(key.ID, copy(key));
        persist();
        nativeAddKey(key);
    }

    /**
     * Takes the identities of validate-token. The organisation identity is the one whose "id" is
     * orgIdentityID (else the first of "type" "organization"); the personal identity is the first
     * of "type" "personal" (else the first other one). Fields read: "id", "friendly-name", "type",
     * "owner-id", "recovery-key-id" and "recovery-keys" (key ids, or objects with "key-id",
     * "key-label", "key-data"; the first two become KEY_RECOVERY_ID_1/2).
     */
    public synchronized void addKeys(JSONArray identities, String orgIdentityID) throws JSONException {
        ensureLoaded();
        JSONObject org = null;
        JSONObject orgByType = null;
        JSONObject personal = null;
        for (int i = 0; i < identities.length(); i++) {
            JSONObject identity = identities.getJSONObject(i);
            String type = identity.optString("type");
            if (!isEmpty(orgIdentityID) && orgIdentityID.equals(identity.getString("id"))) {
                org = identity;
            } else if (orgByType == null && "organization".equals(type)) {
                orgByType = identity;
            } else if (personal == null && "personal".equals(type)) {
                personal = identity;
            }
        }
        if (org == null) {
            org = orgByType;
        }
        if (personal == null) {
            for (int i = 0; i < identities.length() && personal == null; i++) {
                JSONObject identity = identities.getJSONObject(i);
                if (identity != org && !"organization".equals(identity.optString("type"))) {
                    personal = identity;
                }
            }
        }

        String orgId = org != null ? org.getString("id") : null;
        Map<String, String> values = new LinkedHashMap<>();
        values.put("KEY_ORG_IDENTITY_ID", !isEmpty(orgIdentityID) ? orgIdentityID : orgId);
        values.put("KEY_ORG_ID", orgId);
        values.put("KEY_IDENTITY_ID", orgId);
        values.put("KEY_FRIENDLY_NAME", org != null ? emptyToNull(org.optString("friendly-name")) : null);
        values.put("KEY_PERSONAL_IDENTITY_ID", personal != null ? personal.getString("id") : null);
        values.put("KEY_NAME", personal != null ? emptyToNull(personal.optString("friendly-name")) : null);
        String ownerId = personal != null ? emptyToNull(personal.optString("owner-id")) : null;
        if (ownerId == null && org != null) {
            ownerId = emptyToNull(org.optString("owner-id"));
        }
        values.put("KEY_OWNER_ID", ownerId);

        boolean changed = false;
        String[] recoveryIds = new String[2];
        int count = 0;
        JSONArray recoveryKeys = org != null ? org.optJSONArray("recovery-keys") : null;
        for (int i = 0; recoveryKeys != null && i < recoveryKeys.length(); i++) {
            JSONObject jsonKey = recoveryKeys.optJSONObject(i);
            String id = jsonKey != null ? jsonKey.getString("key-id") : recoveryKeys.getString(i);
            if (jsonKey != null) {
                String data = jsonKey.optString("key-data");
                if (isEmpty(data)) {
                    data = jsonKey.optString("key-data-pem");
                }
                if (!isEmpty(data)) {
                    NccKey key = parseBackupKey(data);
                    key.ID = id;
                    key.name = jsonKey.optString("key-label");
                    key.owneridentityid = orgId;
                    changed |= !same(keys.put(id, key), key);
                    nativeAddKey(key);
                }
            }
            if (count < recoveryIds.length) {
                recoveryIds[count++] = id;
            }
        }
        String recoveryKeyId = org != null ? emptyToNull(org.optString("recovery-key-id")) : null;
        values.put("recovery-key-id", recoveryKeyId != null ? recoveryKeyId : recoveryIds[0]);
        values.put("KEY_RECOVERY_ID_1", recoveryIds[0]);
        values.put("KEY_RECOVERY_ID_2", recoveryIds[1]);

        for (Map.Entry<String, String> entry : values.entrySet()) {
            changed |= putValue(entry.getKey(), entry.getValue());
        }
        if (changed) {
            persist();
        }
    }

    /**
     * Takes the "server-key" of validate-token: "key-id", "key-label" and the public key in
     * "key-data" (or "key-data-pem"). NccClientAndroid.getServerKey() returns it afterwards.
     */
    public synchronized void addServerKey(JSONObject serverKeyJson) throws JSONException {
        ensureLoaded();
        String data = serverKeyJson.optString("key-data");
        if (isEmpty(data)) {
            data = serverKeyJson.optString("key-data-pem");
        }
        if (isEmpty(data)) {
            throw new JSONException("server-key has no key-data");
        }
        NccKey key = parseBackupKey(data);
        key.ID = serverKeyJson.getString("key-id");
        key.name = serverKeyJson.optString("key-label");
        key.type = NccKey.TYPE_SERVER;
        if (!same(serverKey, key)) {
            serverKey = key;
            persist();
        }
        NccClientAndroid.addServerKey(key.ID, key.value, "", true, key.name, "", "");
    }

    /**
     * Reads an RSA public key (PEM, bare base64 X.509 or RSAKeyValue XML) into an encryption key
     * whose value is the PEM form. Data that is no such key is kept as it is in the value.
     */
    public NccKey parseBackupKey(String keyData) {
        NccKey key = new NccKey();
        key.type = NccKey.TYPE_ENCRYPTION;
        String data = keyData == null ? "" : keyData.trim();
        PublicKey publicKey = data.startsWith("<") ? publicKeyFromXml(data) : publicKeyFromPem(data);
        if (publicKey != null) {
            key.value = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT)
                    + "-----END PUBLIC KEY-----\n";
        } else {
            key.value = data;
        }
        return key;
    }

    /**
     * Forgets every secure value and key, on disk and in the native key table (used when the
     * device is unlinked).
     */
    public synchronized void clear() {
        String orgId = secureMap.get("KEY_ORG_ID");
        secureMap.clear();
        keys.clear();
        serverKey = null;
        secureLoaded = true;
        storeFile().delete();
        NccClientAndroid.uninstall(orgId);
    }

    private void ensureLoaded() {
        if (!secureLoaded) {
            loadSecure();
        }
    }

    /** True when the value changed. */
    private boolean putValue(String key, String value) {
        String old = value == null ? secureMap.remove(key) : secureMap.put(key, value);
        return value == null ? old != null : !value.equals(old);
    }

    private void feedNative() {
        NccClientAndroid.uninstall(secureMap.get("KEY_ORG_ID"));
        for (NccKey key : keys.values()) {
            nativeAddKey(key);
        }
        if (serverKey != null) {
            NccClientAndroid.addServerKey(serverKey.ID, serverKey.value, "", true, serverKey.name, "", "");
        }
    }

    private static void nativeAddKey(NccKey key) {
        NccClientAndroid.addKey(key.ID, key.value, "", true, key.name, key.owneridentityid, key.ownerid,
                key.ownerbackupkey);
    }

    /** Writes the secure store; without a master key the values stay in memory only. */
    private void persist() {
        if (masterKey == null) {
            return;
        }
        try {
            JSONObject jsonValues = new JSONObject();
            for (Map.Entry<String, String> entry : secureMap.entrySet()) {
                jsonValues.put(entry.getKey(), entry.getValue());
            }
            JSONArray jsonKeys = new JSONArray();
            for (NccKey key : keys.values()) {
                jsonKeys.put(keyToJSON(key));
            }
            JSONObject json = new JSONObject();
            json.put("values", jsonValues);
            json.put("keys", jsonKeys);
            if (serverKey != null) {
                json.put("server-key", keyToJSON(serverKey));
            }
            File tmp = new File(context.getFilesDir(), STORE_FILE + ".tmp");
            FileOutputStream fos = new FileOutputStream(tmp);
            fos.write(seal(json.toString().getBytes("UTF-8")));
            fos.close();
            if (!tmp.renameTo(storeFile())) {
                Log.e(TAG, "secure store not written");
            }
        } catch (Exception e) {
            Log.e(TAG, "secure store not written", e);
        }
    }

    private File storeFile() {
        return new File(context.getFilesDir(), STORE_FILE);
    }

    /** 12-byte IV followed by the AES-GCM ciphertext under the master key. */
    private byte[] seal(byte[] plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(masterKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(plain);
        byte[] res = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, res, 0, iv.length);
        System.arraycopy(body, 0, res, iv.length, body.length);
        return res;
    }

    private byte[] unseal(byte[] sealed) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(masterKey, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        return cipher.doFinal(sealed, 12, sealed.length - 12);
    }

    private static byte[] decodeMasterKey(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            byte[] key = Base64.decode(stored.trim(), Base64.DEFAULT);
            return key.length == 32 ? key : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    private static PublicKey publicKeyFromPem(String data) {
        String b64 = data.replaceAll("-----[A-Z ]+-----", "").trim();
        if (b64.length() == 0) {
            return null;
        }
        try {
            byte[] der = Base64.decode(b64, Base64.DEFAULT);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            return null;
        }
    }

    private static PublicKey publicKeyFromXml(String data) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data.getBytes("UTF-8")));
            NodeList modulus = doc.getElementsByTagName("Modulus");
            NodeList exponent = doc.getElementsByTagName("Exponent");
            if (modulus.getLength() == 0 || exponent.getLength() == 0) {
                return publicKeyFromPem(doc.getDocumentElement().getTextContent().trim());
            }
            BigInteger n = new BigInteger(1, Base64.decode(modulus.item(0).getTextContent().trim(), Base64.DEFAULT));
            BigInteger e = new BigInteger(1, Base64.decode(exponent.item(0).getTextContent().trim(), Base64.DEFAULT));
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject keyToJSON(NccKey key) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", key.ID);
        json.put("name", key.name);
        json.put("type", key.type);
        json.put("value", key.value);
        json.put("ownerid", key.ownerid);
        json.put("ownerbackupkey", key.ownerbackupkey);
        json.put("owneridentityid", key.owneridentityid);
        return json;
    }

    private static NccKey keyFromJSON(JSONObject json) throws JSONException {
        NccKey key = new NccKey();
        key.ID = json.getString("id");
        key.name = json.optString("name", null);
        key.type = json.optString("type", null);
        key.value = json.optString("value", null);
        key.ownerid = json.optString("ownerid", null);
        key.ownerbackupkey = json.optString("ownerbackupkey", null);
        key.owneridentityid = json.optString("owneridentityid", null);
        return key;
    }

    private static NccKey copy(NccKey key) {
        NccKey res = new NccKey();
        res.ID = key.ID;
        res.name = key.name;
        res.type = key.type;
        res.value = key.value;
        res.exportable = key.exportable;
        res.ownerid = key.ownerid;
        res.ownerbackupkey = key.ownerbackupkey;
        res.owneridentityid = key.owneridentityid;
        return res;
    }

    private static boolean same(NccKey a, NccKey b) {
        return a != null && b != null && equal(a.ID, b.ID) && equal(a.value, b.value) && equal(a.name, b.name)
                && equal(a.type, b.type) && equal(a.owneridentityid, b.owneridentityid);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }
}
