// Stand-in for the data of the Exchange servers the app reaches (Office 365 and the on-premise
// server of the seed domain) and of the Microsoft sign-in service: the Exchange accounts and
// their passwords, one mailbox per account (folders inbox, sentitems, drafts with their items and
// attachments), and the OAuth codes and tokens the sign-in stand-in issued. Seeded from
// stubs/server/mailboxes.json at start and kept in memory. Test use only.
package com.vallavio.securemail.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * All methods are synchronized on the instance; the server answers on several threads.
 * <p>
 * Tests add mail with {@link #addMail} (then {@link Item#attachFile} / {@link Item#attachItem})
 * and read a folder with {@link #items}. Mail sent to an address without a mailbox here is kept
 * in {@link #outbound()}.
 */
public final class ExchangeState {

    public static final String INBOX = "inbox";
    public static final String SENT = "sentitems";
    public static final String DRAFTS = "drafts";
    /** Lifetime of an access token, in seconds (the expires_in the sign-in stand-in answers). */
    public static final long TOKEN_LIFETIME_S = 3600;
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The EWS URL of the on-premise server (the ExternalEwsUrl autodiscover answers). */
    public final String onPremiseUrl;
    /** The DNS domain whose autodiscover names answer (vendor.example). */
    public final String autodiscoverDomain;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Item> itemsById = new HashMap<>();
    private final Map<String, Attachment> attachmentsById = new HashMap<>();
    private final List<Item> outbound = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Grant> pendingSignIns = new HashMap<>();

    ExchangeState(File seedFile) throws IOException {
        JsonObject seed;
        try (Reader r = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        onPremiseUrl = seed.get("on-premise-ews-url").getAsString();
        autodiscoverDomain = seed.get("autodiscover-domain").getAsString().toLowerCase(Locale.ROOT);
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            Account a = new Account(e.getAsJsonObject());
            accounts.put(a.email, a);
        }
        for (JsonElement e : seed.getAsJsonArray("mail")) {
            JsonObject o = e.getAsJsonObject();
            Account a = accounts.get(o.get("mailbox").getAsString().toLowerCase(Locale.ROOT));
            if (a == null) {
                throw new IOException("mailboxes.json: mail for an unknown mailbox " + o.get("mailbox"));
            }
            Item item = itemFromJson(o);
            file(a, o.get("folder").getAsString(), item);
        }
    }

    // ---- for tests ----

    /** The account of an email address (any case), or null. */
    public synchronized Account account(String email) {
        return email == null ? null : accounts.get(email.toLowerCase(Locale.ROOT));
    }

    /** The items of a folder (INBOX, SENT, DRAFTS), newest received first; a copy of the list. */
    public synchronized List<Item> items(String email, String folder) {
        List<Item> res = new ArrayList<>(folderOf(account(email), folder));
        Collections.sort(res, (x, y) -> y.received.compareTo(x.received));
        return res;
    }

    /**
     * Puts a new mail into a mailbox's folder, received now, and returns it (add attachments with
     * its attach methods). shareId, when not null, becomes the X-vallavio-shareid internet header.
     */
    public synchronized Item addMail(String mailbox, String folder, String from, List<String> to, String subject,
                                     String htmlBody, String shareId) {
        Item item = new Item();
        item.from = from;
        item.to.addAll(to);
        item.subject = subject;
        item.body = htmlBody;
        if (shareId != null) {
            item.headers.put(ExchangeApi.SHARE_HEADER, shareId);
        }
        file(account(mailbox), folder, item);
        return item;
    }

    /** The EWS operations answered so far, oldest first, each as "<account email> <operation>". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    synchronized void logRequest(Account a, String operation) {
        requests.add(a.email + " " + operation);
    }

    /** Mail sent to addresses that have no mailbox here (one copy a message), oldest first. */
    public synchronized List<Item> outbound() {
        return new ArrayList<>(outbound);
    }

    // ---- accounts and tokens ----

    /**
     * The account of a user name as an EWS client sends it: DOMAIN\\user (NetBIOS or DNS domain,
     * any case), user@dnsdomain or the email address; null when unknown or the password is wrong.
     */
    synchronized Account authenticate(String user, String password) {
        if (user == null || password == null) {
            return null;
        }
        String u = user.toLowerCase(Locale.ROOT);
        for (Account a : accounts.values()) {
            boolean name = u.equals(a.email)
                    || u.equals(a.username + "@" + a.dnsDomain)
                    || u.equals(a.domain.toLowerCase(Locale.ROOT) + "\\" + a.username)
                    || u.equals(a.dnsDomain + "\\" + a.username);
            if (name) {
                return a.password.equals(password) ? a : null;
            }
        }
        return null;
    }

    /** Remembers a sign-in page shown for an authorize request; returns its context id. */
    synchronized String startSignIn(String clientId, String redirectUri, String state, String resource) {
        Grant g = new Grant(null, clientId, redirectUri, resource, System.currentTimeMillis() + CODE_LIFETIME_MS);
        g.state = state;
        String ctx = newId("ctx");
        pendingSignIns.put(ctx, g);
        return ctx;
    }

    synchronized Grant signIn(String ctx) {
        Grant g = pendingSignIns.get(ctx);
        return g != null && g.expires > System.currentTimeMillis() ? g : null;
    }

    /** Issues an authorization code for an account after a successful sign-in. */
    synchronized String issueCode(String ctx, Account a) {
        Grant pending = pendingSignIns.remove(ctx);
        Grant g = new Grant(a, pending.clientId, pending.redirectUri, pending.resource,
                System.currentTimeMillis() + CODE_LIFETIME_MS);
        String code = newId("code");
        codes.put(code, g);
        return code;
    }

    /** Redeems a code once; null when unknown, used, expired or for another redirect URI. */
    synchronized Grant redeemCode(String code, String redirectUri) {
        Grant g = code == null ? null : codes.remove(code);
        if (g == null || g.expires < System.currentTimeMillis() || !g.redirectUri.equals(redirectUri)) {
            return null;
        }
        return g;
    }

    /** Redeems a refresh token once (it is replaced by the new one); null when unknown. */
    synchronized Grant redeemRefreshToken(String token) {
        return token == null ? null : refreshTokens.remove(token);
    }

    /** Issues access and refresh tokens for a grant: {access, refresh}. */
    synchronized String[] issueTokens(Grant from) {
        String access = newId("at");
        String refresh = newId("rt");
        Grant a = new Grant(from.account, from.clientId, from.redirectUri, from.resource,
                System.currentTimeMillis() + TOKEN_LIFETIME_S * 1000);
        accessTokens.put(access, a);
        refreshTokens.put(refresh, new Grant(from.account, from.clientId, from.redirectUri, from.resource, Long.MAX_VALUE));
        return new String[] {access, refresh};
    }

    /** The account of a valid, unexpired access token, or null. */
    synchronized Account bearer(String token) {
        Grant g = token == null ? null : accessTokens.get(token);
        return g != null && g.expires > System.currentTimeMillis() ? g.account : null;
    }

    /** Makes an access token expire now (for tests of the refresh path). */
    public synchronized void expireAccessTokens() {
        for (Grant g : accessTokens.values()) {
            g.expires = 0;
        }
    }

    synchronized List<Account> directory() {
        return new ArrayList<>(accounts.values());
    }

    // ---- mailbox contents ----

    synchronized List<Item> folderOf(Account a, String folder) {
        if (a == null) {
            throw new IllegalArgumentException("no mailbox");
        }
        List<Item> f = a.folders.get(folder);
        if (f == null) {
            throw new IllegalArgumentException("no folder " + folder);
        }
        return f;
    }

    synchronized Item item(String id) {
        return itemsById.get(id);
    }

    synchronized Attachment attachment(String id) {
        return attachmentsById.get(id);
    }

    /** Files an item into a folder (new ids for it and its attachments). */
    synchronized void file(Account a, String folder, Item item) {
        List<Item> f = folderOf(a, folder);
        item.owner = a;
        item.folder = folder;
        item.state = this;
        if (item.id == null) {
            item.id = newId("item");
            item.changeKey = newId("ck");
        }
        itemsById.put(item.id, item);
        for (Attachment at : item.attachments) {
            register(item, at);
        }
        f.add(item);
    }

    synchronized void register(Item parent, Attachment at) {
        at.parent = parent;
        if (at.id == null) {
            at.id = newId("att");
        }
        attachmentsById.put(at.id, at);
    }

    synchronized void remove(Item item) {
        if (item.owner != null) {
            item.owner.folders.get(item.folder).remove(item);
        }
        itemsById.remove(item.id);
        for (Attachment at : item.attachments) {
            attachmentsById.remove(at.id);
        }
    }

    /**
     * Sends an item: a copy lands in the inbox of every recipient with a mailbox here (received
     * now, internet headers kept, Bcc hidden), the rest go to {@link #outbound()}.
     */
    synchronized void send(Item item) {
        List<String> all = new ArrayList<>(item.to);
        all.addAll(item.cc);
        all.addAll(item.bcc);
        boolean external = false;
        for (String r : new java.util.LinkedHashSet<>(all)) {
            Account a = account(r);
            if (a == null) {
                external = true;
                continue;
            }
            Item copy = item.copy();
            copy.bcc.clear();
            copy.isRead = false;
            copy.isDraft = false;
            copy.received = new Date();
            file(a, INBOX, copy);
        }
        if (external) {
            Item copy = item.copy();
            copy.received = new Date();
            outbound.add(copy);
        }
    }

    static String newId(String kind) {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        return kind + "-" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private Item itemFromJson(JsonObject o) {
        Item item = new Item();
        item.from = str(o, "from");
        item.to.addAll(list(o, "to"));
        item.cc.addAll(list(o, "cc"));
        item.bcc.addAll(list(o, "bcc"));
        item.subject = str(o, "subject");
        item.body = str(o, "body");
        if (o.has("received")) {
            item.received = parseDate(o.get("received").getAsString());
        }
        item.isRead = o.has("read") && o.get("read").getAsBoolean();
        if (o.has("headers")) {
            for (Map.Entry<String, JsonElement> h : o.getAsJsonObject("headers").entrySet()) {
                item.headers.put(h.getKey(), h.getValue().getAsString());
            }
        }
        if (o.has("attachments")) {
            for (JsonElement e : o.getAsJsonArray("attachments")) {
                JsonObject ao = e.getAsJsonObject();
                String name = ao.get("name").getAsString();
                if (ao.has("item")) {
                    item.attachItem(name, itemFromJson(ao.getAsJsonObject("item")));
                } else {
                    byte[] data = ao.has("base64") ? Base64.getMimeDecoder().decode(ao.get("base64").getAsString())
                            : ao.get("text").getAsString().getBytes(StandardCharsets.UTF_8);
                    item.attachFile(name, str(ao, "content-type"), data);
                }
            }
        }
        return item;
    }

    private static String str(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static List<String> list(JsonObject o, String k) {
        List<String> res = new ArrayList<>();
        if (o.has(k)) {
            for (JsonElement e : o.getAsJsonArray(k)) {
                res.add(e.getAsString());
            }
        }
        return res;
    }

    static Date parseDate(String s) {
        try {
            return utc("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(s);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("bad date " + s);
        }
    }

    static String formatDate(Date d) {
        return utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(d);
    }

    static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    // ---- model ----

    /** An Exchange account: its sign-in names, password and mailbox folders. */
    public static final class Account {
        public final String email;
        public final String displayName;
        /** The Windows user name (alice) and NetBIOS domain (VENDOR) of DOMAIN\\user. */
        public final String username;
        public final String domain;
        public final String dnsDomain;
        public final String password;
        final Map<String, List<Item>> folders = new LinkedHashMap<>();

        Account(JsonObject o) {
            email = o.get("email").getAsString().toLowerCase(Locale.ROOT);
            displayName = o.get("display-name").getAsString();
            username = o.get("username").getAsString().toLowerCase(Locale.ROOT);
            domain = o.get("domain").getAsString();
            dnsDomain = email.substring(email.indexOf('@') + 1);
            password = o.get("password").getAsString();
            folders.put(INBOX, new ArrayList<Item>());
            folders.put(SENT, new ArrayList<Item>());
            folders.put(DRAFTS, new ArrayList<Item>());
        }
    }

    /** A message. Field values are read by the EWS stand-in under the state's lock. */
    public static final class Item {
        public String id;
        public String changeKey;
        public Account owner;
        /** The state it is filed in (null while unfiled). */
        ExchangeState state;
        public String folder;
        public String itemClass = "IPM.Note";
        public String subject = "";
        public String bodyType = "HTML";
        public String body = "";
        public String from = "";
        public final List<String> to = new ArrayList<>();
        public final List<String> cc = new ArrayList<>();
        public final List<String> bcc = new ArrayList<>();
        /** Internet headers (X-vallavio-shareid ...); names compare without case. */
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** Other extended properties, by their ExtendedFieldURI attributes (see ExchangeApi.extKey). */
        public final Map<String, ExtProp> extended = new LinkedHashMap<>();
        public Date received = new Date();
        public Date sent = received;
        public boolean isRead = true;
        public boolean isDraft = false;
        public final List<Attachment> attachments = new ArrayList<>();

        /** The value of an internet header, or null. */
        public String header(String name) {
            return headers.get(name);
        }

        public Attachment attachFile(String name, String contentType, byte[] content) {
            Attachment a = new Attachment();
            a.name = name;
            a.contentType = contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType;
            a.content = content;
            add(a);
            return a;
        }

        public Attachment attachItem(String name, Item message) {
            Attachment a = new Attachment();
            a.name = name;
            a.contentType = "message/rfc822";
            a.item = message;
            add(a);
            return a;
        }

        /** A new, unfiled copy (new ids once filed). */
        Item copy() {
            Item c = new Item();
            c.itemClass = itemClass;
            c.subject = subject;
            c.bodyType = bodyType;
            c.body = body;
            c.from = from;
            c.to.addAll(to);
            c.cc.addAll(cc);
            c.bcc.addAll(bcc);
            c.headers.putAll(headers);
            for (Map.Entry<String, ExtProp> e : extended.entrySet()) {
                c.extended.put(e.getKey(), e.getValue());
            }
            c.received = received;
            c.sent = sent;
            c.isRead = isRead;
            c.isDraft = isDraft;
            for (Attachment a : attachments) {
                Attachment n = new Attachment();
                n.name = a.name;
                n.contentType = a.contentType;
                n.isInline = a.isInline;
                n.content = a.content;
                n.item = a.item == null ? null : a.item.copy();
                c.attachments.add(n);
            }
            return c;
        }

        /** The message as MIME (RFC 822), as an item attachment's or GetItem's MimeContent. */
        public byte[] mime() {
            StringBuilder sb = new StringBuilder();
            sb.append("From: ").append(from).append("\r\n");
            if (!to.isEmpty()) {
                sb.append("To: ").append(String.join(", ", to)).append("\r\n");
            }
            if (!cc.isEmpty()) {
                sb.append("Cc: ").append(String.join(", ", cc)).append("\r\n");
            }
            sb.append("Subject: ").append(subject).append("\r\n");
            sb.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(sent)).append("\r\n");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            sb.append("MIME-Version: 1.0\r\n");
            sb.append("Content-Type: ").append("HTML".equals(bodyType) ? "text/html" : "text/plain").append("; charset=\"utf-8\"\r\n");
            sb.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
            sb.append(body).append("\r\n");
            return sb.toString().getBytes(StandardCharsets.UTF_8);
        }

        private void add(Attachment a) {
            if (state == null) {
                attachments.add(a);
            } else {
                synchronized (state) {
                    attachments.add(a);
                    state.register(this, a);
                    changeKey = newId("ck");
                }
            }
        }
    }

    /** A file attachment (content) or an item attachment (item). */
    public static final class Attachment {
        public String id;
        public Item parent;
        public String name;
        public String contentType;
        public boolean isInline;
        public byte[] content;
        public Item item;
        public Date lastModified = new Date();

        public int size() {
            return content != null ? content.length : item.mime().length;
        }
    }

    /** An extended property other than an internet header: its ExtendedFieldURI and value(s). */
    public static final class ExtProp {
        public final Map<String, String> uri;
        public final List<String> values;

        ExtProp(Map<String, String> uri, List<String> values) {
            this.uri = uri;
            this.values = values;
        }
    }

    /** An OAuth code, token or pending sign-in. */
    static final class Grant {
        final Account account;
        final String clientId;
        final String redirectUri;
        final String resource;
        String state;
        long expires;

        Grant(Account account, String clientId, String redirectUri, String resource, long expires) {
            this.account = account;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.resource = resource;
            this.expires = expires;
        }
    }
}
