// Stand-in for the vendor server's data: organisations, users, linked devices and their tokens,
// SSO tokens, identity PINs, keys, log and audit uploads. Seeded from stubs/server/seed.json at
// start and kept in memory. Test use only.
package com.vallavio.securemail.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** All methods are synchronized on the instance; the server answers on several threads. */
public final class VendorState {

    static final long SSO_TOKEN_LIFETIME_MS = 15 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    public final File templates;
    public final String auditingServerUrl;
    public final RsaKey serverKey;
    private final Map<String, Org> orgs = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, SsoToken> ssoTokens = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, LogUpload> logUploadTokens = new HashMap<>();
    private final List<LogUpload> logUploads = new ArrayList<>();
    private final List<AuditUpload> auditUploads = new ArrayList<>();
    private final List<String> lookups = new ArrayList<>();

    VendorState(File seedFile, File templates) throws IOException {
        this.templates = templates;
        JsonObject seed;
        try (Reader r = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        auditingServerUrl = seed.get("auditing-server-url").getAsString();
        serverKey = new RsaKey(seed.getAsJsonObject("server-key"));
        for (JsonElement e : seed.getAsJsonArray("organizations")) {
            Org org = new Org(e.getAsJsonObject());
            orgs.put(org.id, org);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            Org org = orgs.get(o.get("organization-id").getAsString());
            if (org == null) {
                throw new IOException("seed: user " + o.get("email") + " names an unknown organization");
            }
            User user = new User(o, org);
            users.put(user.email.toLowerCase(Locale.ROOT), user);
            if (user.seedPin != null) {
                pins.put(user.identityId, user.seedPin);
            }
        }
    }

    // ---- model ----

    /** An RSA key pair; the seed holds the private key (PKCS#8 PEM), the public one is derived. */
    public static final class RsaKey {
        public final String id;
        public final String label;
        public final PrivateKey privateKey;
        public final PublicKey publicKey;

        RsaKey(JsonObject o) {
            id = o.get("key-id").getAsString();
            label = str(o, "key-label");
            try {
                String b64 = o.get("private-pem").getAsString().replaceAll("-----[A-Z ]+-----", "");
                KeyFactory kf = KeyFactory.getInstance("RSA");
                privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(b64)));
                RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
                publicKey = kf.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
            } catch (Exception e) {
                throw new IllegalArgumentException("seed: bad private-pem of key " + id, e);
            }
        }

