/*
 * Packages a crash or diagnostic report into a zip and uploads it in two network steps. send
 * writes device properties and the stack trace into two text files in a private crashes directory,
 * zips them, then builds a token request carrying the zip's name, size and a summary line. A
 * parsed token leads to uploadReport, which posts the zip as multipart form data and deletes the
 * files once a response or failure arrives. sendPackage builds report data from the current device
 * state through getDeviceInfo and feeds it into the same path. The three file fields are shared
 * state set by createFilesOnInternal, so it must run before uploadReport or clearFiles.
 */
package com.vallavio.securemail.ReportSernder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Storage.KeyStorage;
import com.vallavio.securemail.Util.CommonUtil;
import com.vallavio.securemail.Util.Compress;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.acra.ReportField;
import org.acra.builder.ReportBuilder;
import org.acra.collector.ConfigurationCollector;
import org.acra.collector.CrashReportData;
import org.acra.collector.CrashReportDataFactory;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONException;
import org.json.JSONObject;

public class SMReportSender implements ReportSender {

    public static final String TAG = SMReportSender.class.getSimpleName();
    private Context mContext;
    private File stackTraceFile;
    private File deviceInfoFile;
    private File zipFile;
    /**
     * Endpoint for the zip itself; the token request in getUploadToken uses a different path built
     * inline.
     */
    private static final String WS_LOG_UPLOAD = SMApplication.prodURL + "api/2.0/device/log-upload/";
    /**
     * Captured once when the class is initialised and passed as the app start date for every
     * report that getDeviceInfo builds.
     */
    static final Calendar appStartDate;
    static {
        appStartDate = Calendar.getInstance();
        appStartDate.setTime(new Date());
    }

    public SMReportSender(Context context) {
        mContext = context;
    }

    /**
     * Emits one NAME=value line per field, each ended by a newline; a property that is null is
     * written as the text null by string concatenation.
     */
    private String buildDeviceInfo(CrashReportData errorContent) {
        return ReportField.ANDROID_VERSION.name() + "=" +errorContent.getProperty(ReportField.ANDROID_VERSION) + "\n"
                + ReportField.APP_VERSION_CODE.name() + "=" +errorContent.getProperty(ReportField.APP_VERSION_CODE) + "\n"
                + ReportField.APP_VERSION_NAME.name() + "=" +errorContent.getProperty(ReportField.APP_VERSION_NAME) + "\n"
                + ReportField.PACKAGE_NAME.name() + "=" +errorContent.getProperty(ReportField.PACKAGE_NAME) + "\n"
                + ReportField.FILE_PATH.name() + "=" +errorContent.getProperty(ReportField.FILE_PATH) + "\n"
                + ReportField.PHONE_MODEL.name() + "=" +errorContent.getProperty(ReportField.PHONE_MODEL) + "\n"
                + ReportField.ANDROID_VERSION.name() + "=" +errorContent.getProperty(ReportField.ANDROID_VERSION) + "\n"
                + ReportField.BUILD.name() + "=" +errorContent.getProperty(ReportField.BUILD) + "\n"
                + ReportField.BRAND.name() + "=" +errorContent.getProperty(ReportField.BRAND) + "\n"
                + ReportField.PRODUCT.name() + "=" +errorContent.getProperty(ReportField.PRODUCT) + "\n"
                + ReportField.TOTAL_MEM_SIZE.name() + "=" +errorContent.getProperty(ReportField.TOTAL_MEM_SIZE) + "\n"
                + ReportField.AVAILABLE_MEM_SIZE.name() + "=" +errorContent.getProperty(ReportField.AVAILABLE_MEM_SIZE) + "\n"
                + ReportField.DISPLAY.name() + "=" +errorContent.getProperty(ReportField.DISPLAY) + "\n"
                + ReportField.USER_APP_START_DATE.name() + "=" +errorContent.getProperty(ReportField.USER_APP_START_DATE) + "\n"
                + ReportField.USER_CRASH_DATE.name() + "=" +errorContent.getProperty(ReportField.USER_CRASH_DATE) + "\n"
                + ReportField.DEVICE_ID.name() + "=" +errorContent.getProperty(ReportField.DEVICE_ID) + "\n"
                + ReportField.DEVICE_FEATURES.name() + "=" +errorContent.getProperty(ReportField.DEVICE_FEATURES) + "\n"
                + ReportField.ENVIRONMENT.name() + "=" +errorContent.getProperty(ReportField.ENVIRONMENT) + "\n"
                + ReportField.SETTINGS_SYSTEM.name() + "=" +errorContent.getProperty(ReportField.SETTINGS_SYSTEM) + "\n"
                + ReportField.SETTINGS_SECURE.name() + "=" +errorContent.getProperty(ReportField.SETTINGS_SECURE) + "\n"
                + ReportField.SETTINGS_GLOBAL.name() + "=" +errorContent.getProperty(ReportField.SETTINGS_GLOBAL) + "\n";

    }

