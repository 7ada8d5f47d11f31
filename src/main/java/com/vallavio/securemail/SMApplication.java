/*
 * Holds process-wide settings and session state in static fields that other classes read and write
 * directly. onCreate fills them in order: key storage first, then values from the login
 * preferences, storage folders, the two bundled CA certificates, reset session flags and list
 * positions, and crash reporting last. The app context and database are reached through static
 * accessors, and toggleShareFeature enables or disables the share entry point from the current
 * connection and template state. Every field is static and set in onCreate, so its values hold
 * only after onCreate has run in the current process.
 */
package com.vallavio.securemail;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.vallavio.securemail.EWS.HandleService;
import com.vallavio.securemail.ReportSernder.SMReportSenderFactory;
import com.vallavio.securemail.Storage.KeyStorage;
import com.vallavio.securemail.Ui.Login.LoginFragment;
import com.vallavio.securemail.Ui.Logs.DBHelper;
import com.vallavio.securemail.Ui.SplashSendActivity;

import org.acra.ACRA;
import org.acra.config.ACRAConfiguration;
import org.acra.config.ACRAConfigurationException;
import org.acra.config.ConfigurationBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Process-wide state. onCreate runs in every process of the app (also ACRA's ":acra" sender
 * process) and sets everything that is read before anything else could set it: the secure store,
 * the server URL, the CA certificates, the folders, the flags kept in preferences and ACRA.
 */
public class SMApplication extends Application {

    private static final String TAG = "SMApplication";

    /**
     * Default server URL, used for prodURL when no URL has been saved in the preferences.
     */
    public static final String URLProduction = "https://www.vendor.example/";
    public static final String URLPPE = "https://ppe.vendor.example/";

    /**
     * Templates: rootFile/resourceFolder/<org identity id>/resourcesZip is the downloaded zip,
     * unpacked into .../resourceName. resourceName is also the policy resource that gives the
     * zip's URL.
     */
    public static final String resourceFolder = "resources";
    public static final String resourcesZip = "resources.zip";
    public static final String resourceName = "email_templates";

    /**
     * Null until onCreate runs, which getAppContext callers and toggleShareFeature depend on.
     */
    private static Context appContext;
    /**
     * Set only through setDbHelper, never in onCreate.
     */
    private static DBHelper dbHelper;

    public static KeyStorage keyStorage;
    public static HandleService handleService;
    public static ACRAConfiguration config;

    public static String prodURL;
    public static Certificate ca;
    public static Certificate caAPI;

    /**
     * enableProxy comes from the preferences, but address and port come from the JVM properties
     * http.proxyHost and http.proxyPort, which are null when unset.
     */
    public static boolean enableProxy;
    public static String proxyAddress;
    public static String proxyPort;
    public static boolean enableLogging;

    public static File rootFile;
    public static File resourceFile;
    public static File attachmentsFolder;
    public static File emailFolder;
    public static File emailSettingsFolder;
    public static File emailTempAttachmentsFolder;
    public static File logsFolder;
    public static File auditFolder;

    public static boolean canSendEmail;
    public static boolean policyEnabledForSecureMail;
    public static boolean templateFolderDoesExist;
    public static boolean isEmailSyncing;
    public static boolean emailIsPaused;
    public static boolean appIsStartedLoadEmailScreen;
    public static boolean shouldRefreshSentList;
    public static boolean logoutWithDeletingCookies;

    /**
     * -1 means no row is selected; the top and offset fields start at 0.
     */
    public static int inboxSelectedPosition;
    public static int sentSelectedPosition;
    public static int inboxTop;
    public static int sentTop;
    public static int inboxOffset;
    public static int sentOffset;
    /**
     * Unlike the other session fields, these are read back from the preferences, so the sync state
     * survives a restart; null when nothing was saved.
     */
    public static String inboxSyncState;
    public static String sentSyncState;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();

        keyStorage = new KeyStorage(this);
        keyStorage.load();
        keyStorage.loadSecure();

        SharedPreferences pref = getSharedPreferences(LoginFragment.PREF_LOCATION, MODE_PRIVATE);
        prodURL = pref.getString(LoginFragment.PREF_URL, URLProduction);
        enableLogging = pref.getBoolean("PREF_LOGGING", false);
        enableProxy = pref.getBoolean("PREF_PROXY", false);
        proxyAddress = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");

