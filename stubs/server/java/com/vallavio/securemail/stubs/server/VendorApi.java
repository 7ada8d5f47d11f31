// Stand-in for the vendor's server at https://www.vendor.example/ and https://ppe.vendor.example/:
// the JSON API the app calls (api/2.0/...; api/3.0/ and the share page nccsm/ go to ShareApi),
// the template zip and the reset-PIN web pages. Both host names share one state; answers name
// the host that was called. Test use only.
package com.vallavio.securemail.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.vallavio.securemail.stubs.server.StandInServer.Call;
import com.vallavio.securemail.stubs.server.StandInServer.Part;
import com.vallavio.securemail.stubs.server.VendorState.Device;
import com.vallavio.securemail.stubs.server.VendorState.LogUpload;
import com.vallavio.securemail.stubs.server.VendorState.Org;
import com.vallavio.securemail.stubs.server.VendorState.RsaKey;
import com.vallavio.securemail.stubs.server.VendorState.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every JSON answer is HTTP 200 with "error-code" (0 = success, then "message"), as the app reads
 * it. Codes: 1 malformed request, 3 unknown account, 4 wrong password, 11 unknown or unlinked auth
 * token, 12 unknown identity, 13 unknown or expired SSO token, 14 unknown upload token.
 */
final class VendorApi implements StandInServer.Handler {

    static final int OK = 0;
    static final int BAD_REQUEST = 1;
    static final int UNKNOWN_ACCOUNT = 3;
    static final int WRONG_PASSWORD = 4;
    static final int INVALID_TOKEN = 11;
    static final int UNKNOWN_IDENTITY = 12;
    static final int INVALID_SSO_TOKEN = 13;
    static final int UNKNOWN_UPLOAD = 14;

    private static final String API = "/api/2.0/";
    private static final String RESET_PIN = "/identities/reset_pin/";
    private static final String RESET_COOKIE = "sm_reset_identity";

    private final VendorState state;
    private final ShareApi shares;

    VendorApi(VendorState state) {
        this.state = state;
        this.shares = new ShareApi(state);
    }

    @Override
    public void handle(Call c) throws IOException {
        String p = c.path;
        if (p.startsWith(API) && "POST".equals(c.method)) {
            String op = p.substring(API.length());
            if (!op.endsWith("/")) {
                op += "/";
            }
            switch (op) {
                case "organization/get-info/": getInfo(c); break;
                case "device/associate/": associate(c); break;
                case "device/validate-token/": validateToken(c); break;
                case "policy/get/": policyGet(c); break;
                case "sso/request-token/": ssoRequestToken(c); break;
                case "sso/validate-token/": ssoValidateToken(c); break;
                case "identity/get-centralized-pin/": centralizedPin(c); break;
                case "device/unlink/": unlink(c); break;
                case "device/log-upload-key/": logUploadKey(c); break;
                case "device/log-upload/": logUpload(c); break;
                default: break;
            }
        } else if (p.startsWith("/templates/") && p.endsWith(".zip") && "GET".equals(c.method)) {
            templates(c, p.substring("/templates/".length(), p.length() - ".zip".length()));
        } else if (p.startsWith(RESET_PIN)) {
            resetPin(c, p.substring(RESET_PIN.length()).replace("/", ""));
        } else if (p.equals("/account/") && "GET".equals(c.method)) {
            account(c);
        } else if (p.startsWith("/api/3.0/") || p.startsWith("/nccsm/")) {
            shares.handle(c);
        }
    }

    // ---- api/2.0 ----

    /** E1: the organisation of the account with this email. */
    private void getInfo(Call c) throws IOException {
        JsonObject msg = message(c);
        state.addLookup(c.host, msg == null ? null : str(msg, "email-address"));
        User u = msg == null ? null : state.user(str(msg, "email-address"));
        if (u == null) {
            error(c, msg == null ? BAD_REQUEST : UNKNOWN_ACCOUNT, "Secure mail account not found");
            return;
        }
        JsonObject m = new JsonObject();
        m.addProperty("organization-name", u.org.name);
        m.addProperty("organization-id", u.org.id);
        m.addProperty("support-sso", u.org.supportSso);
        m.addProperty("allow-only-sso", u.org.allowOnlySso);
        ok(c, m);
    }