    /**
     * Only assigns the File fields; nothing is written here, and the crash date in the zip name
     * keeps archives from different crashes apart.
     */
    private void createFilesOnInternal(String date) {
        // Start from an empty crashes directory
        File crashReportsDir =  mContext.getDir("crashes", Context.MODE_PRIVATE);
        CommonUtil.delete(crashReportsDir);
        // getDir is called again because the delete removed the directory, and getDir creates it
        // when it is absent.
        crashReportsDir = mContext.getDir("crashes", Context.MODE_PRIVATE);
        deviceInfoFile = new File(crashReportsDir, "device_info.txt");
        stackTraceFile = new File(crashReportsDir, "stack_trace.txt");
        zipFile = new File(crashReportsDir, "report" + date + ".zip");
    }

    /**
     * Sends a report for the current device state rather than a caught exception; buildComment
     * labels it by whether STACK_TRACE is non-empty.
     */
    public void sendPackage() throws ReportSenderException {
        CrashReportData data = getDeviceInfo();
        send(mContext, data);
    }

    /**
     * The current configuration is collected here and given to the factory as the initial
     * configuration, together with SMApplication.config and the default preferences.
     */
    public CrashReportData getDeviceInfo() {
        String initConf = ConfigurationCollector.collectConfiguration(mContext);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        CrashReportDataFactory factory =  new CrashReportDataFactory(mContext, SMApplication.config, pref, appStartDate, initConf);
        return factory.createCrashData(new ReportBuilder());
    }

    /**
     * Result has the form "Crash report on dd/MM/yyyy at HH:mm:ss by ver <APP_VERSION_NAME>", plus
     * " ;comment :<text>" when a user comment exists.
     */
    public String buildComment(CrashReportData infoContent) {
        StringBuilder builder = new StringBuilder();
        if (CommonUtil.isNotEmpty(infoContent.getProperty(ReportField.STACK_TRACE))) {
            builder.append("Crash report ");
        } else {
            builder.append("Diagnostic report ");
        }
        builder.append("on ");
        // Uses the time the comment is built, not USER_CRASH_DATE, so a report sent later shows
        // the sending time.
        String dateString = CommonUtil.getDate(new Date(), "dd'/'MM'/'yyyy' at 'HH':'mm':'ss");
        builder.append(dateString).append(" by ver ");
        builder.append(infoContent.getProperty(ReportField.APP_VERSION_NAME));
        String userComment = infoContent.getProperty(ReportField.USER_COMMENT);
        if (CommonUtil.isNotEmpty(userComment)) {
            builder.append(" ;comment :").append(userComment);
        }
        return builder.toString();
    }

