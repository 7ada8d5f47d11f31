/*
 * Robolectric tests that drive the app through linking a device: organisation lookup, password and
 * single sign-on login, key and policy storage, the token service that refreshes the policy or
 * unlinks, template unpacking, sharing a file into compose, and crash reporting. Each test works
 * on real activities and checks its results in StandInServer's VendorState, the app's secure key
 * map, its preferences and its database. The static helpers at the end hold the shared plumbing.
 * launch and restart act as process starts, and runServices plays the system's part of running
 * started services. next waits for the next started activity, and answer replaces the server's
 * reply for one path. restart must come before a second launch, so that ACRA and the default
 * handler are bound again to the current Application.
 */
package com.vallavio.securemail;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.vallavio.securemail.Nativelib.NccClientAndroid;
import com.vallavio.securemail.Ui.CreateEmail.EmailActivity;
import com.vallavio.securemail.Ui.Login.CheckLoginFragment;
import com.vallavio.securemail.Ui.Login.LoginActivity;
import com.vallavio.securemail.Ui.Login.SSOLoginFragment;
import com.vallavio.securemail.Ui.MainActivity;
import com.vallavio.securemail.Ui.SplashSendActivity;
import com.vallavio.securemail.Util.CommonUtil;
import com.vallavio.securemail.stubs.server.StandInServer;
import com.vallavio.securemail.stubs.server.VendorState;

