// Stand-in for the audit server https://api.audit-server.example/ (the "auditing-server-url" that
// validate-token hands out): takes the multipart audit upload of SendAudit and keeps it in the
// state. Test use only.
package com.vallavio.securemail.stubs.server;

import com.google.gson.JsonObject;
import com.vallavio.securemail.stubs.server.StandInServer.Call;
import com.vallavio.securemail.stubs.server.StandInServer.Part;
import com.vallavio.securemail.stubs.server.VendorState.Device;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST /3.0/auditing/upload/: form fields authtoken, computername, email, validation_server,
 * hashsum (MD5 hex of the file) and the file part "file". Answers like the vendor API: HTTP 200
 * with "error-code" (11 unknown token, 15 hash mismatch, 1 malformed).
 */
final class AuditApi implements StandInServer.Handler {

    static final int HASH_MISMATCH = 15;

    private final VendorState state;

    AuditApi(VendorState state) {
        this.state = state;
    }

    @Override
    public void handle(Call c) throws IOException {
        if (!"/3.0/auditing/upload/".equals(c.path) || !"POST".equals(c.method)) {
            return;
        }
        List<Part> parts = c.multipart();
        if (parts == null) {
            VendorApi.error(c, VendorApi.BAD_REQUEST, "not multipart");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Part file = null;
        for (Part p : parts) {
            if ("file".equals(p.name)) {
                file = p;
            } else if (p.name != null) {
                fields.put(p.name, p.text());
            }
        }
        Device d = state.device(fields.get("authtoken"), fields.get("email"));
        if (d == null) {
            VendorApi.error(c, VendorApi.INVALID_TOKEN, "Invalid or expired token");
            return;
        }
        if (file == null) {
            VendorApi.error(c, VendorApi.BAD_REQUEST, "no file part");
            return;
        }
        String md5 = VendorState.md5Hex(file.data);
        if (!md5.equalsIgnoreCase(String.valueOf(fields.get("hashsum")))) {
            VendorApi.error(c, HASH_MISMATCH, "hashsum does not match the file");
            return;
        }
        state.addAuditUpload(new VendorState.AuditUpload(d.user.email, d.deviceId, file.filename, file.data, fields));
        JsonObject res = new JsonObject();
        res.addProperty("error-code", VendorApi.OK);
        JsonObject m = new JsonObject();
        m.addProperty("hashsum", md5);
        res.add("message", m);
        c.json(res);
    }
}