    @Override
    public void send(Context context, CrashReportData errorContent) throws ReportSenderException {
        Log.d(TAG, "send started");
        try {
            // Turns the crash date into a file-name fragment, e.g. "12:30:45.000+01:00" becomes
            // "12_30_45_000_01_00"; a null crash date throws here and the catch below ends the
            // send.
            String fDate = errorContent.getProperty(ReportField.USER_CRASH_DATE).replace(":", "_").replace("+", "_").replace(".", "_");
            String fUserComment = buildComment(errorContent);
            Log.d(TAG, "createFilesOnInternal ");
            // Must come before the writes, since it empties the directory and assigns the files
            // they write to.
            createFilesOnInternal(fDate);
            CommonUtil.writeToFile(deviceInfoFile, buildDeviceInfo(errorContent));
            CommonUtil.writeToFile(stackTraceFile,
                    errorContent.getProperty(ReportField.STACK_TRACE));
            Compress compress = new Compress(new String[] { deviceInfoFile.getAbsolutePath(),
                    stackTraceFile.getAbsolutePath() }, zipFile.getAbsolutePath());
            compress.zip();
            // Runs after zip() so the size sent is that of the finished archive.
            getUploadToken(zipFile.getName(), fUserComment, zipFile.length());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Nothing is requested unless both key stores load.
     */
    private void getUploadToken(String fileName, String userComment, long length) {
        final KeyStorage keyStorage = new KeyStorage(mContext);
        if (keyStorage.load() && keyStorage.loadSecure()) {
            // Body shape is
            // {"debug":false,"ver":"1.0","auth-info":{authtoken,computername,email},"message":{name,description,size}}.
            JSONObject json = new JSONObject();
            try {
                json.put("debug", false);
                json.put("ver", "1.0");
                JSONObject message = new JSONObject();
                message.put("name", fileName);
                message.put("description", userComment);
                message.put("size", length);
                JSONObject authInfo = new JSONObject();
                // A failure here is logged and the request is still built with whatever auth
                // fields were set.
                try {
                    // Both values come from the secure map filled by loadSecure above.
                    authInfo.put("authtoken", keyStorage.secureMap.get("KEY_AUTH_TOKEN"));
                    authInfo.put("computername", "Android - " + CommonUtil.getDeviceName());
                    authInfo.put("email", keyStorage.secureMap.get("KEY_EMAIL"));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
                json.put("auth-info", authInfo);
                json.put("message", message);
                URL url = CommonUtil.convertStringToUrl(SMApplication.prodURL + "api/2.0/device/log-upload-key/");
                final SMNetworkConnection sn = new SMNetworkConnection(url, json.toString(), null, "POST");
                sn.setmCallback(new SMNetworkConnectionCallback() {
                    @Override
                    public void connectionFinished(int tag, byte[] data) {
                        try {
                            // Expects a response of the form {"message":{"upload-token":...}}; a
                            // missing key throws, is printed, and uploadReport is not reached.
                            String uploadToken = new JSONObject(new String(data)).getJSONObject("message")
                                    .getString("upload-token");
                            uploadReport(uploadToken);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void connectionFailed(int tag, int statusCode, String errorMessage) {

                    }
                });
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private void uploadReport(String uploadToken) {
        try {
            // Upper-case UUID used as the multipart boundary for this one upload.
            final String fUuid = UUID.randomUUID().toString().toUpperCase();
            // The loop copies the whole zip into memory in 1 MiB reads, so the body holds the full
            // archive at once.
            int bufferSize = 1024 * 1024;
            byte[] data = new byte[bufferSize];

            FileInputStream inputStream = new FileInputStream(zipFile);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            int nRead;
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                bs.write(data, 0, nRead);
            }
            inputStream.close();
            bs.flush();
            HashMap<String, String> headers = new HashMap<>();
            // The header boundary is "--" plus the UUID; the body's delimiter lines add the
            // standard "--" prefix, giving "----" plus the UUID.
            headers.put("Content-Type", "multipart/form-data; boundary=--" + fUuid);
            // Order 1 and last 1 mark the whole zip as a single chunk.
            headers.put("file-upload-order", "1");
            headers.put("file-upload-last", "1");
            headers.put("file-upload-token", uploadToken);

            // Wrap the zip content in a multipart/form-data body
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Opening delimiter, preceded by a CRLF.
            outputStream.write("\r\n----".getBytes());
            outputStream.write(fUuid.getBytes());
            outputStream.write("\r\n".getBytes());
            outputStream.write("Content-Disposition: form-data; name=\"chunk\"; filename=\"".getBytes());
            outputStream.write(zipFile.getName().getBytes());
            outputStream.write("\"\r\n".getBytes());
            outputStream.write("Content-Type: application/octet-stream\r\n\r\n".getBytes());
            outputStream.write(bs.toByteArray());
            outputStream.write("\r\n----".getBytes());
            outputStream.write(fUuid.getBytes());
            // Closing delimiter: the boundary followed by "--".
            outputStream.write("--\r\n".getBytes());
            outputStream.close();
            byte[] byteData = outputStream.toByteArray();
            URL url = CommonUtil.convertStringToUrl(WS_LOG_UPLOAD);
            SMNetworkConnection sn = new SMNetworkConnection(url, byteData, headers, "POST");
            sn.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int tag, byte[] data) {
                    // The files are deleted whether or not the response parses as JSON.
                    try {
                        JSONObject json = new JSONObject(new String(data));
                        clearFiles();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        clearFiles();
                    }
                }

                @Override
                public void connectionFailed(int tag, int statusCode, String errorMessage) {
                    // A failed upload also deletes the report files.
                    clearFiles();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Relies on the fields set by createFilesOnInternal during the same send.
     */
    private void clearFiles() {
        deviceInfoFile.delete();
        stackTraceFile.delete();
        if (zipFile != null) {
            zipFile.delete();
        }
    }
}