        /** "-----BEGIN PUBLIC KEY-----" PEM of the X.509 SubjectPublicKeyInfo. */
        public String publicPem() {
            return "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(publicKey.getEncoded())
                    + "\n-----END PUBLIC KEY-----\n";
        }
    }

    public static final class Org {
        public final String id;
        public final String name;
        public final boolean supportSso;
        public final boolean allowOnlySso;
        public final String identityId;
        public final String ownerId;
        public final String storageKeyId;
        public final String storageKeyLabel;
        public final String storageKeyData;
        public final List<RsaKey> recoveryKeys = new ArrayList<>();
        /** The policy as seeded, with the {base} and {organization-identity-id} markers. */
        final JsonObject policy;

        Org(JsonObject o) {
            id = o.get("id").getAsString();
            name = o.get("name").getAsString();
            supportSso = o.get("support-sso").getAsBoolean();
            allowOnlySso = o.has("allow-only-sso") && o.get("allow-only-sso").getAsBoolean();
            identityId = o.get("identity-id").getAsString();
            ownerId = str(o, "owner-id");
            JsonObject sk = o.getAsJsonObject("storage-key");
            storageKeyId = sk.get("key-id").getAsString();
            storageKeyLabel = str(sk, "key-label");
            storageKeyData = sk.get("key-data").getAsString();
            for (JsonElement e : o.getAsJsonArray("recovery-keys")) {
                recoveryKeys.add(new RsaKey(e.getAsJsonObject()));
            }
            policy = o.getAsJsonObject("policy");
        }

        public synchronized String version() {
            return policy.get("version").getAsString();
        }

        /** Changes the policy version (as an administrator's edit would); validate-token lists it. */
        public synchronized void setVersion(String version) {
            policy.addProperty("version", version);
        }

        /** Sets the value of one policy setting, e.g. enable-secure-email (an administrator's edit). */
        public synchronized void setPolicyValue(String setting, boolean value) {
            for (Map.Entry<String, JsonElement> group : policy.entrySet()) {
                if (!group.getValue().isJsonArray()) continue;
                for (JsonElement item : group.getValue().getAsJsonArray()) {
                    if (item.getAsJsonObject().has(setting)) item.getAsJsonObject().getAsJsonObject(setting).addProperty("value", value);
                }
            }
        }

        /** The policy as the app gets it, for a request that came to base. */
        public synchronized JsonObject policy(String base) {
            String text = StandInServer.GSON.toJson(policy)
                    .replace("{base}", base)
                    .replace("{organization-identity-id}", identityId);
            JsonObject p = JsonParser.parseString(text).getAsJsonObject();
            p.addProperty("organization-id", id);
            p.addProperty("organization-identity-id", identityId);
            p.addProperty("name", name + " policy");
            return p;
        }
    }

    public static final class User {
        public final String email;
        /** Plain password, or null (an SSO-only user). */
        public final String password;
        public final String ssoUid;
        public final String ssoNccKey;
        public final Org org;
        public final String name;
        public final String username;
        public final String firstname;
        public final String lastname;
        public final String userId;
        /** The personal identity. */
        public final String identityId;
        public final RsaKey backupKey;
        public final RsaKey encryptionKey;
        final String seedPin;

        User(JsonObject o, Org org) {
            this.org = org;
            email = o.get("email").getAsString();
            password = str(o, "password");
            JsonObject sso = o.getAsJsonObject("sso");
            ssoUid = sso != null ? sso.get("uid").getAsString() : null;
            ssoNccKey = sso != null ? sso.get("ncckey").getAsString() : null;
            name = o.get("name").getAsString();
            username = o.get("username").getAsString();
            firstname = str(o, "firstname");
            lastname = str(o, "lastname");
            userId = o.get("user-id").getAsString();
            identityId = o.get("identity-id").getAsString();
            backupKey = o.has("backup-key") ? new RsaKey(o.getAsJsonObject("backup-key")) : null;
            encryptionKey = o.has("encryption-key") ? new RsaKey(o.getAsJsonObject("encryption-key")) : null;
            seedPin = str(o, "pin");
        }

        public boolean isSso() {
            return ssoUid != null;
        }

        /**
         * The password the app derives after SSO: NccClientAndroid.generateSSOPassword(ncckey,
         * uid + "@" + organization id), as the native stand-in (NccEngine) computes it.
         */
        public String ssoPassword() {
            if (!isSso()) {
                return null;
            }
            String entropy = ssoUid;
            try {
                if (Integer.parseInt(org.id) > 0) {
                    entropy += "@" + Integer.parseInt(org.id);
                }
            } catch (NumberFormatException e) {
                // a non-numeric organization id reaches the app as 0: no suffix
            }
            try {
                // The app's own derivation when it is on the class path (tests), so both always agree.
                Class<?> engine = Class.forName("com.vallavio.securemail.Nativelib.NccEngine");
                return (String) engine.getMethod("generateSSOPassword", String.class, String.class)
                        .invoke(null, ssoNccKey, entropy);
            } catch (ReflectiveOperationException | LinkageError e) {
                // not on the class path (manual run): the same derivation, copied
            }
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(sha256(("ncc-sso:" + ssoNccKey).getBytes(StandardCharsets.UTF_8)), "HmacSHA256"));
                return hex(mac.doFinal(entropy.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A linked device: one per associate call. */
    public static final class Device {
        public final String token;
        public final String deviceId;
        public final User user;
        public final String computername;
        public final long linkedAt = System.currentTimeMillis();

        Device(String token, String deviceId, User user, String computername) {
            this.token = token;
            this.deviceId = deviceId;
            this.user = user;
            this.computername = computername;
        }
    }

    static final class SsoToken {
        final String token;
        final User user;
        final long issuedAt = System.currentTimeMillis();

        SsoToken(String token, User user) {
            this.token = token;
            this.user = user;
        }
    }

    /** A log (crash report) upload: announced by log-upload-key, filled by log-upload. */
    public static final class LogUpload {
        public final String uploadToken;
        public final String email;
        public final String name;
        public final String description;
        public final long declaredSize;
        public final java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        public String filename;
        public boolean complete;

        LogUpload(String uploadToken, String email, String name, String description, long declaredSize) {
            this.uploadToken = uploadToken;
            this.email = email;
            this.name = name;
            this.description = description;
            this.declaredSize = declaredSize;
        }
    }

    public static final class AuditUpload {
        public final String email;
        public final String deviceId;
        public final String filename;
        public final byte[] data;
        public final Map<String, String> fields;

        AuditUpload(String email, String deviceId, String filename, byte[] data, Map<String, String> fields) {
            this.email = email;
            this.deviceId = deviceId;
            this.filename = filename;
            this.data = data;
            this.fields = fields;
        }
    }

    // ---- queries and changes ----

    public synchronized User user(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase(Locale.ROOT));
    }

    public synchronized Org org(String id) {
        return orgs.get(id);
    }

    public synchronized Org orgByIdentity(String identityId) {
        for (Org org : orgs.values()) {
            if (org.identityId.equals(identityId)) {
                return org;
            }
        }
        return null;
    }

    public synchronized User userByIdentity(String identityId) {
        for (User u : users.values()) {
            if (u.identityId.equals(identityId)) {
                return u;
            }
        }
        return null;
    }

    /** The plain password, or for an SSO user also the SSO-derived one. */
    public boolean checkPassword(User user, String password) {
        if (password == null || password.length() == 0) {
            return false;
        }
        return password.equals(user.password) || (user.isSso() && password.equals(user.ssoPassword()));
    }

    /** Links a device: a fresh auth token and device id. */
    public synchronized Device associate(User user, String computername) {
        Device d = new Device(randomHex(32), UUID.randomUUID().toString(), user, computername);
        devices.put(d.token, d);
        return d;
    }

    /** The device of a token, or null when the token is unknown or was issued to another email. */
    public synchronized Device device(String token, String email) {
        Device d = token == null ? null : devices.get(token);
        if (d == null || (email != null && !d.user.email.equalsIgnoreCase(email.trim()))) {
            return null;
        }
        return d;
    }

    public synchronized boolean unlink(String token) {
        return devices.remove(token) != null;
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized String issueSsoToken(User user) {
        String t = randomHex(24);
        ssoTokens.put(t, new SsoToken(t, user));
        return t;
    }

    /** The user of an unexpired SSO token issued for that email; the token is used up. */
    public synchronized User redeemSsoToken(String token, String email) {
        SsoToken t = token == null ? null : ssoTokens.get(token);
        if (t == null || System.currentTimeMillis() - t.issuedAt > SSO_TOKEN_LIFETIME_MS
                || email == null || !t.user.email.equalsIgnoreCase(email.trim())) {
            return null;
        }
        ssoTokens.remove(token);
        return t.user;
    }

    /** The PIN of a personal identity, or null. */
    public synchronized String pin(String identityId) {
        return pins.get(identityId);
    }

    public synchronized void setPin(String identityId, String pin) {
        pins.put(identityId, pin);
    }

    public synchronized String newLogUpload(Device d, String name, String description, long size) {
        String t = randomHex(16);
        logUploadTokens.put(t, new LogUpload(t, d.user.email, name, description, size));
        return t;
    }

    /** Appends a chunk; the upload is listed once its last chunk arrived. Null for an unknown token. */
    public synchronized LogUpload addLogChunk(String uploadToken, String filename, byte[] chunk, boolean last) {
        LogUpload u = uploadToken == null ? null : logUploadTokens.get(uploadToken);
        if (u == null) {
            return null;
        }
        u.filename = filename;
        u.data.write(chunk, 0, chunk.length);
        if (last) {
            u.complete = true;
            logUploadTokens.remove(uploadToken);
            logUploads.add(u);
        }
        return u;
    }

    public synchronized List<LogUpload> logUploads() {
        return Collections.unmodifiableList(new ArrayList<>(logUploads));
    }

    /** Records an organisation lookup as "host email". */
    public synchronized void addLookup(String host, String email) {
        lookups.add(host + " " + email);
    }

    /** The organisation lookups received so far, oldest first. */
    public synchronized List<String> lookups() {
        return new ArrayList<>(lookups);
    }

    public synchronized void addAuditUpload(AuditUpload a) {
        auditUploads.add(a);
    }

    public synchronized List<AuditUpload> auditUploads() {
        return Collections.unmodifiableList(new ArrayList<>(auditUploads));
    }

    // ---- helpers ----

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    public static String sha256Hex(String text) {
        return hex(sha256(text.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static JsonArray array(JsonElement... items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) {
            a.add(e);
        }
        return a;
    }
}
