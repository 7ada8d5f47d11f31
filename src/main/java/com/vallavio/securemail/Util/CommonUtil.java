/*
 * Stateless static helpers whose state lives elsewhere. The PIN bookkeeping reads and writes the
 * PREF_LOCATION preferences through prefs, the PIN hashes go to SMApplication.keyStorage, and the
 * log and share-setting rows go to the database from SMApplication.getDb. unlink is the only
 * method that clears all of these together and resets the SMApplication flags, so anything newly
 * stored must also be removed there to be wiped. The file name helpers chain: getImageResource and
 * getNameForAttachment pass a name through originalName and getExtension, and originalName calls
 * getIconForExtension to decide whether a suffix is a known extension.
 */
package com.vallavio.securemail.Util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.vallavio.securemail.EWS.HandleService;
import com.vallavio.securemail.Enums.LogsEnum;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Storage.FolderPolicy;
import com.vallavio.securemail.Ui.Login.LoginFragment;
import com.vallavio.securemail.Ui.Logs.DBHelper;
import com.vallavio.securemail.Ui.Pin.PinFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.xml.transform.TransformerException;

/**
 * Static helpers shared by the whole app: strings, GUIDs, hashes, files, MIME types and icons,
 * the Logs table, the PIN bookkeeping in the PREF_LOCATION preferences, and unlink.
 */
public class CommonUtil {

    /**
     * Log tag used by convertStringToUrl, getRealPathFromUri and unlink.
     */
    private static final String TAG = "CommonUtil";

    /**
     * Secure-store keys of the two PIN hashes kept by storePin and setPinFingerPrint.
     */
    private static final String KEY_STORED_PIN = "KEY_STORED_PIN";
    /**
     * Both hashes live only in keyStorage, so the keyStorage.clear call in unlink removes them
     * too.
     */
    private static final String KEY_PIN_FINGERPRINT = "KEY_PIN_FINGERPRINT";

    /**
     * ShareSettings fields the compose screen reads (EmailSettingsFragment).
     */
    private static final List<String> SHARE_SETTING_FIELDS = Arrays.asList("watermark", "can-read",
            "can-download", "can-edit", "can-create", "login-required", "pin-protected",
            "require_terms_of_use", "show_terms_once", "expiration");

    /**
     * Only null or zero length counts as empty; a string of spaces is not empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Null and empty strings are rejected before the pattern runs, because matcher would throw on
     * null.
     */
    public static boolean isEmailValid(String email) {
        return !isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Upper-case GUID in braces, e.g. "{0F8FAD5B-D9CB-469F-A165-70867728950E}".
     */
    public static String generateGUID() {
        // The default locale cannot change the result, because UUID text holds only hex digits and
        // dashes.
        return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }

    /**
     * GUID without braces, usable as a file or folder name.
     */
    public static String generateGUIDForFiles() {
        // Lower case and 36 characters long, for example "0f8fad5b-d9cb-469f-a165-70867728950e".
        return UUID.randomUUID().toString();
    }

    /**
     * Returns null for a malformed URL.
     */
    public static URL convertStringToUrl(String s) {
        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Malformed URL: " + s);
            return null;
        }
    }