    /** E2: checks the password and links the device with a fresh auth token. */
    private void associate(Call c) throws IOException {
        JsonObject msg = message(c);
        if (msg == null) {
            error(c, BAD_REQUEST, "malformed request");
            return;
        }
        User u = state.user(str(msg, "email"));
        if (u == null) {
            error(c, UNKNOWN_ACCOUNT, "Unknown user");
            return;
        }
        if (!state.checkPassword(u, str(msg, "password"))) {
            error(c, WRONG_PASSWORD, "Wrong password");
            return;
        }
        Device d = state.associate(u, str(msg, "computername"));
        JsonObject m = new JsonObject();
        m.addProperty("name", u.name);
        m.addProperty("authtoken", d.token);
        m.addProperty("username", u.username);
        m.addProperty("device-id", d.deviceId);
        m.add("policies", VendorState.array(u.org.policy(c.base())));
        JsonArray keys = new JsonArray();
        if (u.backupKey != null) {
            JsonObject k = rsaKey(u.backupKey, u.identityId, u.userId);
            k.addProperty("key-backupkey", 1);
            k.addProperty("key-data-pem", u.backupKey.publicPem());
            keys.add(k);
        }
        // The organisation's storage key: the folder master key of its identity (KEY_ORG_ID).
        JsonObject sk = new JsonObject();
        sk.addProperty("key-id", u.org.storageKeyId);
        sk.addProperty("key-label", u.org.storageKeyLabel);
        sk.addProperty("key-type", 0);
        sk.addProperty("key-data", u.org.storageKeyData);
        sk.addProperty("identity-id", u.org.identityId);
        sk.addProperty("owner-id", u.org.ownerId);
        sk.addProperty("key-backupkey", 0);
        keys.add(sk);
        if (u.encryptionKey != null) {
            JsonObject k = rsaKey(u.encryptionKey, u.identityId, u.userId);
            k.addProperty("key-type", 1);
            k.addProperty("key-backupkey", 0);
            if (u.backupKey != null) {
                k.addProperty("owner-backup-key", u.backupKey.id);
            }
            keys.add(k);
        }
        m.add("keys", keys);
        ok(c, m);
    }

    /** E3/E-4: identities, audit URL, server key, device id and the policy versions. */
    private void validateToken(Call c) throws IOException {
        Device d = device(c);
        if (d == null) {
            return;
        }
        User u = d.user;
        JsonObject personal = new JsonObject();
        personal.addProperty("id", u.identityId);
        personal.addProperty("friendly-name", u.name);
        personal.addProperty("type", "personal");
        personal.addProperty("owner-id", u.userId);
        personal.addProperty("email", u.email);

        JsonObject org = new JsonObject();
        org.addProperty("id", u.org.identityId);
        org.addProperty("friendly-name", u.org.name);
        org.addProperty("type", "organization");
        org.addProperty("owner-id", u.org.ownerId);
        org.addProperty("organization-id", u.org.id);
        JsonArray recovery = new JsonArray();
        for (RsaKey k : u.org.recoveryKeys) {
            recovery.add(rsaKey(k, u.org.identityId, u.org.ownerId));
        }
        if (!u.org.recoveryKeys.isEmpty()) {
            org.addProperty("recovery-key-id", u.org.recoveryKeys.get(0).id);
        }
        org.add("recovery-keys", recovery);

        JsonObject m = new JsonObject();
        m.add("identities", VendorState.array(personal, org));
        m.addProperty("auditing-server-url", state.auditingServerUrl);
        JsonObject serverKey = new JsonObject();
        serverKey.addProperty("key-id", state.serverKey.id);
        serverKey.addProperty("key-label", state.serverKey.label);
        serverKey.addProperty("key-data", state.serverKey.publicPem());
        m.add("server-key", serverKey);
        m.addProperty("device-id", d.deviceId);
        m.add("policies", VendorState.array(new JsonPrimitive(u.org.version())));
        ok(c, m);
    }

    /** E-5: the policies of the account's organisation. */
    private void policyGet(Call c) throws IOException {
        Device d = device(c);
        if (d == null) {
            return;
        }
        JsonObject m = new JsonObject();
        m.add("policies", VendorState.array(d.user.org.policy(c.base())));
        ok(c, m);
    }