import org.acra.ACRA;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.solvonex.androidkeystore.android.security.NickKeyStoreN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests share the static StandInServer state, so every test that changes it (unreachable, answer,
 * an org's version) puts it back in a finally block.
 */
@RunWith(AppRunner.class)
public class LinkTest {
    /**
     * Screen.link and the manual logins use these credentials; any other password, such as
     * "Wrong-Pass", is rejected by the server.
     */
    static final String ALICE = "alice@vendor.example", ALICE_PW = "Alice-Pass-1";

    @Test
    public void launchOpensLoginUntilLinkedThenMainAfterRestart() throws Exception {
        // Before any link, the launcher intent ends in LoginActivity with CheckLoginFragment in
        // mainLayout.
        Activity login = launch();
        assertTrue(login instanceof LoginActivity);
        assertTrue(((FragmentActivity) login).getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof CheckLoginFragment);
        Screen.link(ALICE, ALICE_PW);
        // The link must survive a new process: restart clears library statics and runs onCreate
        // again, and the launcher then routes to MainActivity.
        restart();
        assertTrue(launch() instanceof MainActivity);
    }

    @Test
    public void sharedFileReachesCompose() throws Exception {
        FragmentActivity main = (FragmentActivity) Screen.link(ALICE, ALICE_PW);
        // Runs the services queued by linking so that the templates get unpacked; the wait below
        // depends on them.
        runServices();
        Screen.waitFor(() -> SMApplication.templateFolderDoesExist);
        // radio_premise switches to the on-premise form, a child fragment tagged "Premise" that
        // holds the fields typed below.
        main.findViewById(R.id.radio_premise).performClick();
        Screen.settle();
        View ews = main.getSupportFragmentManager().findFragmentById(R.id.mainLayout).getChildFragmentManager().findFragmentByTag("Premise").getView();
        type(ews, R.id.serverUrlField, "mail.vendor.example");
        type(ews, R.id.domainField, "VENDOR");
        type(ews, R.id.usernameField, "alice");
        type(ews, R.id.paswdField, "Alice-Exch-1");
        ews.findViewById(R.id.connectBtn).performClick();
        assertEquals(EmailActivity.class.getName(), next(main).getComponent().getClassName()); // compose opens once connected
        restart();
        // The file goes in the app's external files folder, and Uri.fromFile gives a file: URI for
        // it.
        File shared = new File(app().getExternalFilesDir(null), "shared.txt");
        java.nio.file.Files.write(shared.toPath(), "a shared file".getBytes());
        Uri file = Uri.fromFile(shared);
        // An ACTION_SEND with EXTRA_STREAM is handed to SplashSendActivity. It starts
        // MainActivity, which starts EmailActivity, so next is chained twice.
        Activity splash = Robolectric.buildActivity(SplashSendActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file)).setup().get();
        Intent compose = next(Robolectric.buildActivity(MainActivity.class, next(splash)).setup().get());
        assertEquals(EmailActivity.class.getName(), compose.getComponent().getClassName());
        // The shared Uri must come through both hops unchanged.
        assertEquals(file, compose.getParcelableExtra(Intent.EXTRA_STREAM));
        Activity email = Screen.follow(compose);
        // The compose screen lists the attachment by its file name.
        Screen.waitFor(() -> Screen.text(email.getWindow().getDecorView()).contains("shared.txt"));
    }

    @Test
    public void organisationLookup() throws Exception {
        Activity login = launch();
        // Baseline count. With 3 lookups before, the unknown address becomes entry 3 and the PPE
        // lookup becomes entry 4, which is why get(sent + 1) is read below.
        int sent = state().lookups().size();
        // An address without '@' is rejected locally: the error shows and no lookup reaches the
        // server.
        lookup(login, "alice.vendor.example");
        Screen.settle();
        assertTrue(login.findViewById(R.id.errorText).isShown());
        assertEquals(sent, state().lookups().size());
        lookup(login, "nobody@vendor.example");
        Screen.waitFor(() -> "Secure mail account not found".equals(ShadowToast.getTextOfLatestToast()));
        // radio_ppe sends later lookups to the PPE host, and the recorded entry is prefixed with
        // that host name.
        login.findViewById(R.id.radio_ppe).performClick();
        lookup(login, ALICE);
        Screen.waitFor(() -> login.findViewById(R.id.passwordField) != null);
        assertEquals("ppe.vendor.example " + ALICE, state().lookups().get(sent + 1));
    }

    @Test
    public void passwordLoginStoresKeysAndPolicies() throws Exception {
        assertTrue(Screen.link(ALICE, ALICE_PW) instanceof MainActivity);
        // Org "42" is the organisation of the ALICE account in VendorState; its ids are compared
        // below.
        VendorState.Org org = state().org("42");
        // The stored auth token must resolve, on the server, to a device whose user is ALICE.
        assertEquals(ALICE, state().device(secure("KEY_AUTH_TOKEN"), ALICE).user.email);
        assertEquals(org.identityId, secure("KEY_ORG_IDENTITY_ID"));
        // The org storage key and the first recovery key must both have been imported into the
        // native client's key list.
        assertNotNull(NccClientAndroid.getKeyByID(org.storageKeyId));
        assertNotNull(NccClientAndroid.getKeyByID(secure("KEY_RECOVERY_ID_1")));
        assertEquals(state().serverKey.id, NccClientAndroid.getServerKey().ID);
        // The policy version the server holds is stored in the preferences; the token service
        // compares against it later.
        assertEquals(org.version(), prefs().getString("KEY_PREF_VERSION", ""));
        // Share settings are stored as rows of Field and JSON Value; the "expiration" row carries
        // the policy's number in "value".
        Cursor c = SMApplication.getDb().rawQuery("SELECT Value FROM ShareSettings WHERE Field=?", new String[]{"expiration"});
        assertTrue(c.moveToFirst());
        assertEquals(604800, new JSONObject(c.getString(0)).getInt("value"));
    }

    @Test
    public void wrongPasswordShowsTheError() throws Exception {
        Activity login = launch();
        lookup(login, ALICE);
        Screen.waitFor(() -> login.findViewById(R.id.passwordField) != null);
        type(login.getWindow().getDecorView(), R.id.passwordField, "Wrong-Pass");
        login.findViewById(R.id.connectBtn).performClick();
        Screen.waitFor(() -> login.findViewById(R.id.errorText).isShown());
        assertEquals("Password is not correct. Please try again", ((TextView) login.findViewById(R.id.errorText)).getText().toString());
        // A rejected password starts no activity, so the user stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void ssoLoginLinksTheDevice() throws Exception {
        Activity login = launch();
        WebView web = ssoPage(login);
        // The generated page calls the JavaScript interface with submit(1).
        assertTrue(shadowOf(web).getLastLoadData().data.contains("vallaVioSSOLogin.submit(1)"));
        // The page reports its text, which names the production server; it is shown again as it is.
        page(web).print("<p>Help: https://www.vendor.example/help/</p>");
        Screen.settle();
        // The text the page reported is loaded back verbatim.
        assertEquals("<p>Help: https://www.vendor.example/help/</p>", shadowOf(web).getLastLoadData().data);
        assertEquals("cancel", okOnCertificateError(web)); // an expired certificate: the page is not loaded
        // The page's sign-in button: onclick="vallaVioSSOLogin.submit(1)".
        page(web).submit(1);
        // submit finishes the link; the started screen leads on to MainActivity.
        assertTrue(Screen.follow(next(login)) instanceof MainActivity);
        // The SSO account is found by token alone (email null), and its user is the account looked
        // up in ssoPage.
        assertEquals("bob@vendor.example", state().device(secure("KEY_AUTH_TOKEN"), null).user.email);
        // The web view only ever received data, never a URL, and that data holds no "192.168."
        // host.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertFalse(shadowOf(web).getLastLoadData().data.contains("192.168."));
    }

    @Test
    public void ssoLoginCanBeTriedAgainAfterAFailedValidation() throws Exception {
        Activity login = launch();
        WebView web = ssoPage(login);
        // Only the validate-token request fails; every other path still reaches the server. The
        // finally block restores normal routing.
        StandInServer.unreachable = s -> s.endsWith("/sso/validate-token/");
        try {
            page(web).submit(1);
            Screen.waitFor(() -> "Problem with the server".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StandInServer.unreachable = null;
        }
        // After the failure the web view stays visible, so a second submit can complete the link.
        assertTrue(web.isShown());
        page(web).submit(1);
        assertTrue(Screen.follow(next(login)) instanceof MainActivity);
    }

    @Test
    public void theSsoPasswordPromptCanBeDeclined() throws Exception {
        Activity login = launch();
        WebView web = ssoPage(login);
        // The server rejects the password derived from the sign-in; the app asks for one.
        answer("/api/2.0/device/associate/", c -> c.send(200, "application/json; charset=utf-8",
                "{\"error-code\": 2, \"error-message\": \"Wrong password\"}".getBytes(StandardCharsets.UTF_8)));
        // The finally block restores the default answers even when no dialog appears and waitFor
        // throws.
        try {
            page(web).submit(1);
            Screen.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            answer(null, null);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // NO
        // After NO, every dialog that was shown, including any wait dialog, must be closed.
        Screen.settle();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
    }

    @Test
    public void theLoginStepStaysWhenTheScreenIsRecreated() throws Exception {
        // The controller is kept so that recreate rebuilds this same activity.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        lookup(controller.get(), ALICE);
        Screen.waitFor(() -> controller.get().findViewById(R.id.passwordField) != null);
        controller.recreate(); // e.g. the phone is turned
        // After recreate the controller holds a new instance; the earlier reference points to the
        // destroyed one.
        Activity login = controller.get();
        // The password step is shown again without repeating the lookup.
        type(login.getWindow().getDecorView(), R.id.passwordField, ALICE_PW);
        login.findViewById(R.id.connectBtn).performClick();
        assertTrue(Screen.follow(next(login)) instanceof MainActivity);
    }

    @Test
    public void aPolicyWithoutItsVersionEndsTheWait() throws Exception {
        Activity login = launch();
        lookup(login, ALICE);
        Screen.waitFor(() -> login.findViewById(R.id.passwordField) != null);
        type(login.getWindow().getDecorView(), R.id.passwordField, ALICE_PW);
        // The server now serves the org's policy without a version. The finally block sets it back
        // to "1", the value the other tests assume.
        state().org("42").setVersion(null);
        try {
            login.findViewById(R.id.connectBtn).performClick();
            // Taken right after the click, the latest dialog is the wait dialog; it must be
            // dismissed even though the policy is incomplete.
            android.app.Dialog wait = ShadowDialog.getLatestDialog();
            Screen.waitFor(() -> !wait.isShowing());
        } finally {
            state().org("42").setVersion("1");
        }
        // The failed policy step starts no activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void keyStoreKeepsBinaryKeys() throws Exception {
        byte[] key = {(byte) 0x9c, 0x00, (byte) 0xff, 0x41, (byte) 0xe2, (byte) 0x80};
        NickKeyStoreN store = NickKeyStoreN.getInstance(app());
        // put reports success, and get must return the identical array, compared element by
        // element.
        assertTrue(store.put("binary key", key));
        assertArrayEquals(key, store.get("binary key"));
    }

    @Test
    public void tokenServiceRefreshesPolicyAndUnlinksOnExpiry() throws Exception {
        Activity main = Screen.link(ALICE, ALICE_PW);
        // Drains the services started by linking, so later calls only see what the token check
        // starts.
        runServices();
        state().org("42").setVersion("7");
        try {
            // Ten seconds of main-looper time let the app's timer start ValidateTokenService,
            // which then sees version "7".
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            assertTrue(runServices().contains("ValidateTokenService"));
            Screen.waitFor(() -> "7".equals(prefs().getString("KEY_PREF_VERSION", "")));
        } finally {
            state().org("42").setVersion("1");
        }
        // A changed policy version queues TemplateService again.
        assertTrue(runServices().contains("TemplateService"));
        // The token is revoked on the server; the next validation, after 300 s of looper time,
        // must unlink the device.
        state().unlink(secure("KEY_AUTH_TOKEN"));
        ShadowLooper.idleMainLooper(300, TimeUnit.SECONDS);
        assertTrue(runServices().contains("ValidateTokenService"));
        // Robolectric keeps one started-activity list for the app, so the LoginActivity started by
        // the service is read through main.
        assertTrue(Screen.follow(next(main)) instanceof LoginActivity);
        assertTrue(CommonUtil.isEmpty(secure("KEY_AUTH_TOKEN")));
    }

    @Test
    public void templatesAreUnpackedAndFoundAfterRestart() throws Exception {
        Screen.link(ALICE, ALICE_PW);
        final int[] status = {0};
        // Counts "TemplatesStatus" local broadcasts; one or more means TemplateService has
        // finished.
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { status[0]++; }
        }, new IntentFilter("TemplatesStatus"));
        // Linking queues TemplateService and nothing else.
        assertEquals("[TemplateService]", runServices().toString());
        Screen.waitFor(() -> status[0] > 0);
        assertTrue(SMApplication.templateFolderDoesExist);
        File folder = SMApplication.resourceFile;
        assertTrue(new File(folder, "email_body.html").exists() && new File(folder, "attachments_html.html").exists());
        // In a new process the unpacked folder is found again: the same resourceFile, and no
        // service is queued.
        restart();
        assertTrue(launch() instanceof MainActivity);
        assertTrue(SMApplication.templateFolderDoesExist);
        assertEquals(folder, SMApplication.resourceFile);
        assertEquals("[]", runServices().toString());
    }

    @Test
    public void templatesInASubfolderAreUnpacked() throws Exception {
        Screen.link(ALICE, ALICE_PW);
        // An in-memory zip whose entries each hold their own name as content; one entry sits in an
        // "images" subfolder.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"email_body.html", "email_body_without_attachments.html", "images/logo.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        final int[] status = {0};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { status[0]++; }
        }, new IntentFilter("TemplatesStatus"));
        // Only the org's template zip (named by its identityId) is replaced; every other path gets
        // the normal answers.
        answer("/templates/" + state().org("42").identityId + ".zip", c -> c.send(200, "application/zip", bytes.toByteArray()));
        try {
            assertEquals("[TemplateService]", runServices().toString());
            Screen.waitFor(() -> status[0] > 0);
        } finally {
            answer(null, null);
        }
        assertTrue(SMApplication.templateFolderDoesExist);
        // The nested entry is extracted together with its folder.
        assertTrue(new File(SMApplication.resourceFile, "images/logo.png").exists());
    }

    @Test
    public void crashIsReportedToTheServer() throws Exception {
        Screen.link(ALICE, ALICE_PW);
        // restart binds ACRA to the current Application, so its uncaught-exception handler is
        // installed for this test.
        restart();
        int uploads = state().logUploads().size();
        SecurityManager sm = System.getSecurityManager();
        // ACRA ends the crashed app's process with System.exit; on the host only the app's thread ends.
        System.setSecurityManager(new SecurityManager() {
            // Any other permission is allowed; only exit is refused, so the test JVM keeps
            // running.
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int status) { throw new SecurityException("app process ends"); }
        });
        try {
            // The exception is uncaught on its own thread, so the default handler installed by
            // ACRA reports it.
            Thread t = new Thread(() -> { throw new IllegalStateException("test crash"); });
            t.start();
            t.join();
        } finally {
            System.setSecurityManager(sm);
        }
        // The report is sent by SenderService, which runServices runs here.
        assertTrue(runServices().contains("SenderService"));
        Screen.waitFor(() -> state().logUploads().size() > uploads);
        // The new upload is at index uploads, just past the baseline.
        VendorState.LogUpload u = state().logUploads().get(uploads);
        assertTrue(u.description.startsWith("Crash report"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(u.data.toByteArray()));
        String trace = "";
        // The upload is a zip; stack_trace.txt is read whole, since the "\\A" delimiter makes
        // next() return everything.
        for (ZipEntry e; (e = zip.getNextEntry()) != null; )
            if (e.getName().equals("stack_trace.txt")) trace = new Scanner(zip).useDelimiter("\\A").next();
        assertTrue(trace.contains("IllegalStateException: test crash"));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static VendorState state() {
        return StandInServer.state();
    }

    /**
     * "PREF_LOCATION" is the preferences file the app writes, for example KEY_PREF_VERSION.
     */
    static SharedPreferences prefs() {
        return app().getSharedPreferences("PREF_LOCATION", Context.MODE_PRIVATE);
    }

    /**
     * Reads the app's in-memory secure map; a key that is missing gives null.
     */
    static String secure(String key) {
        return SMApplication.keyStorage.secureMap.get(key);
    }

    /**
     * Follows the launcher intent, so the app's own routing picks the first screen.
     */
    static Activity launch() throws Exception {
        return Screen.follow(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static void type(View screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Types the address and presses next, which starts the organisation lookup.
     */
    static void lookup(Activity login, String email) {
        type(login.getWindow().getDecorView(), R.id.emailField, email);
        login.findViewById(R.id.nextBtn).performClick();
    }

    /** Looks up bob, picks single sign-on and returns the web view once it shows the sign-in page. */
    static WebView ssoPage(Activity login) throws Exception {
        lookup(login, "bob@vendor.example");
        Screen.waitFor(() -> login.findViewById(R.id.ssoBtn).isShown());
        login.findViewById(R.id.ssoBtn).performClick();
        // Waits for the view and also for its first loadData, because the page is generated after
        // the view appears.
        Screen.waitFor(() -> login.findViewById(R.id.webview) != null && shadowOf((WebView) login.findViewById(R.id.webview)).getLastLoadData() != null);
        return login.findViewById(R.id.webview);
    }

    /** What the sign-in page's script calls. */
    static SSOLoginFragment.JavaSubmitInterface page(WebView web) {
        // The interface is registered under the name the page's script calls, "vallaVioSSOLogin".
        return (SSOLoginFragment.JavaSubmitInterface) shadowOf(web).getJavascriptInterface("vallaVioSSOLogin");
    }

    /** The web view meets an expired certificate and the user taps OK; returns what the load was told. */
    static String okOnCertificateError(WebView web) throws Exception {
        // "nothing" marks that neither proceed nor cancel was called.
        final String[] told = {"nothing"};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { told[0] = "proceed"; }
            @Override public void cancel() { told[0] = "cancel"; }
        };
        // A certificate whose validity starts and ends at Date(0), reported as SSL_EXPIRED.
        SslCertificate certificate = new SslCertificate("www.vendor.example", "Test CA", new Date(0), new Date(0));
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, new SslError(SslError.SSL_EXPIRED, certificate, "https://www.vendor.example/"));
        Screen.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.settle();
        return told[0];
    }

    /**
     * The vendor stand-in answers requests for path with reply (its own answers for other paths);
     * answer(null, null) gives it back all its answers. Replies are plain bytes: Gson's classes of
     * the test are not the stand-in's.
     */
    @SuppressWarnings("unchecked")
    static void answer(String path, StandInServer.Handler reply) throws Exception {
        // HOSTS is private, so it is read by reflection and changed in place, under a lock on
        // StandInServer.class.
        Field f = StandInServer.class.getDeclaredField("HOSTS");
        f.setAccessible(true);
        synchronized (StandInServer.class) {
            Map<String, StandInServer.Handler> hosts = (Map<String, StandInServer.Handler>) f.get(null);
            StandInServer.Handler vendor = hosts.get("localhost"); // the same vendor API under another name
            hosts.put("www.vendor.example", reply == null ? vendor : c -> {
                if (c.path.equals(path)) reply.handle(c); else vendor.handle(c);
            });
        }
    }

    /** The next activity started after a's (Robolectric keeps one list for the whole app). */
    static Intent next(Activity a) throws Exception {
        final Intent[] next = new Intent[1];
        // The one-element array carries the result out of the lambda; waitFor retries until an
        // activity has started.
        Screen.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the services the app started, as the system would; returns their simple names. */
    static List<String> runServices() throws Exception {
        List<String> names = new ArrayList<>();
        // Drains the queue, including services started while an earlier one runs, each built and
        // started with flags 0 and start id 1.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            Class<? extends Service> c = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            names.add(c.getSimpleName());
            Robolectric.buildService(c, i).create().startCommand(0, 1);
        }
        return names;
    }

    /**
     * A new process of the app on the same device: Robolectric keeps library statics between
     * tests (ACRA stays bound to the first test's Application), a process starts without them.
     */
    static void restart() throws Exception {
        // ACRA keeps its Application in a static; clearing it lets the next onCreate initialise
        // ACRA again.
        Field f = ACRA.class.getDeclaredField("mApplication");
        f.setAccessible(true);
        f.set(null, null);
        // Removes the earlier handler so that the new one does not chain to the previous test's
        // Application.
        Thread.setDefaultUncaughtExceptionHandler(null);
        app().onCreate();
    }
}