        String resourcePath = pref.getString(LoginFragment.PREF_RESOURCE_FILE, "");
        // An empty saved path gives null rather than a File for an empty path.
        resourceFile = resourcePath.length() != 0 ? new File(resourcePath) : null;

        // Files that other apps open through file:// URIs live on external storage, the rest in
        // the app's private storage.
        File external = getExternalFilesDir(null);
        // getExternalFilesDir returns null when external storage is unavailable; internal storage
        // then stands in, so attachments still get a folder.
        if (external == null) {
            external = getFilesDir();
        }
        // Base for the template paths described above, in private storage.
        rootFile = getFilesDir();
        attachmentsFolder = createFolder(external, "attachments");
        emailFolder = createFolder(getFilesDir(), "emails");
        emailSettingsFolder = createFolder(getFilesDir(), "email_settings");
        emailTempAttachmentsFolder = createFolder(getFilesDir(), "temp_attachments");
        logsFolder = createFolder(getFilesDir(), "logs");
        auditFolder = createFolder(getFilesDir(), "audit");

        // Either certificate is null if its resource cannot be parsed; the failure is only logged.
        ca = loadCertificate(R.raw.ca);
        caAPI = loadCertificate(R.raw.ca_api);

        // These start values are set in every new process, so flags from an earlier run never
        // carry over.
        handleService = null;
        canSendEmail = false;
        policyEnabledForSecureMail = false;
        templateFolderDoesExist = false;
        isEmailSyncing = false;
        emailIsPaused = false;
        shouldRefreshSentList = false;
        logoutWithDeletingCookies = false;
        appIsStartedLoadEmailScreen = true;
        inboxSelectedPosition = -1;
        sentSelectedPosition = -1;
        inboxTop = 0;
        sentTop = 0;
        inboxOffset = 0;
        sentOffset = 0;
        inboxSyncState = pref.getString("PREF_INBOX_SYNC_STATE", null);
        sentSyncState = pref.getString("PREF_SENT_SYNC_STATE", null);

        // Set up last: SMReportSender reads prodURL when its class loads.
        try {
            // Registers SMReportSenderFactory as the report sender. If building the configuration
            // fails, the error is logged, config stays unset and the app runs without ACRA.
            config = new ConfigurationBuilder(this)
                    .setReportSenderFactoryClasses(SMReportSenderFactory.class)
                    .build();
            ACRA.init(this, config);
        } catch (ACRAConfigurationException e) {
            Log.e(TAG, "ACRA is not set up: " + e.getMessage());
        }
    }

    /**
     * Creates any missing parent folders too and returns the File whether it already existed or
     * was just made.
     */
    private static File createFolder(File parent, String name) {
        File folder = new File(parent, name);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    private Certificate loadCertificate(int resId) {
        // Parses one X.509 certificate from the raw resource; the finally block closes the stream
        // on both paths and ignores a close failure.
        InputStream is = getResources().openRawResource(resId);
        try {
            return CertificateFactory.getInstance("X.509").generateCertificate(is);
        } catch (CertificateException e) {
            Log.e(TAG, "Cannot read CA certificate: " + e.getMessage());
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Installs the database helper; getDb returns null until one is installed.
     */
    public static void setDbHelper(DBHelper helper) {
        dbHelper = helper;
    }

    public static SQLiteDatabase getDb() {
        // Returns null until a helper is installed; otherwise it asks the helper for the writable
        // database on each call.
        return dbHelper == null ? null : dbHelper.getWritableDatabase();
    }

    /**
     * Offers Secure Mail in the share sheet (SplashSendActivity) only while Exchange is connected
     * and the mail templates are present.
     */
    public static void toggleShareFeature() {
        // Before onCreate there is no context for reaching the package manager, so nothing
        // changes.
        if (appContext == null) {
            return;
        }
        // All three must hold: for example, a connected service with no template folder still
        // disables sharing.
        boolean enable = handleService != null && handleService.isConnected && templateFolderDoesExist;
        // DONT_KILL_APP keeps the running process alive when the component's state changes.
        appContext.getPackageManager().setComponentEnabledSetting(
                new ComponentName(appContext, SplashSendActivity.class),
                enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