    /**
     * Reads the whole stream and closes it. Returns null for a null stream.
     */
    public static byte[] convertInputStreamToByte(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((read = is.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            return bos.toByteArray();
        } finally {
            // The stream is closed even when a read throws, so the caller must not use it
            // afterwards.
            is.close();
        }
    }

    /**
     * The MD5 digest is 16 bytes, so the hex string is always 32 characters.
     */
    public static String calculateMD5(byte[] data) {
        MessageDigest md = md5();
        md.update(data);
        return toHex(md.digest());
    }

    public static String calculateMD5(File file) throws IOException {
        MessageDigest md = md5();
        // The file is streamed through the digest in 8 KB chunks, so a large file is never loaded
        // whole.
        InputStream is = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                md.update(buffer, 0, read);
            }
        } finally {
            is.close();
        }
        return toHex(md.digest());
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 text.
     */
    public static String sha256(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // getBytes with a charset name declares UnsupportedEncodingException, an IOException,
            // which is why the catch exists. Every Java platform must provide both SHA-256 and
            // UTF-8, so the wrapping exception is not expected.
            return toHex(md.digest(text.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xff turns the signed byte into 0 to 255, so -1 prints as "ff" and not as a
            // negative number. %02x pads single digits, so 10 prints as "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static String getDate(Date date, String pattern) {
        // A new formatter is made on each call, so concurrent callers share no SimpleDateFormat
        // state. Locale.US keeps digits and month names the same on every device.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Device model, prefixed with the manufacturer unless the model already names it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model == null) {
            model = "";
        }
        // The check ignores case. For example, manufacturer "Abc" with model "ABC X1" gives "ABC
        // X1", while model "X1" gives "Abc X1".
        if (isEmpty(manufacturer) || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Attachments of received mail may be HTML pages named "<base>_<ext>.html" standing for
     * "<base>.<ext>". Gives the original name for those, the name itself otherwise.
     */
    private static String originalName(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".html")) {
            // For example, "report_pdf.html" gives base "report_pdf", i = 6 and ext "pdf". That is
            // a known icon type, so the result is "report.pdf". "notes_v2.html" stays as it is,
            // because "v2" maps to the generic icon.
            String base = fileName.substring(0, fileName.length() - 5);
            int i = base.lastIndexOf('_');
            // i > 0 leaves "_pdf.html" unchanged, and i < length - 1 leaves "report_.html"
            // unchanged.
            if (i > 0 && i < base.length() - 1) {
                String ext = base.substring(i + 1).toLowerCase();
                if (getIconForExtension(ext) != R.drawable.ic_file_generic) {
                    return base.substring(0, i) + "." + ext;
                }
            }
        }
        return fileName;
    }

    private static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int i = fileName.lastIndexOf('.');
        // Only the last dot counts, so "a.b.tar" gives "tar". No dot, or a dot at the very end,
        // gives "".
        if (i < 0 || i == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(i + 1).toLowerCase();
    }

    public static String getFileMimeType(String fileName) {
        String ext = getExtension(fileName);
        String type = null;
        if (ext.length() != 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        if (type == null) {
            switch (ext) {
                case "pdf": type = "application/pdf"; break;
                case "doc": type = "application/msword"; break;
                case "docx": type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; break;
                case "xls": type = "application/vnd.ms-excel"; break;
                case "xlsx": type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; break;
                case "ppt": type = "application/vnd.ms-powerpoint"; break;
                case "pptx": type = "application/vnd.openxmlformats-officedocument.presentationml.presentation"; break;
                case "jpg":
                case "jpeg": type = "image/jpeg"; break;
                case "png": type = "image/png"; break;
                case "gif": type = "image/gif"; break;
                case "bmp": type = "image/bmp"; break;
                case "tif":
                case "tiff": type = "image/tiff"; break;
                case "txt":
                case "log": type = "text/plain"; break;
                case "htm":
                case "html": type = "text/html"; break;
                case "zip": type = "application/zip"; break;
                case "eml": type = "message/rfc822"; break;
                default: type = "*/*"; break;
            }
        }
        return type;
    }

    public static int getImageResource(String fileName) {
        if (fileName == null) {
            return R.drawable.ic_file_generic;
        }
        // The name goes through originalName first, so "report_pdf.html" gets the PDF icon and not
        // the text icon.
        return getIconForExtension(getExtension(originalName(fileName.trim())));
    }

    private static int getIconForExtension(String ext) {
        switch (ext) {
            case "pdf":
                return R.drawable.ic_file_pdf;
            case "doc":
            case "docx":
            case "rtf":
            case "odt":
                return R.drawable.ic_file_word;
            case "xls":
            case "xlsx":
            case "csv":
            case "ods":
                return R.drawable.ic_file_excel;
            case "ppt":
            case "pptx":
            case "pps":
            case "ppsx":
            case "odp":
                return R.drawable.ic_file_powerpoint;
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "tif":
            case "tiff":
            case "webp":
                return R.drawable.ic_file_image;
            case "txt":
            case "log":
            case "htm":
            case "html":
            case "xml":
            case "json":
                return R.drawable.ic_file_text;
            case "zip":
            case "rar":
            case "7z":
            case "gz":
            case "tar":
                return R.drawable.ic_file_zip;
            case "eml":
            case "msg":
                return R.drawable.ic_file_email;
            default:
                return R.drawable.ic_file_generic;
        }
    }

    /**
     * Display text of an attachment token: the original name of an HTML-wrapped attachment, and
     * long names shortened in the middle so the extension stays visible.
     */
    public static String getNameForAttachment(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = originalName(fileName);
        // For example, a 40-character name ending in ".docx" gives keep = 30 - 3 - 5 = 22. The
        // result is 22 characters, then "...", then ".docx": 30 characters in all.
        int max = 30;
        if (name.length() <= max) {
            return name;
        }
        String ext = getExtension(name);
        int keep = max - 3 - (ext.length() == 0 ? 0 : ext.length() + 1);
        // A name with no extension, or with an extension of 26 or more characters (so keep < 1),
        // becomes its first 27 characters followed by "...".
        if (keep < 1 || ext.length() == 0) {
            return name.substring(0, max - 3) + "...";
        }
        return name.substring(0, keep) + "..." + "." + ext;
    }

    /**
     * Text of the first element with this tag, or null when there is none.
     */
    public static String getTextFromNode(Document document, String tagName) {
        NodeList nodes = document.getElementsByTagName(tagName);
        if (nodes.getLength() == 0) {
            return null;
        }
        // getTextContent joins the text of all descendants of the element, not just its direct
        // text.
        return nodes.item(0).getTextContent();
    }

    public static String prettyPrint(Document xml) throws TransformerException {
        return FolderPolicy.prettyPrint(xml);
    }

    /**
     * Writes the text as UTF-8, replacing the file. A null text gives an empty file.
     */
    public static void writeToFile(File file, String text) throws IOException {
        // FileOutputStream truncates an existing file before the write.
        OutputStream os = new FileOutputStream(file);
        try {
            if (text != null) {
                os.write(text.getBytes("UTF-8"));
            }
        } finally {
            os.close();
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // The contents are removed first, because File.delete fails on a directory that is not
        // empty.
        deleteContents(file);
        file.delete();
    }

    private static void deleteContents(File dir) {
        // listFiles returns null for a plain file, which ends the recursion there.
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    /**
     * Folder for the attachments of one email (a new email when emailID is null), created if
     * needed.
     */
    public static File createFolderForAttachments(String emailID) {
        // Every character outside [A-Za-z0-9._-] becomes "_", so an id containing "/" cannot
        // create nested folders. All new emails share the folder "new".
        String name = emailID == null || emailID.length() == 0 ? "new" : emailID.replaceAll("[^A-Za-z0-9._-]", "_");
        File folder = new File(SMApplication.attachmentsFolder, name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Path and display name of a shared file. Either field is null when it cannot be found; the
     * result is null for a null uri or an unsupported scheme.
     */
    public static ObjFromUri getRealPathFromUri(Context context, Uri uri) {
        if (uri == null || uri.getScheme() == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A file Uri already carries its path, so no query is needed.
        if ("file".equals(scheme)) {
            return new ObjFromUri(uri.getPath(), uri.getLastPathSegment());
        }
        if (!"content".equals(scheme)) {
            return null;
        }
        String path = null;
        String fileName = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1) {
                    fileName = cursor.getString(nameIndex);
                }
                // The DATA column is offered only by some providers; when it is absent the path
                // stays null.
                int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (dataIndex != -1) {
                    path = cursor.getString(dataIndex);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot query " + uri + ": " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ObjFromUri(path, fileName);
    }

    /**
     * Opens the user's email app with the log text.
     */
    public static void emailLog(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Secure Mail logs");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, "Email logs");
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No email app is available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a row to the Logs table. Nothing is written when no database helper is installed yet.
     */
    public static void saveLogInDB(LogsEnum type, String title, String description) {
        SQLiteDatabase db = SMApplication.getDb();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("ID", UUID.randomUUID().toString());
        // Dates written in this fixed-width format sort in time order when sorted as text.
        values.put("Date", getDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
        values.put("Type", type.value);
        values.put("Title", title);
        values.put("Description", description);
        db.insert("Logs", null, values);
    }

    /**
     * Replaces the ShareSettings rows with the share defaults of the organisation policy. Each
     * setting is an object {"<field>": {"value": ..., "can-override": ...}} inside one of the
     * policy's arrays, as "secure-email" and "corporate" are.
     */
    public static void parseShareSettingpolicies(JSONObject policy) throws JSONException {
        SQLiteDatabase db = SMApplication.getDb();
        if (db == null) {
            return;
        }
        // If anything throws before setTransactionSuccessful, endTransaction rolls back, so the
        // old rows stay and the table is never left half-written.
        db.beginTransaction();
        try {
            db.delete("ShareSettings", null, null);
            Iterator<String> keys = policy.keys();
            while (keys.hasNext()) {
                JSONArray array = policy.optJSONArray(keys.next());
                if (array == null) {
                    continue;
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.optJSONObject(i);
                    if (entry == null) {
                        continue;
                    }
                    for (String field : SHARE_SETTING_FIELDS) {
                        JSONObject setting = entry.optJSONObject(field);
                        if (setting != null) {
                            // The delete before the insert keeps one row per field. If a field
                            // appears in several arrays, the last one iterated wins, and that
                            // order follows policy.keys().
                            db.delete("ShareSettings", "Field=?", new String[]{field});
                            ContentValues values = new ContentValues();
                            values.put("Field", field);
                            // The whole setting object is stored as JSON text, for example
                            // {"value":true,"can-override":false}.
                            values.put("Value", setting.toString());
                            db.insert("ShareSettings", null, values);
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Wipes everything tied to the linked account so the next start goes to login: the secure
     * store (tokens, identities, EWS secrets, PIN hashes), the PREF_LOCATION and PREF_EWS
     * preferences, the database tables and the content of the app's folders.
     */
    public static void unlink(Context context) {
        // The application context is used so a finishing Activity is not kept. A null context
        // falls back to the one SMApplication holds.
        Context appContext = context != null ? context.getApplicationContext() : SMApplication.getAppContext();

        if (SMApplication.keyStorage != null) {
            try {
                SMApplication.keyStorage.clear();
            } catch (LinkageError e) {
                // The secure store is already gone; only the native key table was not reached.
                Log.e(TAG, "native key table not cleared: " + e.getMessage());
            }
        }

        // commit writes synchronously, so the cleared preferences are on disk before unlink
        // returns.
        appContext.getSharedPreferences(LoginFragment.PREF_LOCATION, Context.MODE_PRIVATE).edit().clear().commit();
        appContext.getSharedPreferences(HandleService.PREF_EWS, Context.MODE_PRIVATE).edit().clear().commit();

        // A helper is installed here so the tables can be emptied even when unlink runs before the
        // database was set up.
        if (SMApplication.getDb() == null) {
            SMApplication.setDbHelper(new DBHelper(appContext));
        }
        SQLiteDatabase db = SMApplication.getDb();
        for (String table : new String[]{"Logs", "SentBox", "Inbox", "ShareSettings"}) {
            db.delete(table, null, null);
        }

        // deleteContents empties these folders but keeps them, so their paths stay valid. The
        // resource folder is removed entirely.
        deleteContents(SMApplication.emailFolder);
        deleteContents(SMApplication.emailSettingsFolder);
        deleteContents(SMApplication.emailTempAttachmentsFolder);
        deleteContents(SMApplication.attachmentsFolder);
        deleteContents(SMApplication.logsFolder);
        deleteContents(SMApplication.auditFolder);
        delete(new File(SMApplication.rootFile, SMApplication.resourceFolder));

        // The in-memory state is reset too, so the running process stops acting as linked without
        // a restart.
        SMApplication.resourceFile = null;
        SMApplication.templateFolderDoesExist = false;
        SMApplication.canSendEmail = false;
        SMApplication.policyEnabledForSecureMail = false;
        SMApplication.inboxSyncState = null;
        SMApplication.sentSyncState = null;
        SMApplication.enableLogging = false;
        SMApplication.enableProxy = false;
    }

    private static SharedPreferences prefs(Context context) {
        Context c = context != null ? context : SMApplication.getAppContext();
        return c.getSharedPreferences(LoginFragment.PREF_LOCATION, Context.MODE_PRIVATE);
    }

    /**
     * The rule of the Settings PIN switch: the enforced policy value, unless the policy can be
     * overridden and the user has made a choice.
     */
    public static boolean isPINEnabled(Context context) {
        SharedPreferences sp = prefs(context);
        boolean canOverride = false;
        boolean enforced = false;
        try {
            // A missing or empty value fails to parse, which leaves both flags false.
            JSONObject jo = new JSONObject(sp.getString(LoginFragment.PREF_ENFORCED_PIN, ""));
            canOverride = jo.optBoolean("can-override", false);
            enforced = jo.optBoolean("value", false);
        } catch (JSONException e) {
            // No policy stored: PIN off
        }
        // For example, with {"value":true,"can-override":true} and the user's switch set off, the
        // result is false; if the user never chose, it is true. With "can-override" false, the
        // user's choice is ignored.
        if (canOverride && sp.getBoolean(LoginFragment.PREF_USER_PIN_IS_SET, false)) {
            return sp.getBoolean(LoginFragment.PREF_USER_PIN, false);
        }
        return enforced;
    }

    public static void setPinPassedTime(Context context) {
        // Stored as milliseconds since the epoch. Elsewhere this value is compared against the
        // current time.
        prefs(context).edit().putLong(LoginFragment.PREF_PIN_SAVED_TIME, System.currentTimeMillis()).commit();
    }

    /**
     * 0 means the PIN was never passed.
     */
    public static long getPinSavedTime(Context context) {
        return prefs(context).getLong(LoginFragment.PREF_PIN_SAVED_TIME, 0);
    }

    /**
     * Marks the PIN as not passed, so the next check asks for it.
     */
    public static void setPinOLDPassedTime(Context context) {
        // Zero is the same value getPinSavedTime returns when nothing was ever stored.
        prefs(context).edit().putLong(LoginFragment.PREF_PIN_SAVED_TIME, 0).commit();
    }

    public static void setPinFailedAttempts(Context context, int attemptsLeft) {
        prefs(context).edit().putInt(LoginFragment.PREF_FAILED_ATTEMPTS, attemptsLeft).commit();
    }

    public static int getPinFailedAttempts(Context context) {
        // The stored number is the count of attempts left. A fresh install starts from
        // PinFragment.PIN_FAILED_ATTEMPTS.
        return prefs(context).getInt(LoginFragment.PREF_FAILED_ATTEMPTS, PinFragment.PIN_FAILED_ATTEMPTS);
    }

    public static void setUnlinkAfter5Fails(Context context, boolean value) {
        prefs(context).edit().putBoolean(LoginFragment.PREF_UNLINK_AFTER_5_FAILS, value).commit();
    }

    public static boolean isUnlinkAfter5Fails(Context context) {
        return prefs(context).getBoolean(LoginFragment.PREF_UNLINK_AFTER_5_FAILS, false);
    }

    public static void setFingerPrintEnabled(Context context, boolean value) {
        prefs(context).edit().putBoolean(LoginFragment.PREF_FINGERPRINT_IS_SET, value).commit();
    }

    public static boolean isFingerPrintEnabled(Context context) {
        return prefs(context).getBoolean(LoginFragment.PREF_FINGERPRINT_IS_SET, false);
    }

    /**
     * Keeps the server's PIN hash in the secure store.
     */
    public static void storePin(String pin) {
        SMApplication.keyStorage.setSecureValue(KEY_STORED_PIN, pin);
    }

    /**
     * The stored PIN hash, "" when none.
     */
    public static String getStoredPin() {
        // Returns "" when there is no secure store at all, instead of failing.
        return SMApplication.keyStorage == null ? "" : SMApplication.keyStorage.getSecureValue(KEY_STORED_PIN);
    }

    public static void setPinFingerPrint(String pin) {
        SMApplication.keyStorage.setSecureValue(KEY_PIN_FINGERPRINT, pin);
    }

    public static String getPinFingerPrint() {
        return SMApplication.keyStorage == null ? "" : SMApplication.keyStorage.getSecureValue(KEY_PIN_FINGERPRINT);
    }
}