    /** E4: an SSO token and the sign-in page (base64 HTML) for an SSO account. */
    private void ssoRequestToken(Call c) throws IOException {
        JsonObject msg = message(c);
        User u = msg == null ? null : state.user(str(msg, "email-address"));
        if (u == null || !u.isSso() || !u.org.supportSso) {
            error(c, msg == null ? BAD_REQUEST : UNKNOWN_ACCOUNT, "No single sign-on for this account");
            return;
        }
        String token = state.issueSsoToken(u);
        // Unlike a real single sign-on, where the organisation's sign-in asks for credentials,
        // this page asks for none. Pressing the button only calls vallaVioSSOLogin.submit(1), and
        // the token issued above can already be redeemed.
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>Single sign-on</title></head>"
                + "<body style=\"font-family: sans-serif; padding: 16px;\">"
                + "<h2>" + esc(u.org.name) + "</h2>"
                + "<p>Sign in as " + esc(u.email) + " with your organisation's single sign-on.</p>"
                + "<button id=\"signin\" type=\"button\" style=\"font-size: 18px; padding: 8px 24px;\""
                + " onclick=\"vallaVioSSOLogin.submit(1)\">Sign in</button>"
                + "</body></html>";
        JsonObject m = new JsonObject();
        m.addProperty("sso-token", token);
        m.addProperty("html", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
        ok(c, m);
    }

    /** E5: redeems the SSO token; the answer lets the app derive the account password. */
    private void ssoValidateToken(Call c) throws IOException {
        JsonObject msg = message(c);
        User u = msg == null ? null : state.redeemSsoToken(str(msg, "sso-token"), str(msg, "email-address"));
        if (u == null) {
            error(c, msg == null ? BAD_REQUEST : INVALID_SSO_TOKEN, "Invalid or expired SSO token");
            return;
        }
        JsonObject m = new JsonObject();
        m.addProperty("firstname", u.firstname);
        m.addProperty("lastname", u.lastname);
        int orgId;
        try {
            orgId = Integer.parseInt(u.org.id);
        } catch (NumberFormatException e) {
            orgId = 0;
        }
        m.addProperty("organization-id", orgId);
        m.addProperty("uid", u.ssoUid);
        m.addProperty("ncckey", u.ssoNccKey);
        m.addProperty("registered", true);
        ok(c, m);
    }

    /** E6: sha256 hex of the PIN of one of the account's identities. */
    private void centralizedPin(Call c) throws IOException {
        Device d = device(c);
        if (d == null) {
            return;
        }
        JsonObject msg = message(c);
        String identityId = msg == null ? null : str(msg, "identity-id");
        String pin = d.user.identityId.equals(identityId) ? state.pin(identityId) : null;
        if (pin == null) {
            error(c, UNKNOWN_IDENTITY, "Unknown identity or no PIN");
            return;
        }
        JsonObject m = new JsonObject();
        m.addProperty("identity-id", identityId);
        m.addProperty("identity-pin", VendorState.sha256Hex(pin));
        ok(c, m);
    }

    /** E7: forgets the device's token. */
    private void unlink(Call c) throws IOException {
        Device d = device(c);
        if (d == null) {
            return;
        }
        state.unlink(d.token);
        ok(c, new JsonObject());
    }

    /** E-9: an upload token for a log (crash report) zip. */
    private void logUploadKey(Call c) throws IOException {
        Device d = device(c);
        if (d == null) {
            return;
        }
        JsonObject msg = message(c);
        String name = msg == null ? null : str(msg, "name");
        long size = msg != null && msg.has("size") ? msg.get("size").getAsLong() : -1;
        JsonObject m = new JsonObject();
        m.addProperty("upload-token", state.newLogUpload(d, name, msg == null ? null : str(msg, "description"), size));
        ok(c, m);
    }

    /** E-10: one chunk of the log zip, multipart part "chunk", token in file-upload-token. */
    private void logUpload(Call c) throws IOException {
        List<Part> parts = c.multipart();
        Part chunk = null;
        for (int i = 0; parts != null && i < parts.size(); i++) {
            if ("chunk".equals(parts.get(i).name)) {
                chunk = parts.get(i);
            }
        }
        if (chunk == null) {
            error(c, BAD_REQUEST, "no chunk part");
            return;
        }
        LogUpload u = state.addLogChunk(c.header("file-upload-token"), chunk.filename, chunk.data,
                "1".equals(c.header("file-upload-last")));
        if (u == null) {
            error(c, UNKNOWN_UPLOAD, "Unknown upload token");
            return;
        }
        JsonObject m = new JsonObject();
        m.addProperty("name", u.name);
        m.addProperty("received", u.data.size());
        m.addProperty("complete", u.complete);
        ok(c, m);
    }

    // ---- templates and web pages ----

    /** E-6: the template files of stubs/server/templates, zipped at the root of the archive. */
    private void templates(Call c, String orgIdentityId) throws IOException {
        if (state.orgByIdentity(orgIdentityId) == null) {
            c.text(404, "no templates for " + orgIdentityId);
            return;
        }
        File[] files = state.templates.listFiles();
        if (files == null) {
            throw new IOException("no template folder " + state.templates);
        }
        Arrays.sort(files);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (File f : files) {
                if (f.isFile()) {
                    zos.putNextEntry(new ZipEntry(f.getName()));
                    zos.write(Files.readAllBytes(f.toPath()));
                    zos.closeEntry();
                }
            }
        }
        c.send(200, "application/zip", bos.toByteArray());
    }

