package com.vallavio.securemail;

import android.Manifest;
import android.app.*;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import android.widget.*;

import com.vallavio.securemail.Enums.LogsEnum;
import com.vallavio.securemail.OBJs.SettingsObj;
import com.vallavio.securemail.Ui.*;
import com.vallavio.securemail.Ui.CreateEmail.EmailActivity;
import com.vallavio.securemail.Ui.EWS.ExchangeFragment;
import com.vallavio.securemail.Ui.Export.InternalViewerActivity;
import com.vallavio.securemail.Ui.Inbox.InboxFragment;
import com.vallavio.securemail.Ui.Login.LoginActivity;
import com.vallavio.securemail.Ui.Logs.LogFragment;
import com.vallavio.securemail.Ui.Pin.PinActivity;
import com.vallavio.securemail.Ui.SentItems.SentFragment;
import com.vallavio.securemail.Util.CommonUtil;
import com.vallavio.securemail.stubs.server.StandInServer;
import com.vallavio.securemail.stubs.server.VendorState;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.net.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class MainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The main activity the helpers act on. It is replaced by link, by settings and by the rebuild
     * in the Exchange reconnect test, so helpers always use the newest main screen.
     */
    private FragmentActivity main;

    @Test
    public void drawerShowsEachScreenWithItsTitleAndSendButton() throws Exception {
        link();
        assertEquals("Exchange Server", text(R.id.toolbarTitle)); // no Exchange account yet
        click(R.id.actionBtn);
        assertTrue(drawerOpen());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.logLayout).getVisibility()); // logging is off
        click(R.id.actionBtn);
        assertFalse(drawerOpen());
        show(R.id.inboxLayout, "Inbox", InboxFragment.class, View.VISIBLE);
        show(R.id.sentLayout, "Sent", SentFragment.class, View.VISIBLE);
        show(R.id.pausedEmailsLayout, "Outbox", PausedEmailsFragment.class, View.VISIBLE);
        show(R.id.exchangeLayout, "Exchange Server", ExchangeFragment.class, View.INVISIBLE);
        logs(); // Settings, logging on, Logs
        // The first back press leaves the drawer open and the second closes it. Running frames
        // after each press lets the drawer animation end before the check.
        main.onBackPressed();
        frames();
        assertTrue(drawerOpen());
        main.onBackPressed();
        frames();
        assertFalse(drawerOpen());
    }

    @Test
    public void sendButtonTellsWhySendingIsNotAllowed() throws Exception {
        link();
        show(R.id.inboxLayout, "Inbox", InboxFragment.class, View.VISIBLE);
        send("Problem with the network. Please wait a few minutes before you try again "); // no templates yet
        runServices(); // TemplateService, started by the main screen, fetches the templates
        // waitFor polls a static flag that the template service sets, since the service does its
        // work off the main thread.
        Screen.waitFor(() -> SMApplication.templateFolderDoesExist);
        click(R.id.sendBtn);
        tap("Connect"); // EWSNotConnectedDialog
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof ExchangeFragment);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.sendBtn).getVisibility());

        // The server's organisation state is changed in place. The finally block puts back the
        // policy value and version so later tests see secure mail enabled.
        VendorState.Org org = StandInServer.state().org("42");
        try {
            org.setPolicyValue("enable-secure-email", false); // the organisation turns secure mail off
            org.setVersion("2");
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the token check gets the new policy
            runServices();
            // The services are run twice because the flag first drops after the policy change and
            // is set again only by the services started for the new version.
            Screen.waitFor(() -> !SMApplication.templateFolderDoesExist);
            runServices(); // the templates of the new policy version
            Screen.waitFor(() -> SMApplication.templateFolderDoesExist);
            show(R.id.sentLayout, "Sent", SentFragment.class, View.VISIBLE);
            send("Secure mail is disabled for this organization");
        } finally {
            org.setPolicyValue("enable-secure-email", true);
            org.setVersion("1");
        }
    }

    @Test
    public void settingsSwitchesTakeEffectAndUnlinkReturnsToLogin() throws Exception {
        // These shadows make the device report a fingerprint sensor, one enrolled finger and a
        // secure lock screen, so the PIN screen can offer the fingerprint switch.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT); // a phone with a fingerprint sensor
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        // The local proxy records every CONNECT target in tunnels, which the unlink check reads
        // later. The finally block clears both properties and closes the socket so other tests
        // connect directly.
        ServerSocket proxy = proxy();
        System.setProperty("http.proxyHost", "127.0.0.1"); // the phone's proxy setting
        System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
        try {
            link();
            show(R.id.nccLayout, "Settings", NCCFragment.class, View.INVISIBLE);
            assertEquals("Alice Example", text(R.id.nameTextView));
            assertEquals("https://www.vendor.example/", text(R.id.nccURLText));
            // away returns whatever activity the launch intent leads to, and the cast fails the
            // test if that is not the PIN screen.
            PinActivity pin = (PinActivity) away(false); // alice's policy asks for the PIN
            pin.findViewById(R.id.fingerPrintSwitch).performClick(); // and unlock with a finger from now on
            type(pin, "1234");
            settings(false);
            click(R.id.finderPrintSwitch); // off again
            pin = (PinActivity) away(false);
            assertEquals(View.VISIBLE, pin.findViewById(R.id.fingerPrintLayout).getVisibility()); // offered, not used
            assertTrue(pin.getSupportFragmentManager().findFragmentByTag("finger") == null);
            type(pin, "1234");

            settings(false);
            click(R.id.pinSwitch); // the policy lets alice turn the PIN off
            click(R.id.logginSwitch);
            click(R.id.proxySwitch);
            settings(true); // no PIN asked
            // The expected states are PIN off, logging on and proxy on: s != pinSwitch is false
            // only for the first switch.
            for (int s : new int[]{R.id.pinSwitch, R.id.logginSwitch, R.id.proxySwitch})
                assertEquals(s != R.id.pinSwitch, ((Checkable) main.findViewById(s)).isChecked());
            assertEquals(View.VISIBLE, main.findViewById(R.id.logLayout).getVisibility());

            // The token is read before unlinking so the server's device list can be searched for
            // it afterwards.
            String token = SMApplication.keyStorage.secureMap.get("KEY_AUTH_TOKEN");
            click(R.id.unlinkBtn);
            Screen.waitFor(main::isFinishing);
            // Screen.follow turns the last started intent into its activity, so this checks where
            // the finished main screen went.
            assertTrue(Screen.follow(started()) instanceof LoginActivity);
            assertTrue(tunnels.contains("www.vendor.example:443")); // device/unlink went through the proxy
            assertTrue(StandInServer.state().devices().stream().noneMatch(d -> d.token.equals(token)));
            // Unlinking also empties the Logs table, even though logging was switched on earlier
            // in this test.
            assertEquals(0, DatabaseUtils.queryNumEntries(SMApplication.getDb(), "Logs"));
            assertTrue(launch() instanceof LoginActivity); // nothing linked is left
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            proxy.close();
        }
    }

    @Test
    public void logsListEntriesNewestFirstAndOpenOne() throws Exception {
        link(); // logs "Login" and "Identities"
        connect("old.vendor.example"); // two failed Exchange connections a second apart, each logs "Connect"
        // The entries carry second-precision dates, and 1100 ms makes sure the two Connect rows
        // have different timestamps, so newest-first order is decided by date.
        Thread.sleep(1100);
        connect("mail.vendor.example");
        // This row is written straight into the table as a Server entry with a fixed timestamp,
        // which lets the check compare the reformatted date shown on screen.
        ContentValues entry = new ContentValues(); // and one from an afternoon
        entry.put("ID", "afternoon");
        entry.put("Date", "2024-05-06 15:04:05");
        entry.put("Type", LogsEnum.server.value);
        entry.put("Title", "Afternoon");
        SMApplication.getDb().insert("Logs", null, entry);
        logs();
        View pager = main.findViewById(R.id.pager);
        String tabs = Screen.text(pager);
        // Splitting on the Connect label gives three pieces when exactly two Connect rows appear
        // and text follows the second one.
        assertTrue(tabs, tabs.contains("] Login\n") && tabs.contains("] Identities\n") && tabs.split("] Connect\n").length == 3);
        assertTrue(tabs, tabs.contains("] Afternoon\n[text] May 06, 2024 15:04:05\n"));
        tap("EXCHANGE");
        frames();
        tabs = Screen.text(pager);
        assertTrue(tabs, tabs.contains("APPLICATION\n") && tabs.endsWith("] No log entries\n")); // nothing there yet
        // tap searches the newest window first and clicks the first matching row, which is the
        // newest Connect entry.
        tap("Connect"); // the newest
        Activity viewer = Screen.follow(started());
        assertTrue(viewer instanceof InternalViewerActivity);
        assertTrue(Screen.text(viewer.getWindow().getDecorView()).contains("Server:https://mail.vendor.example/ews/exchange.asmx"));
    }

    @Test
    public void emailLogsPutsTheChosenCategoriesIntoAnEmail() throws Exception {
        link();
        logs();
        // The rows are the menu item, then the category row, then the dialog button. An empty
        // Application category produces the toast instead of an email.
        menu("Email logs", "Application", "Email");
        assertTrue(ShadowToast.showedToast("There are no logs available"));
        menu("Email logs", "Server", "Email");
        // started() returns the newest start, which is the app chooser. The email intent is nested
        // in it under EXTRA_INTENT.
        Intent email = started().getParcelableExtra(Intent.EXTRA_INTENT); // in the app chooser
        assertEquals(Intent.ACTION_SEND, email.getAction());
        String text = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Type: Server\n\nDate: ") && text.contains("Looking for identity that has orgID") && !text.contains("Type: Exchange"));
    }

    @Test
    public void deleteLogsEmptiesTheChosenCategories() throws Exception {
        link();
        connect("mail.vendor.example");
        logs();
        menu("Delete logs", "Server", "Delete");
        String tabs = Screen.text(main.findViewById(R.id.pager));
        // The Server page now shows only its empty message. The Connect row after it comes from
        // the Exchange page the pager keeps beside it, so the other category is untouched.
        assertTrue(tabs, tabs.matches("(?s)\\[text] SERVER\n\\[button] EXCHANGE\n\\[text] No log entries\n\\[text] Connect\n.*"));
        // This entry is saved directly rather than through the screen. It appears only because
        // deleting another category reloads every page.
        CommonUtil.saveLogInDB(LogsEnum.server, "Later", "a new server entry");
        menu("Delete logs", "Application", "Delete"); // every page reloads
        tabs = Screen.text(main.findViewById(R.id.pager));
        assertTrue(tabs, tabs.startsWith("[text] SERVER\n[button] EXCHANGE\n[text] Later\n"));
    }

    @Test
    public void sendingIsAllowedWhenExchangeConnectsAfterThePinUnlock() throws Exception {
        link();
        runServices(); // the templates
        Screen.waitFor(() -> SMApplication.templateFolderDoesExist);
        View form = ExchangeTest.premise(main);
        ExchangeTest.fill(form, "Alice-Exch-1", "mail.vendor.example", "VENDOR", "alice");
        form.findViewById(R.id.connectBtn).performClick();
        Screen.waitFor(() -> SMApplication.canSendEmail);
        // The hook holds any connection whose target starts with the Exchange host until the latch
        // opens. The finally block removes the hook and opens the latch so no thread stays
        // blocked.
        CountDownLatch unlocked = new CountDownLatch(1);
        StandInServer.unreachable = s -> { // the host's part: Exchange answers only after the unlock
            if (s.startsWith("mail.vendor.example")) try { unlocked.await(); } catch (InterruptedException ignored) { }
            return false;
        };
        try {
            Thread.sleep(10_100); // away; then the launcher opens the main screen again, which reconnects
            // A fresh main screen replaces main. The older one's requests are still queued, which
            // is why the loop below skips to the PIN request.
            main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
            ShadowActivity.IntentForResult request;
            do request = shadowOf(main).getNextStartedActivityForResult(); // the PIN screen, after older requests
            while (!request.intent.getComponent().getClassName().equals(PinActivity.class.getName()));
            Instrumentation lifecycle = InstrumentationRegistry.getInstrumentation();
            // These calls take the main screen through what the system does around another
            // activity: it stops while the PIN screen runs, receives the PIN result, and then
            // restarts and resumes.
            lifecycle.callActivityOnPause(main);
            lifecycle.callActivityOnStop(main);
            PinActivity pin = Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
            type(pin, "1234");
            shadowOf(main).receiveResult(request.intent, shadowOf(pin).getResultCode(), null);
            lifecycle.callActivityOnRestart(main);
            lifecycle.callActivityOnStart(main);
            lifecycle.callActivityOnResume(main);
            assertFalse(SMApplication.canSendEmail); // not connected yet
            unlocked.countDown();
            Screen.waitFor(() -> SMApplication.canSendEmail);
            // This clears the queued starts so the next started() returns only what the send
            // button opens.
            started();
            click(R.id.sendBtn);
            assertEquals(EmailActivity.class.getName(), started().getComponent().getClassName());
            MailTest.quiet(); // both main screens' syncs end within this test
        } finally {
            StandInServer.unreachable = null;
            unlocked.countDown();
        }
    }

    @Test
    public void accessCodeFieldShowsTheCodeOfTheChosenPreset() throws Exception {
        Activity a = ComposeTest.connected(false);
        ComposeTest.mail(a, "bob@vendor.example", "Plans", "see you");
        ComposeTest.click(a, R.id.sendBtn); // the share settings
        ComposeTest.row(a.findViewById(R.id.listView), "Require Access Code");
        accessCode(a).setText("1111");
        save(a, "Coded");
        accessCode(a).setText("");
        ComposeTest.row(a.findViewById(R.id.listView), "Display Terms of Use"); // a change offers to save again
        save(a, "Open");
        // Coded is checked both before and after Open, so switching back to a preset is covered as
        // well as the first pick.
        assertEquals("1111", preset(a, "Coded"));
        assertEquals("", preset(a, "Open"));
        assertEquals("1111", preset(a, "Coded"));
    }

    /** Saves the share settings shown under that name. */
    private static void save(Activity a, String name) throws Exception {
        // The save prompt appears only while the shown settings differ from a saved preset, which
        // is why the test changes a row before each save.
        ComposeTest.click(a, R.id.promptSaveLayout);
        ((TextView) a.findViewById(R.id.nameField)).setText(name);
        ComposeTest.click(a, R.id.saveBtn);
    }

    /** Picks the saved share settings of that name; returns the access code it shows. */
    private static String preset(Activity a, String name) throws Exception {
        Spinner presets = a.findViewById(R.id.spinner);
        // The loop selects every entry whose text matches, so with duplicate names the last one
        // wins. If nothing matches, the selection stays as it was.
        for (int i = 0; i < presets.getCount(); i++)
            if (name.equals(presets.getItemAtPosition(i).toString())) presets.setSelection(i);
        // The frames let the spinner's selection listener reload the list before the field is
        // read.
        ComposeTest.frames();
        return accessCode(a).getText().toString();
    }

    /** The access code field, scrolled into view. */
    private static EditText accessCode(Activity a) throws Exception {
        ListView list = a.findViewById(R.id.listView);
        // Selecting the row scrolls it into view. list.findViewById searches only the rows that
        // currently exist, so the field must be on screen.
        for (int i = 0; i < list.getCount(); i++)
            if ("accessCode".equals(((SettingsObj) list.getItemAtPosition(i)).field)) list.setSelection(i);
        ComposeTest.frames();
        return list.findViewById(R.id.editText);
    }

    private void link() throws Exception {
        main = (FragmentActivity) Screen.link("alice@vendor.example", "Alice-Pass-1");
    }

    /** Picks item in the Logs screen's menu, then the given rows and the button of the dialog. */
    private void menu(String item, String... choices) throws Exception {
        // The overflow button opens the menu. Each following tap acts on the newest window, so the
        // dialog opened by the item is searched before the screen behind it.
        click(R.id.moreLogsBtn);
        tap(item);
        for (String c : choices) tap(c);
        frames();
    }

    /** Connects on-premise Exchange with a wrong password. */
    private void connect(String server) throws Exception {
        tap("On-premise");
        // The two arrays are paired by index: the server, the domain, the user and a wrong
        // password.
        int[] ids = {R.id.serverUrlField, R.id.domainField, R.id.usernameField, R.id.paswdField};
        String[] values = {server, "VENDOR", "alice", "wrong"};
        for (int i = 0; i < ids.length; i++) ((TextView) shown(ids[i])).setText(values[i]);
        View connect = shown(R.id.connectBtn);
        connect.performClick();
        // The wait ends when the connect button is visible again, which is when the failed attempt
        // has been handled.
        Screen.waitFor(() -> connect.getVisibility() == View.VISIBLE);
    }

    /** Turns logging on in Settings and opens the Logs screen. */
    private void logs() throws Exception {
        show(R.id.nccLayout, "Settings", NCCFragment.class, View.INVISIBLE);
        click(R.id.logginSwitch);
        show(R.id.logLayout, "Logs", LogFragment.class, View.VISIBLE);
    }

    /** Opens Settings on the main screen the launcher shows: at once, or after 10 s away and a restart. */
    private void settings(boolean restart) throws Exception {
        main = (FragmentActivity) (restart ? away(true) : launch());
        show(R.id.nccLayout, "Settings", NCCFragment.class, View.INVISIBLE);
    }

    /** More than 10 s away (the PIN's clock is the real one), then back from the launcher. */
    private Activity away(boolean restart) throws Exception {
        // 10_100 ms is just past 10 s. Calling app.onCreate reruns the application's setup as a
        // new process would.
        Thread.sleep(10_100);
        if (restart) app.onCreate(); // the process starts again
        return launch();
    }

    private Activity launch() throws Exception {
        // This follows the package's launch intent, so the result is whichever screen the app
        // routes a fresh launch to.
        return Screen.follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The activity the app started last (older starts are dropped). */
    private Intent started() {
        ShadowApplication a = shadowOf(app);
        // getNextStartedActivity takes the newest intent first, and the empty loop drains the
        // rest, so a later call sees only newer starts. If nothing was started, this returns null.
        Intent last = a.getNextStartedActivity();
        while (a.getNextStartedActivity() != null) ;
        return last;
    }

    private static void type(PinActivity pin, String digits) throws Exception {
        // Each digit's button is looked up by the resource name "pin" plus the digit. The wait
        // ends when the PIN screen finishes after the last digit.
        for (char d : digits.toCharArray()) pin.findViewById(pin.getResources().getIdentifier("pin" + d, "id", pin.getPackageName())).performClick();
        Screen.waitFor(pin::isFinishing);
    }

    private void send(String toast) {
        // The reset keeps a toast from an earlier step from satisfying this check.
        ShadowToast.reset();
        click(R.id.sendBtn);
        assertTrue(ShadowToast.showedToast(toast));
    }

    /** Runs the services the app started, as the system would. */
    private void runServices() throws Exception {
        // The loop polls again after each run, so services started by a service that just ran are
        // picked up too. Each one is created and then given one start command with flags 0 and
        // start id 1.
        for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; )
            Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s).create().startCommand(0, 1);
    }

    /** Opens the drawer with the action button and picks a row; checks the screen that shows. */
    private void show(int row, String title, Class<?> screen, int send) {
        click(R.id.actionBtn);
        assertTrue(drawerOpen());
        assertEquals(View.VISIBLE, main.findViewById(row).getVisibility());
        click(row);
        assertFalse(drawerOpen());
        assertEquals(title, text(R.id.toolbarTitle));
        assertTrue(screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.mainLayout)));
        // send is the expected visibility of the send button on that screen, for example INVISIBLE
        // for Settings and for Exchange.
        assertEquals(send, main.findViewById(R.id.sendBtn).getVisibility());
    }

    private boolean drawerOpen() {
        return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // Unlike findViewById, shown finds a view only when it and all its ancestors are visible.
        shown(id).performClick();
        frames();
    }

    private View shown(int id) {
        return find(main.getWindow().getDecorView(), v -> v.getId() == id);
    }

    /** The phone draws frames for a second: the main looper's clock moves on, animations end. */
    private void frames() {
        View root = main.getWindow().getDecorView();
        // The bitmap matches the decor view's size. Sixty 17 ms steps add up to 1020 ms of looper
        // time, with a draw after each step.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(17, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    /** Clicks the shown view with that text in the newest window that has one (dialogs and popups too). */
    private static void tap(String label) throws Exception {
        // Windows are listed oldest first, so searching from the end favours dialogs and popups
        // over the screen beneath them.
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View v = find(windows.get(i), x -> x instanceof TextView && label.contentEquals(((TextView) x).getText()));
            if (v == null) continue;
            while (!v.isClickable() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                list.performItemClick(v, list.getPositionForView(v), 0);
            } else v.performClick();
            Screen.settle();
            return;
        }
        throw new AssertionError("no view shows " + label);
    }

    private static View find(View v, Predicate<View> p) {
        // Hidden subtrees are skipped entirely. The search is depth-first in child order and
        // returns the first match.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        View f = null;
        for (int i = 0; f == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) f = find(((ViewGroup) v).getChildAt(i), p);
        return f;
    }

    /** The phone's HTTP proxy (the host's part): tunnels CONNECT requests and notes their targets. */
    private static final List<String> tunnels = new CopyOnWriteArrayList<>();

    private static ServerSocket proxy() throws Exception {
        // Port 0 picks a free port, 50 is the backlog, and the socket binds only to loopback.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The accept loop runs until the socket is closed. accept then throws and daemon drops the
        // exception, ending the loop.
        daemon(() -> { for (;;) { Socket c = server.accept(); daemon(() -> tunnel(c)); } });
        return server;
    }

    private static void tunnel(Socket c) throws Exception {
        String head = "";
        // Header bytes are read one at a time until the blank line that ends them, or until end of
        // stream.
        for (int b; !head.endsWith("\r\n\r\n") && (b = c.getInputStream().read()) >= 0; ) head += (char) b;
        // For a request line such as "CONNECT host:443 HTTP/1.1", the second space-separated word
        // is the host:port target.
        String target = head.split(" ")[1];
        tunnels.add(target);
        // Both sockets are closed by the try block once the client stops sending.
        try (Socket s = new Socket(target.split(":")[0], Integer.parseInt(target.split(":")[1])); Socket client = c) {
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            // One daemon thread copies the upstream replies back to the client while this thread
            // copies the client's bytes upstream.
            daemon(() -> s.getInputStream().transferTo(client.getOutputStream()));
            client.getInputStream().transferTo(s.getOutputStream());
        }
    }

    private interface Work { void run() throws Exception; }

    private static void daemon(Work work) {
        // Exceptions are dropped, so closing a socket ends its thread quietly. Daemon threads do
        // not keep the JVM alive after the tests finish.
        Thread t = new Thread(() -> { try { work.run(); } catch (Exception ignored) { } });
        t.setDaemon(true);
        t.start();
    }
}
