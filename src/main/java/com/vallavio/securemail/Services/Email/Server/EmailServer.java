/*
 * Sends a secure-mail attachment to a REST server in three steps. getShareID posts the recipients
 * and share options and passes the returned share, mount and parent ids to ShareCallback.
 * getUploadID posts the file's metadata under that mount and parent and passes the upload id to
 * UploadCallback. uploadStream or uploadPartialStream then sends the file as multipart chunks, and
 * each accepted chunk's response triggers the read of the next one. Every request carries the auth
 * token read in the constructor, and the chunk counters are instance fields, so starting a second
 * upload on the same instance resets the first one's state.
 */
package com.vallavio.securemail.Services.Email.Server;

import android.content.Context;
import android.util.Log;

import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.OBJs.SettingsObj;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Services.Email.Server.Callbacks.ShareCallback;
import com.vallavio.securemail.Services.Email.Server.Callbacks.UploadCallback;
import com.vallavio.securemail.Services.Email.Server.Callbacks.UploadDataCallback;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailServer {

    /**
     * Declared total size of the file; once totalBytesRead reaches it, the current chunk is the
     * last one.
     */
    private long fileSize;
    /**
     * Capacity of each chunk read; each upload start sets it to bufferSizeMax, which is 1,048,576
     * bytes.
     */
    private int bufferSize;
    private int bufferSizeMax = 1024 * 1024;
    /**
     * Zero-based chunk index placed in the chunk URL; it is incremented only after the server
     * accepts a chunk.
     */
    private int currentChunk;
    /**
     * Running byte count for the upload. On a resume it also includes the skipped offset.
     */
    private long totalBytesRead;
    private String authToken;
    private String identityID;
    /**
     * Replaced on every request, so it only ever refers to the most recent connection.
     */
    private SMNetworkConnection smConnection;
    private ShareCallback shareCallback;
    private UploadCallback uploadCallback;
    private UploadDataCallback uploadDataCallback;

    public EmailServer(Context context) {

        context.getSharedPreferences("PREF_LOCATION", Context.MODE_PRIVATE);

        // The token and org id are read once here, so later changes in key storage are not seen by
        // an existing instance.
        authToken = SMApplication.keyStorage.secureMap.get("KEY_AUTH_TOKEN");
        identityID = SMApplication.keyStorage.secureMap.get("KEY_ORG_ID");
    }

    public void setShareCallback(ShareCallback shareCallback) {
        this.shareCallback = shareCallback;
    }

    public void setUploadCallback(UploadCallback uploadCallback) {
        this.uploadCallback = uploadCallback;
    }

    public void setUploadDataCallback(UploadDataCallback uploadDataCallback) {
        this.uploadDataCallback = uploadDataCallback;
    }

    /**
     * Sends the To, CC and Bcc emails as one recipients array, in that order and without removing
     * duplicates. A null or empty name falls back to the default share name.
     */
    public void getShareID(List<ContactObj> contactsTo, List<ContactObj> contactsCC, List<ContactObj> contactsBcc,
                           ArrayList<SettingsObj> optionsList, String name) {

        JSONObject json = new JSONObject();
        try {

            JSONArray emails = new JSONArray();
            for (ContactObj co : contactsTo) {
                emails.put(co.email);
            }
            for (ContactObj co : contactsCC) {
                emails.put(co.email);
            }
            for (ContactObj co : contactsBcc) {
                emails.put(co.email);
            }

            json.put("recipients", emails);
            json.put("category", "SM");

            if (name == null || name.length() == 0)
                json.put("share_name", "Secure Mail");
            else
                json.put("share_name", name);
            json.put("action", "initialize");

            JSONObject options = new JSONObject();
            options.put("identity_id", identityID);

            // The list is positional: a setting with dependants is followed directly by its
            // dependant entries, and the index is advanced past them. require_terms_of_use has one
            // dependant and expiration has three. The entry after pin is read for its value only
            // when pin is selected.
            for (int i = 0; i < optionsList.size(); i++) {
                SettingsObj so = optionsList.get(i);
                if (so.field.equals("delete")) {
                    // not sent as an option
                } else if (!so.hasDependants) {
                    // A setting without dependants is sent as its field name mapped to its
                    // selected boolean.
                    options.put(so.field, so.selected);
                } else {
                    if (so.field.equals("require_terms_of_use")) {
                        if (so.selected) {
                            options.put(so.field, so.selected);
                            // If a dependant entry is missing, get throws
                            // IndexOutOfBoundsException, which the JSONException catch does not
                            // handle.
                            ++i;
                            SettingsObj dependant = optionsList.get(i);
                            options.put(dependant.field, dependant.selected);
                        } else {
                            // skip the dependant entry
                            ++i;
                        }
                    } else if (so.field.equals("expiration")) {
                        // The expiry in seconds is set by the later selected entry, since each one
                        // overwrites expire. For example, with first access and one week both
                        // selected, expire goes 1 and then 604800, while one_time_link stays true.
                        // With none selected, 0 is sent.
                        if (so.selected) {
                            int expire = 0;
                            int day = 60 * 60 * 24;
                            ++i;
                            SettingsObj firstAccess = optionsList.get(i);
                            if (firstAccess.selected) {
                                expire = 1;
                                options.put("one_time_link", true);
                            }
                            ++i;
                            SettingsObj oneDay = optionsList.get(i);
                            if (oneDay.selected) {
                                expire = day;
                            }
                            ++i;
                            SettingsObj oneWeek = optionsList.get(i);
                            if (oneWeek.selected) {
                                expire = day * 7;
                            }
                            options.put(so.field, expire);
                        } else {
                            // skip the three dependant entries
                            i += 3;
                        }
                    } else if (so.field.equals("pin")) {
                        if (so.selected) {
                            ++i;
                            options.put("pin", optionsList.get(i).value);
                        }
                    }
                }
            }
            json.put("options", options);
        } catch (JSONException e) {
            // A JSON error is only printed, and the request is still sent with whatever had been
            // put into json.
            e.printStackTrace();
        }

        URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/3.0/shares/");
        HashMap<String, String> headers = new HashMap<>();
        // Every endpoint uses this same token header format.
        headers.put("Authorization", "NCC token=" + authToken);
        headers.put("Content-Type", "application/json");

        smConnection = new SMNetworkConnection(url, json.toString(), headers, "POST");
        smConnection.setmCallback(new SMNetworkConnectionCallback() {
            @Override
            public void connectionFinished(int type, byte[] data) {
                try {
                    // The body is decoded with the platform default charset before it is parsed.
                    JSONObject res = new JSONObject(new String(data));
                    if (res.has("share_id")) {
                        String sID = res.getString("share_id");
                        // getString throws if mount_id or parent_id is missing. The catch reports
                        // that failure with the full request body appended.
                        String mID = res.getString("mount_id");
                        String pID = res.getString("parent_id");
                        if (shareCallback != null)
                            shareCallback.onSuccess(sID, mID, pID);
                    } else {
                        if (shareCallback != null)
                            shareCallback.onFailed("Share_id field is missing from response");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (shareCallback != null)
                        shareCallback.onFailed(e.getMessage() + " request=" + json.toString());
                }
            }

            @Override
            public void connectionFailed(int type, int statusCode, String errorCode) {
                if (shareCallback != null)
                    shareCallback.onFailed("Status code = " + statusCode + " msg=" + errorCode + " request=" + json.toString());
            }
        });
    }

    /**
     * mID and pID come from a successful getShareID. path is added to the request only when
     * CommonUtil.isEmpty says it is not empty.
     */
    public void getUploadID(String mID, String pID, int size, String fileName, String path) {
        JSONObject json = new JSONObject();
        try {
            json.put("mount_id", mID);
            json.put("parent_id", pID);
            json.put("file_name", fileName);
            json.put("size", size);
            if (!CommonUtil.isEmpty(path))
                json.put("path", path);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/3.0/uploads/");
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "NCC token=" + authToken);
        headers.put("Content-Type", "application/json");
        smConnection = new SMNetworkConnection(url, json.toString(), headers, "POST");
        smConnection.setmCallback(new SMNetworkConnectionCallback() {
            @Override
            public void connectionFinished(int type, byte[] data) {
                try {
                    JSONObject res = new JSONObject(new String(data));
                    if (res.has("upload_id")) {
                        String uID = res.getString("upload_id");
                        // This local pID shadows the method argument, so the callback gets the
                        // parent_id from the server response.
                        String pID = res.getString("parent_id");
                        if (uploadCallback != null)
                            uploadCallback.onSuccess(uID, pID);
                    } else {
                        if (uploadCallback != null)
                            uploadCallback.onFailed("upload_id field is missing from response");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (uploadCallback != null)
                        uploadCallback.onFailed(e.getMessage());
                }
            }

            @Override
            public void connectionFailed(int type, int statusCode, String errorCode) {
                if (uploadCallback != null)
                    uploadCallback.onFailed("Status code = " + statusCode + " msg=" + errorCode);
            }
        });
    }

    /**
     * A fresh upload always starts at chunk 0 with no bytes counted.
     */
    public void uploadStream(String uID, String mID, String pID, InputStream inputStream, String fileName, long size) {
        bufferSize = bufferSizeMax;
        currentChunk = 0;
        totalBytesRead = 0;
        fileSize = size;
        uploadChunk(uID, mID, pID, inputStream, fileName);
    }

    public void uploadPartialStream(String uID, String mID, String pID, InputStream inputStream, String fileName, long size, long transferred) {
        bufferSize = bufferSizeMax;
        // The resumed chunk index is computed by integer division on the offset. For example,
        // transferred 3,145,728 gives chunk 3.
        currentChunk = (int) (transferred / bufferSizeMax);
        totalBytesRead = 0;
        fileSize = size;
        try {
            // skip may move past fewer bytes than requested. Any short skip is reported as a
            // failure, with no retry.
            if (inputStream.skip(transferred) != transferred) {
                if (uploadDataCallback != null)
                    uploadDataCallback.onFailed("Can not continue the upload of file " + fileName);
            } else {
                // Starts the byte count at the resumed offset, so the last-chunk test compares
                // against the whole file size.
                totalBytesRead = transferred;
                uploadChunk(uID, mID, pID, inputStream, fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (uploadDataCallback != null)
                uploadDataCallback.onFailed("Can not continue the upload of file " + fileName);
        }
    }

    /**
     * Reads one chunk, wraps it in a multipart body and posts it. The success callback calls this
     * method again for the next chunk, so the stream must stay open across network callbacks;
     * nothing in this class closes it.
     */
    private void uploadChunk(String uID, String mID, String pID, InputStream inputStream, String fileName) {

        try {

            String stringBoundary = "sm_boundary";
            String contentType = String.format("multipart/form-data;boundary=%s", stringBoundary);

            StringBuffer mString = new StringBuffer();
            int nRead;
            // Each chunk gets a new buffer of bufferSize bytes.
            byte[] data = new byte[bufferSize];
            ByteArrayOutputStream bs = new ByteArrayOutputStream();

            // a single read per chunk
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                bs.write(data, 0, nRead);
                break;
            }
            bs.flush();

            byte[] bytes = bs.toByteArray();
            // A stream that ends before the declared size can never complete the upload.
            if (bytes.length == 0 && fileSize > totalBytesRead) {
                if (uploadDataCallback != null)
                    uploadDataCallback.onFailed("The file " + fileName + " ended before its size was sent");
                return;
            }
            totalBytesRead += bytes.length;
            Log.d("read", "size = " + bytes.length);
            // The form fields are parent_id, mount_id, file_name and the MD5 of this chunk's
            // bytes, followed by the binary part named chunk. All parts use the fixed boundary.
            mString.append(String.format("\r\n--%s\r\n", stringBoundary));
            mString.append(String.format("Content-Disposition:form-data;name=\"parent_id\"\r\n\r\n%s\r\n--%s\r\n", pID, stringBoundary));
            mString.append(String.format("Content-Disposition:form-data;name=\"mount_id\"\r\n\r\n%s\r\n--%s\r\n", mID, stringBoundary));
            mString.append(String.format("Content-Disposition:form-data;name=\"file_name\"\r\n\r\n%s\r\n--%s\r\n", fileName, stringBoundary));
            mString.append(String.format("Content-Disposition:form-data;name=\"checksum\"\r\n\r\n%s\r\n--%s\r\n", CommonUtil.calculateMD5(bytes), stringBoundary));
            mString.append(String.format("Content-Disposition:form-data;name=\"chunk\";filename=\"%s\"\r\n", "demo"));
            mString.append("Content-Transfer-Encoding: binary\r\n\r\n");
            String end = String.format("\r\n--%s--\r\n", stringBoundary);

            URL url;
            // Middle chunks go to ".../uID/n/" and the last one to ".../uID/n-/". For a 2.5 MiB
            // file read in full 1 MiB chunks, the URLs are "0/" (1 MiB sent), "1/" (2 MiB sent)
            // and "2-/" (2.5 MiB sent).
            if (fileSize > totalBytesRead)
                url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/3.0/uploads/" + uID + "/" + currentChunk + "/");
            else
                url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/3.0/uploads/" + uID + "/" + currentChunk + "-/");

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "NCC token=" + authToken);
            headers.put("Content-Type", contentType);

            // The buffer is sized to exactly the header, the chunk and the trailer. Sizing and
            // writing both use the same default-charset getBytes, so the buffer is filled
            // completely.
            ByteBuffer bbuf = ByteBuffer.allocate(mString.toString().getBytes().length + bytes.length + end.getBytes().length);
            bbuf.put(mString.toString().getBytes());
            bbuf.put(bytes);
            bbuf.put(end.getBytes());
            smConnection = new SMNetworkConnection(url, bbuf.array(), headers, "POST");
            smConnection.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int type, byte[] data) {
                    try {
                        JSONObject res = new JSONObject(new String(data));
                        // After the last chunk, the response must contain task_id. After any
                        // earlier chunk it must contain size, which triggers onProgress with the
                        // cumulative byte count before the next chunk is read.
                        if (totalBytesRead >= fileSize) {
                            if (res.has("task_id")) {
                                String tID = res.getString("task_id");
                                if (uploadDataCallback != null)
                                    uploadDataCallback.onSuccess(tID);
                            } else {
                                if (uploadDataCallback != null)
                                    uploadDataCallback.onFailed("task_id field is missing from response");
                            }
                        } else {
                            if (res.has("size")) {
                                if (uploadDataCallback != null)
                                    uploadDataCallback.onProgress(totalBytesRead);
                                // The index is incremented before the recursive call so the next
                                // chunk is posted to the following URL.
                                ++currentChunk;
                                uploadChunk(uID, mID, pID, inputStream, fileName);
                            } else {
                                if (uploadDataCallback != null)
                                    uploadDataCallback.onFailed("size field is missing from response");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (uploadDataCallback != null)
                            uploadDataCallback.onFailed(e.getMessage());
                    }
                }

                @Override
                public void connectionFailed(int type, int statusCode, String errorCode) {
                    if (uploadDataCallback != null)
                        uploadDataCallback.onFailed("Status code = " + statusCode + " msg=" + errorCode);
                }
            });

        } catch (IOException e) {
            // An IOException from the read is reported with its message, and no request is sent
            // for that chunk.
            e.printStackTrace();
            if (uploadDataCallback != null)
                uploadDataCallback.onFailed(e.getMessage());
        }
    }
}