    /** E8: a form that sets a new PIN for the identity, then redirects to {base}account/. */
    private void resetPin(Call c, String identityId) throws IOException {
        User u = state.userByIdentity(identityId);
        if (u == null) {
            c.html(404, page("Reset PIN", "<p>Unknown identity.</p>"));
            return;
        }
        String error = null;
        if ("POST".equals(c.method)) {
            Map<String, String> f = c.form();
            String pin = f.get("pin");
            if (pin == null || !pin.matches("[0-9]{4}")) {
                error = "The PIN must be 4 digits.";
            } else if (!pin.equals(f.get("pin2"))) {
                error = "The two PINs differ.";
            } else {
                state.setPin(u.identityId, pin);
                c.setHeader("Set-Cookie", RESET_COOKIE + "=" + u.identityId + "; Path=/; Secure");
                c.redirect(c.base() + "account/");
                return;
            }
        } else if (!"GET".equals(c.method)) {
            return;
        }
        c.html(200, page("Reset PIN",
                "<p>New PIN for " + esc(u.name) + " (" + esc(u.email) + ")</p>"
                + (error == null ? "" : "<p id=\"error\" style=\"color: #c00;\">" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"" + RESET_PIN + u.identityId + "/\">"
                + "<p><label>New PIN <input type=\"password\" name=\"pin\" inputmode=\"numeric\" maxlength=\"4\""
                + " pattern=\"[0-9]{4}\" required></label></p>"
                + "<p><label>Repeat the PIN <input type=\"password\" name=\"pin2\" inputmode=\"numeric\""
                + " maxlength=\"4\" pattern=\"[0-9]{4}\" required></label></p>"
                + "<p><button type=\"submit\" id=\"save\">Save PIN</button></p></form>"));
    }

    private void account(Call c) throws IOException {
        String cookies = c.header("Cookie");
        User u = null;
        if (cookies != null) {
            for (String kv : cookies.split(";")) {
                kv = kv.trim();
                if (kv.startsWith(RESET_COOKIE + "=")) {
                    u = state.userByIdentity(kv.substring(RESET_COOKIE.length() + 1));
                }
            }
        }
        c.html(200, page("Account", u == null ? "<p>Your account.</p>"
                : "<p>The PIN of " + esc(u.name) + " was changed.</p>"));
    }

    // ---- helpers ----

    /**
     * The device of the request's auth-info (token and email); when there is none, answers
     * error-code 11 and returns null.
     */
    private Device device(Call c) throws IOException {
        JsonObject req = c.json();
        JsonObject auth = req != null && req.has("auth-info") && req.get("auth-info").isJsonObject()
                ? req.getAsJsonObject("auth-info") : null;
        Device d = auth == null ? null : state.device(str(auth, "authtoken"), str(auth, "email"));
        if (d == null) {
            error(c, INVALID_TOKEN, "Invalid or expired token");
        }
        return d;
    }

    private static JsonObject message(Call c) {
        JsonObject req = c.json();
        return req != null && req.has("message") && req.get("message").isJsonObject() ? req.getAsJsonObject("message") : null;
    }

    private static JsonObject rsaKey(RsaKey k, String identityId, String ownerId) {
        JsonObject o = new JsonObject();
        o.addProperty("key-id", k.id);
        o.addProperty("key-label", k.label);
        o.addProperty("key-data", k.publicPem());
        o.addProperty("identity-id", identityId);
        o.addProperty("owner-id", ownerId);
        return o;
    }

    private static void ok(Call c, JsonObject message) throws IOException {
        JsonObject res = new JsonObject();
        res.addProperty("error-code", OK);
        res.add("message", message);
        c.json(res);
    }

    static void error(Call c, int code, String text) throws IOException {
        JsonObject res = new JsonObject();
        res.addProperty("error-code", code);
        res.addProperty("error-message", text);
        c.json(res);
    }

    static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head><body style=\"font-family: sans-serif; padding: 16px;\">"
                + "<h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }
}
