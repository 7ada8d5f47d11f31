// Stand-in for the vendor's share and upload API (api/3.0/shares/, api/3.0/uploads/ and the chunk
// uploads) and for the share page nccsm/ that the links in a sent secure mail open. Shares and
// the files uploaded into them are kept in memory. Test use only.
package com.vallavio.securemail.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vallavio.securemail.stubs.server.StandInServer.Call;
import com.vallavio.securemail.stubs.server.StandInServer.Part;
import com.vallavio.securemail.stubs.server.VendorState.Device;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests carry "Authorization: NCC token=&lt;auth token&gt;" of a linked device. Answers are
 * plain JSON objects; a refused request gets an HTTP error status (401 unknown token, 400
 * malformed or bad checksum, 404 unknown share or upload, 409 chunk out of order or size
 * mismatch) with {"error": text}.
 * <ul>
 * <li>POST api/3.0/shares/ {recipients, category, share_name, action, options}: a new share,
 * answers share_id, mount_id and parent_id (the id of the share's root folder).</li>
 * <li>POST api/3.0/uploads/ {mount_id, parent_id, file_name, size, path?}: opens an upload into
 * the root folder or its sub-folder path; answers upload_id and parent_id (that folder's id).</li>
 * <li>POST api/3.0/uploads/&lt;upload_id&gt;/&lt;n&gt;/, or .../&lt;n&gt;-/ for the last chunk:
 * multipart parent_id, mount_id, file_name, checksum (MD5 hex of the chunk) and the chunk. Chunk
 * n must follow chunk n-1. Answers size (bytes received so far); after the last chunk, when all
 * declared bytes arrived, the file is stored in the share and the answer adds task_id.</li>
 * <li>GET nccsm/?share_id=...: the share page, listing the files uploaded to the share.</li>
 * </ul>
 */
public final class ShareApi {

    private static final Pattern CHUNK = Pattern.compile("/api/3\\.0/uploads/([^/]+)/([0-9]+)(-?)/?");
    private static volatile ShareApi current;

    private final VendorState state;
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    ShareApi(VendorState state) {
        this.state = state;
        current = this;
    }

    /** The share API of the running stand-in, for checks in tests. */
    public static ShareApi current() {
        return current;
    }

    public static final class Share {
        public final String shareId = UUID.randomUUID().toString();
        public final String mountId = UUID.randomUUID().toString();
        public final String parentId = UUID.randomUUID().toString();
        public final String owner;
        public final String name;
        public final String category;
        public final List<String> recipients = new ArrayList<>();
        public final JsonObject options;
        /** Folder id to path ("" for the root). */
        final Map<String, String> folders = new LinkedHashMap<>();
        final List<StoredFile> files = new ArrayList<>();

        Share(String owner, String name, String category, JsonObject options) {
            this.owner = owner;
            this.name = name;
            this.category = category;
            this.options = options;
            folders.put(parentId, "");
        }

        String folder(String path) {
            for (Map.Entry<String, String> e : folders.entrySet()) {
                if (e.getValue().equals(path)) {
                    return e.getKey();
                }
            }
            String id = UUID.randomUUID().toString();
            folders.put(id, path);
            return id;
        }
    }

    public static final class StoredFile {
        /** "" or a folder path such as ".vallaVio". */
        public final String path;
        public final String name;
        public final byte[] data;
        public final int chunks;

        StoredFile(String path, String name, byte[] data, int chunks) {
            this.path = path;
            this.name = name;
            this.data = data;
            this.chunks = chunks;
        }
    }

    static final class Upload {
        final String id = UUID.randomUUID().toString();
        final Share share;
        final String folderId;
        final String name;
        final long size;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int chunks;

        Upload(Share share, String folderId, String name, long size) {
            this.share = share;
            this.folderId = folderId;
            this.name = name;
            this.size = size;
        }
    }

    public synchronized Share share(String shareId) {
        return shares.get(shareId);
    }

    public synchronized List<Share> shares() {
        return Collections.unmodifiableList(new ArrayList<>(shares.values()));
    }

    /** The files stored in a share, in upload order. */
    public synchronized List<StoredFile> files(String shareId) {
        Share s = shares.get(shareId);
        return s == null ? Collections.<StoredFile>emptyList() : Collections.unmodifiableList(new ArrayList<>(s.files));
    }

    /** Answers the request when it is one of this API's paths. */
    synchronized void handle(Call c) throws IOException {
        if (c.path.startsWith("/nccsm/") && "GET".equals(c.method)) {
            page(c);
            return;
        }
        if (!"POST".equals(c.method)) {
            return;
        }
        Matcher m = CHUNK.matcher(c.path);
        if (c.path.equals("/api/3.0/shares/")) {
            createShare(c);
        } else if (c.path.equals("/api/3.0/uploads/")) {
            openUpload(c);
        } else if (m.matches()) {
            chunk(c, m.group(1), Integer.parseInt(m.group(2)), m.group(3).length() > 0);
        }
    }

    private void createShare(Call c) throws IOException {
        Device d = device(c);
        JsonObject req = c.json();
        if (d == null) {
            return;
        }
        if (req == null || !req.has("recipients") || !req.get("recipients").isJsonArray()) {
            fail(c, 400, "recipients missing");
            return;
        }
        JsonObject options = req.has("options") && req.get("options").isJsonObject() ? req.getAsJsonObject("options") : new JsonObject();
        Share s = new Share(d.user.email, VendorApi.str(req, "share_name"), VendorApi.str(req, "category"), options);
        for (JsonElement e : req.getAsJsonArray("recipients")) {
            s.recipients.add(e.getAsString());
        }
        shares.put(s.shareId, s);
        JsonObject res = new JsonObject();
        res.addProperty("share_id", s.shareId);
        res.addProperty("mount_id", s.mountId);
        res.addProperty("parent_id", s.parentId);
        c.json(res);
    }

    private void openUpload(Call c) throws IOException {
        Device d = device(c);
        JsonObject req = c.json();
        if (d == null) {
            return;
        }
        Share s = req == null ? null : mount(VendorApi.str(req, "mount_id"), d);
        if (s == null || !s.parentId.equals(VendorApi.str(req, "parent_id"))) {
            fail(c, 404, "unknown mount_id or parent_id");
            return;
        }
        String name = VendorApi.str(req, "file_name");
        if (name == null || name.isEmpty() || !req.has("size")) {
            fail(c, 400, "file_name and size are required");
            return;
        }
        String path = VendorApi.str(req, "path");
        Upload u = new Upload(s, s.folder(path == null ? "" : path), name, req.get("size").getAsLong());
        uploads.put(u.id, u);
        JsonObject res = new JsonObject();
        res.addProperty("upload_id", u.id);
        res.addProperty("parent_id", u.folderId);
        c.json(res);
    }

    private void chunk(Call c, String uploadId, int n, boolean last) throws IOException {
        Device d = device(c);
        if (d == null) {
            return;
        }
        Upload u = uploads.get(uploadId);
        if (u == null || !u.share.owner.equals(d.user.email)) {
            fail(c, 404, "unknown upload " + uploadId);
            return;
        }
        Map<String, Part> parts = new HashMap<>();
        List<Part> list = c.multipart();
        for (int i = 0; list != null && i < list.size(); i++) {
            parts.put(list.get(i).name, list.get(i));
        }
        Part chunk = parts.get("chunk");
        if (chunk == null || !text(parts, "mount_id").equals(u.share.mountId) || !text(parts, "parent_id").equals(u.folderId)
                || !text(parts, "file_name").equals(u.name)) {
            fail(c, 400, "chunk, mount_id, parent_id or file_name missing or wrong");
            return;
        }
        if (!VendorState.md5Hex(chunk.data).equalsIgnoreCase(text(parts, "checksum"))) {
            fail(c, 400, "checksum does not match chunk " + n);
            return;
        }
        if (n != u.chunks) {
            fail(c, 409, "chunk " + n + " out of order, expected " + u.chunks);
            return;
        }
        if (u.data.size() + chunk.data.length > u.size || (last && u.data.size() + chunk.data.length != u.size)) {
            fail(c, 409, "size mismatch: declared " + u.size + ", got " + (u.data.size() + chunk.data.length));
            return;
        }
        u.data.write(chunk.data, 0, chunk.data.length);
        u.chunks++;
        JsonObject res = new JsonObject();
        res.addProperty("size", u.data.size());
        if (last) {
            uploads.remove(uploadId);
            u.share.files.add(new StoredFile(u.share.folders.get(u.folderId), u.name, u.data.toByteArray(), u.chunks));
            res.addProperty("task_id", UUID.randomUUID().toString());
        }
        c.json(res);
    }

    /** The share page: what the share holds (files under sub-folders such as .vallaVio included). */
    private void page(Call c) throws IOException {
        Map<String, String> q = query(c.query);
        Share s = shares.get(q.get("share_id"));
        if (s == null) {
            c.html(404, "<!DOCTYPE html><html><body><p>Unknown share.</p></body></html>");
            return;
        }
        StringBuilder rows = new StringBuilder();
        for (StoredFile f : s.files) {
            String full = f.path.isEmpty() ? f.name : f.path + "/" + f.name;
            rows.append("<tr><td class=\"file\">").append(VendorApi.esc(full)).append("</td><td class=\"size\">")
                    .append(f.data.length).append("</td></tr>");
        }
        c.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + VendorApi.esc(s.name) + "</title></head>"
                + "<body style=\"font-family: sans-serif; padding: 16px;\"><h2>" + VendorApi.esc(s.name) + "</h2>"
                + "<p>Shared by " + VendorApi.esc(s.owner) + " with " + VendorApi.esc(String.join(", ", s.recipients)) + "</p>"
                + (q.containsKey("filename") ? "<p>Requested: " + VendorApi.esc(q.get("filename")) + "</p>" : "")
                + "<table>" + rows + "</table></body></html>");
    }

    private Share mount(String mountId, Device d) {
        for (Share s : shares.values()) {
            if (s.mountId.equals(mountId) && s.owner.equals(d.user.email)) {
                return s;
            }
        }
        return null;
    }

    /** The device of the Authorization header, or null after answering 401. */
    private Device device(Call c) throws IOException {
        String h = c.header("Authorization");
        String token = h != null && h.startsWith("NCC token=") ? h.substring("NCC token=".length()).trim() : null;
        Device d = state.device(token, null);
        if (d == null) {
            fail(c, 401, "Invalid or expired token");
        }
        return d;
    }

    private static String text(Map<String, Part> parts, String name) {
        Part p = parts.get(name);
        return p == null ? "" : p.text().trim();
    }

    private static Map<String, String> query(String q) {
        Map<String, String> res = new HashMap<>();
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    res.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // a malformed pair is left out
                }
            }
        }
        return res;
    }

    private static void fail(Call c, int status, String text) throws IOException {
        JsonObject res = new JsonObject();
        res.addProperty("error", text);
        c.send(status, "application/json; charset=utf-8", StandInServer.GSON.toJson(res).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
