/*
 * Tests put mail into the shared ExchangeState X, link and connect the ALICE account through
 * connected(), then drive the lists, previews and dialogs with real clicks and touch events. The
 * helpers wait instead of sleeping. Screen.waitFor polls a condition, and quiet() waits until X's
 * request count stops changing and no sync runs. Several tests hold X's monitor so that Exchange
 * answers wait, which keeps a sync or download running while the UI moves on. connected() turns
 * real view animations on for the whole runtime and drag() draws frames to advance them, so the
 * @After hook turns animations off again.
 */
package com.vallavio.securemail;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.util.Base64;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.vallavio.securemail.Adapters.EmailCursorAdapter;
import com.vallavio.securemail.EmailAddress.TokenCompleteTextView;
import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.stubs.server.ExchangeState;
import com.vallavio.securemail.stubs.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowView;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;

import static com.vallavio.securemail.stubs.server.ExchangeState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Inbox and Sent (list, preview, attachments), reply and forward, open or export with another app; Exchange is the stand-in. */
@RunWith(AppRunner.class)
public class MailTest {
    /**
     * mail() makes BOB the sender of Inbox mail and the recipient of Sent mail.
     */
    static final String ALICE = "alice@vendor.example", BOB = "bob@vendor.example";
    /**
     * One static ExchangeState for every test: mails are added to it, and its monitor is locked to
     * hold answers back.
     */
    static final ExchangeState X = StandInServer.exchange();

    @After
    public void viewAnimationsOff() {
        // Runs even when a test fails, so later tests never inherit real animations.
        ShadowView.setUseRealViewAnimations(false); // a global switch; connected() turns it on
    }

    @Test
    public void inboxListsSecureMailNewestFirstPagesRefreshesAndKeepsRows() throws Exception {
        // Ten secure mails, where "Paging i" was received 10 - i seconds ago: Paging 9 is newest
        // at 1 s and Paging 0 oldest at 10 s.
        for (int i = 0; i < 10; i++) mail(INBOX, "Paging " + i, 10 - i);
        List<String> secure = new ArrayList<>();
        // Keeps only mails with the share-id header, which are the only ones the list should show.
        for (Item it : X.items(ALICE, INBOX)) if (it.header("X-vallavio-shareid") != null) secure.add(it.subject);
        assertTrue(X.items(ALICE, INBOX).size() > secure.size()); // and a plain mail
        FragmentActivity main = connected();
        ListView list = open(main, R.id.inboxLayout);
        // The first page holds ten rows.
        Screen.waitFor(() -> list.getCount() == 10);
        // subjects reads only the visible child rows, so three rows are compared.
        assertEquals(secure.subList(0, 3), subjects(list));
        // Selecting the last loaded row triggers the next page, after which every secure mail is
        // listed.
        list.setSelection(9);
        Screen.waitFor(() -> list.getCount() == secure.size()); // the next page
        list.setSelection(0);
        Screen.settle();
        mail(INBOX, "Fresh mail", 0);
        // The current cursor is kept to check that the refresh closes it.
        Cursor shown = ((android.support.v4.widget.CursorAdapter) list.getAdapter()).getCursor();
        // A downward drag from y 10 to y 400 is a pull-to-refresh.
        drag(main.findViewById(R.id.swipe_refresh_layout), 100, 10, 100, 400);
        Screen.waitFor(() -> subjects(list).get(0).equals("Fresh mail"));
        assertTrue(shown.isClosed()); // the reload let go of the rows it replaced
        main = ExchangeTest.assertRestored(main); // opens the Inbox of the new process; its sync has begun
        assertEquals("Fresh mail", subjects(main.findViewById(R.id.listView)).get(0));
    }

    @Test
    public void inboxPreviewShowsMailAndDownloadsAttachments() throws Exception {
        Item mail = mail(INBOX, "Minutes", 0);
        // The '%' and '#' test the page encoding: shown() cuts non-base64 data at '#' and
        // %-decodes it, so badly escaped data would not match.
        mail.body = "<p>Body of Minutes: 100% agreed, item #2</p>";
        Activity preview = preview(open(connected(), R.id.inboxLayout), R.id.mainLayout);
        // The same pattern the preview uses for the received date, so the expected text matches
        // exactly.
        String text = text(preview), date = new SimpleDateFormat("dd MMM yyyy, hh:mm a").format(mail.received);
        assertTrue(text, text.contains("Minutes\n[text] To:\n[text] " + ALICE + "\n[text] " + date + "\n[text] agenda.txt\n[text] minutes.txt\n[text] Original request\n"));
        assertTrue(shown(preview.findViewById(R.id.webView)).contains("Body of Minutes: 100% agreed, item #2"));
        // Tapping an attachment opens a chooser; the real ACTION_VIEW intent is its EXTRA_INTENT.
        Intent view = next(tap(preview, "minutes.txt")).getParcelableExtra(Intent.EXTRA_INTENT); // in a chooser
        assertEquals(Intent.ACTION_VIEW + " text/plain", view.getAction() + " " + view.getType());
        assertEquals(new File(SMApplication.attachmentsFolder, "minutes.txt"), new File(view.getData().getPath()));
        assertEquals("Content of minutes.txt", read(view));
        // The attached message is written out as a message file that contains its subject.
        assertTrue(read(next(tap(preview, "Original request")).getParcelableExtra(Intent.EXTRA_INTENT)).contains("Subject: Earlier request"));
    }

    @Test
    public void sentListKeepsSwipeStateOnScrollAndPreviewOpensAttachment() throws Exception {
        // "Sent 4" is newest (1 s ago), so it heads the list.
        for (int i = 0; i < 5; i++) mail(SENT, "Sent " + i, 5 - i);
        ListView list = open(connected(), R.id.sentLayout);
        assertEquals(Arrays.asList("Sent 4", "Sent 3", "Sent 2"), subjects(list));
        // A leftward drag from x 300 to x 50 on the first row opens its swipe layout.
        drag(list, 300, 20, 50, 20);
        for (int p : new int[] {0, 1, 2, 3, 4, 5, 0}) { // row by row: the row views are recycled
            list.setSelection(p);
            Screen.settle();
            for (int i = 0; i < list.getChildCount(); i++) {
                View main = ((ViewGroup) list.getChildAt(i).findViewById(R.id.swipe_layout)).getChildAt(1);
                // Only adapter position 0 keeps the -160 offset; a recycled row view showing
                // another position must be back at 0.
                assertEquals(list.getFirstVisiblePosition() + i == 0 ? -160f : 0f, main.getTranslationX(), 0);
            }
        }
        Activity preview = preview(list, R.id.mainLayout);
        assertTrue(text(preview).contains("Sent 4\n[text] To:\n[text] " + BOB + "\n"));
        assertEquals("Body of Sent 4", ((TextView) preview.findViewById(R.id.msgText)).getText().toString().trim());
        Activity viewer = go(tap(preview, "minutes.txt")); // GetAttachment, then the internal viewer
        assertEquals("[text] minutes.txt\n[text] Content of minutes.txt\n", text(viewer));
    }

    @Test
    public void replyAndForwardOpenTheComposeScreenPrefilled() throws Exception {
        mail(INBOX, "Plans", 0);
        // Reply and forward need the templates, so they are unpacked before the compose screens
        // open.
        FragmentActivity main = templates(connected());
        ListView list = open(main, R.id.inboxLayout);
        Activity reply = preview(list, R.id.replyLayout);
        String text = text(reply);
        assertTrue(text, text.contains("Reply\n") && text.contains("Re: Plans") && text.contains("Body of Plans"));
        // The reply pre-fills To with ALICE as a single token.
        assertEquals(ALICE, ((ContactObj) ((TokenCompleteTextView) reply.findViewById(R.id.recipientsToEmail)).getObjects().get(0)).email);
        for (int field : new int[] {R.id.recipientsCCEmail, R.id.recipientsBccEmail}) // the mail had no CC and no BCC
            assertEquals(0, ((TokenCompleteTextView) reply.findViewById(field)).getObjects().size());
        Activity forward = preview(list, R.id.forwardLayout);
        text = text(forward);
        assertTrue(text, text.contains("Forward\n") && text.contains("Fwd: Plans") && text.contains("agenda.txt") && text.contains("minutes.txt"));
        Activity viewer = go(tap(forward, "minutes.txt")); // the second id, after ", "
        assertTrue(text(viewer).contains("Content of minutes.txt"));
    }

    @Test
    public void attachmentOpensOrExportsWithAnotherApp() throws Exception {
        byte[] pdf = "%PDF-1.4 contract".getBytes();
        Item mail = mail(SENT, "Contract", 0);
        mail.attachFile("contract.pdf", "application/pdf", pdf);
        // No MIME type is given, so no installed app can view the file.
        mail.attachFile("notes.docx", null, "words".getBytes());
        FragmentActivity main = connected();
        // Installed apps: Viewer views PDFs, Docs creates openable documents, and Chat takes any
        // ACTION_SEND.
        app("Viewer", Intent.ACTION_VIEW, "application/pdf");
        app("Docs", Intent.ACTION_CREATE_DOCUMENT, "*/*", Intent.CATEGORY_OPENABLE);
        app("Chat", Intent.ACTION_SEND, "*/*").nonLocalizedLabel = Html.fromHtml("<b>Chat</b>", 0); // a styled label
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // as a device: no app, no start
        FragmentActivity preview = (FragmentActivity) preview(open(main, R.id.sentLayout), R.id.mainLayout);
        choose(tap(preview, "notes.docx"), R.id.openLayout); // no app views it
        // The no-app dialog is added with the tag "".
        DialogFragment none = (DialogFragment) preview.getSupportFragmentManager().findFragmentByTag("");
        assertEquals("There is no app available to open notes.docx.", ((TextView) none.getDialog().findViewById(android.R.id.message)).getText().toString());

        FragmentActivity export = (FragmentActivity) go(choose(tap(preview, "contract.pdf"), R.id.exportLayout));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "sm_attachments/contract.pdf").exists()); // no copy where every app reads
        // The open list offers the apps whose filter matches ACTION_VIEW for application/pdf,
        // which is only Viewer.
        click(export, R.id.openLayout);
        assertTrue(Screen.text(export.findViewById(R.id.mainLayout)).contains("Open with\n[text] Viewer\n"));
        ((ViewGroup) export.findViewById(R.id.appLayout)).getChildAt(0).performClick();
        Intent view = next(export);
        assertEquals("com.example.viewer", view.getComponent().getPackageName());
        // The Viewer receives a URI the content resolver can read, and it yields the original
        // bytes.
        assertArrayEquals(pdf, export.getContentResolver().openInputStream(view.getData()).readAllBytes());

        click(export, R.id.backBtn);
        click(export, R.id.exportLayout);
        // Export lists Docs (ACTION_CREATE_DOCUMENT) and then Chat (ACTION_SEND), in that order.
        assertTrue(Screen.text(export.findViewById(R.id.mainLayout)).contains("Export this file\n[text] Docs\n[text] Chat\n"));
        ((ViewGroup) export.findViewById(R.id.appLayout)).getChildAt(0).performClick();
        Uri doc = Uri.parse("content://com.example.docs/document/1");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(export.getContentResolver()).registerOutputStream(doc, saved);
        // Docs returns a document URI, and the app writes the PDF into the stream registered for
        // it.
        shadowOf(export).receiveResult(next(export), Activity.RESULT_OK, new Intent().setData(doc));
        assertArrayEquals(pdf, saved.toByteArray());

        ((ViewGroup) export.findViewById(R.id.appLayout)).getChildAt(1).performClick();
        Intent send = next(export);
        assertEquals("com.example.chat", send.getComponent().getPackageName());
        StrictMode.enableDeathOnFileUriExposure(); // the platform's rule for an app that targets 24 or later
        try {
            // Under this StrictMode rule, prepareToLeaveProcess fails on a file: URI, so passing
            // shows the stream is shared some other way.
            send.prepareToLeaveProcess(export); // as when the intent leaves the app
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
        // The receiving app gets read access to the shared stream through the grant flag.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(pdf, export.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes());
    }

    @Test
    public void adapterMadeWithFlagsShowsItsRows() {
        // The columns the adapter reads from a row, with one row of sample values.
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "ID", "Date", "Body", "Attachments", "RecipientsTo", "RecipientsCC", "RecipientsBcc", "Subject"});
        c.addRow(new Object[] {1, "id-1", "2024-05-06 14:05:00", "<p>Hello</p>", "agenda.txt", BOB, "", "", "With flags"});
        Context app = RuntimeEnvironment.getApplication();
        // Flags 0 is passed as the adapter's last argument; the row must still bind its subject.
        EmailCursorAdapter adapter = new EmailCursorAdapter(app, c, R.layout.layout_email_entry, R.layout.layout_email_entry_no_attachments, 0);
        // A ListView parent is given so the row layout inflates with list layout params.
        View row = adapter.getView(0, null, new ListView(app));
        assertEquals("With flags", ((TextView) row.findViewById(R.id.subjectTextView)).getText().toString());
    }

    @Test
    public void mailDeletedMeanwhileOpensEmptyScreens() throws Exception {
        mail(SENT, "Gone", 0);
        mail(INBOX, "Gone", 0);
        FragmentActivity main = templates(connected());
        ListView list = open(main, R.id.sentLayout);
        SMApplication.getDb().delete("SentBox", null, null); // e.g. the device was unlinked meanwhile; the list still shows the rows
        // With the row gone from the database, the preview opens without the mail's content.
        assertFalse(text(preview(list, R.id.mainLayout)).contains("Gone"));
        // Reply and forward still open their screens, with empty content.
        assertTrue(text(preview(list, R.id.replyLayout)).contains("Reply\n"));
        assertTrue(text(preview(list, R.id.forwardLayout)).contains("Forward\n"));
        list = open(main, R.id.inboxLayout);
        SMApplication.getDb().delete("Inbox", null, null);
        assertFalse(text(preview(list, R.id.mainLayout)).contains("Gone"));
    }

    @Test
    public void syncStartedWhileOneRunsRunsAfterIt() throws Exception {
        FragmentActivity main = connected();
        // Lets the connect sync finish, so finds() counts only the syncs started below.
        quiet();
        int finds = finds();
        synchronized (X) { // Exchange holds its answers: the Inbox's sync still runs when the user comes back to it
            // Inbox, then Exchange, then Inbox again: the second Inbox sync starts while the first
            // one is held.
            for (int item : new int[] {R.id.inboxLayout, R.id.exchangeLayout, R.id.inboxLayout}) {
                main.findViewById(item).performClick();
                Screen.settle();
            }
        }
        quiet();
        // One FindItem for each Inbox sync; a sync dropped while another runs would leave just
        // one.
        assertEquals(finds + 2, finds()); // both syncs reached Exchange
    }

    @Test
    public void syncFinishingAfterTheUserLeftKeepsItsLog() throws Exception {
        FragmentActivity main = connected();
        quiet();
        // Log rows are counted by title before the held syncs.
        int sent = logs("Sent Messages"), inbox = logs("Inbox Messages");
        synchronized (X) { // Exchange holds its answers while the user moves on
            drag(main.findViewById(R.id.swipe_refresh_layout), 100, 10, 100, 400); // a Sent sync
            main.findViewById(R.id.exchangeLayout).performClick();
            Screen.settle();
        }
        quiet();
        synchronized (X) {
            // Same pattern for the Inbox: start a sync, leave the screen while Exchange holds its
            // answer.
            main.findViewById(R.id.inboxLayout).performClick(); // an Inbox sync
            Screen.settle();
            main.findViewById(R.id.exchangeLayout).performClick();
            Screen.settle();
        }
        quiet();
        assertTrue(logs("Sent Messages") > sent); // each sync that finished meanwhile kept its log
        assertTrue(logs("Inbox Messages") > inbox);
    }

    @Test
    public void failedTokenRefreshStopsTheSpinner() throws Exception {
        FragmentActivity main = ExchangeTest.exchangeScreen();
        ExchangeTest.office365(main);
        ShadowView.setUseRealViewAnimations(true);
        quiet();
        // Dating the token save an hour back makes the app refresh the token on the next sync.
        SMApplication.keyStorage.setSecureValue("KEY_EWS_SAVE_EWS_TOKEN_TIME", "" + (System.currentTimeMillis() - 3600 * 1000L)); // an hour later
        java.util.concurrent.atomic.AtomicInteger refused = new java.util.concurrent.atomic.AtomicInteger();
        // incrementAndGet() > 0 is always true, so every sign-in request is refused and counted.
        StandInServer.unreachable = path -> path.startsWith("login.microsoftonline.com") && refused.incrementAndGet() > 0; // and the sign-in service cannot be reached
        try {
            // Each list pulls to refresh; the spinner must stop even though the token refresh
            // fails.
            for (int item : new int[] {R.id.inboxLayout, R.id.sentLayout}) {
                main.findViewById(item).performClick();
                Screen.settle();
                SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
                drag(swipe, 100, 10, 100, 400);
                Screen.waitFor(() -> !swipe.isRefreshing());
            }
            for (int n = -1; n != refused.get(); ) { // a refresh still under way fails too, and stores no token after the outage ends
                n = refused.get();
                Screen.settle();
            }
        } finally {
            StandInServer.unreachable = null;
        }
    }

    /**
     * Each pass passes if quiet() returns without a crash after the held download completes on a
     * recreated screen.
     */
    @Test
    public void downloadFinishingAfterTheScreenIsRecreatedDoesNotCrash() throws Exception {
        mail(SENT, "Rotated", 0);
        mail(INBOX, "Rotated", 0);
        FragmentActivity main = connected();
        for (int item : new int[] {R.id.sentLayout, R.id.inboxLayout}) {
            Activity preview = preview(open(main, item), R.id.mainLayout);
            synchronized (X) { // Exchange holds its answer: the download still runs when the screen is recreated (e.g. rotated)
                tap(preview, "agenda.txt");
                Screen.settle();
                preview.recreate();
            }
            // Releasing the lock lets the held download finish against the destroyed preview.
            quiet();
        }
    }

    // ---- helpers ----

    /** Runs the services the app started, as the system would, until the templates are in (reply and forward need them). */
    static FragmentActivity templates(FragmentActivity main) throws Exception {
        // Drains started services, including any a running service starts, each with flags 0 and
        // start id 1.
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s).create().startCommand(0, 1);
        // canSendEmail is set once the templates are in; the loop below then drops the activity
        // starts queued so far.
        Screen.waitFor(() -> SMApplication.canSendEmail);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    /** Waits until no sync runs and Exchange has had no request for a while. */
    static void quiet() throws Exception {
        // n starts at -1 so the loop settles at least once, and it ends only when a settle added
        // no request and no sync runs.
        for (int n = -1; n != X.requests().size() || SMApplication.isEmailSyncing; ) {
            n = X.requests().size();
            Screen.settle();
        }
    }

    static int finds() {
        int n = 0;
        // Requests are recorded as text ending in the operation name, so " FindItem" counts syncs.
        for (String r : X.requests()) if (r.endsWith(" FindItem")) n++;
        return n;
    }

    static int logs(String title) {
        // Counts rows in the app's Logs table with the given title; the cursor is closed after
        // reading.
        Cursor c = SMApplication.getDb().rawQuery("SELECT COUNT(*) FROM Logs WHERE Title = ?", new String[] {title});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** What a device's WebView shows of the page given to loadData: base64 is decoded; other data is a URL, cut at '#' and %-decoded. */
    static String shown(WebView web) throws Exception {
        org.robolectric.shadows.ShadowWebView.LoadData d = shadowOf(web).getLastLoadData();
        return "base64".equals(d.encoding) ? new String(Base64.decode(d.data, Base64.DEFAULT), "UTF-8") : Uri.decode(d.data.split("#", -1)[0]);
    }

    /** A secure mail to alice (in Sent: to bob) with two text files and an attached message, received seconds ago. */
    static Item mail(String folder, String subject, int secondsAgo) {
        boolean in = folder.equals(INBOX);
        Item it = X.addMail(ALICE, folder, in ? BOB : ALICE, Arrays.asList(in ? ALICE : BOB), subject, "<p>Body of " + subject + "</p>", UUID.randomUUID().toString());
        for (String f : new String[] {"agenda.txt", "minutes.txt"}) it.attachFile(f, "text/plain", ("Content of " + f).getBytes());
        Item earlier = new Item();
        earlier.subject = "Earlier request";
        it.attachItem("Original request", earlier);
        // received is set relative to now, so a larger secondsAgo sorts older.
        it.received.setTime(System.currentTimeMillis() - secondsAgo * 1000L);
        return it;
    }

    /** Links alice and connects her on-premise Exchange account from the Exchange screen. */
    static FragmentActivity connected() throws Exception {
        ShadowView.setUseRealViewAnimations(true); // the views animate as on a device (frames() draws them)
        // Linking uses the same password as the other tests, ALICE_PW in LinkTest.
        FragmentActivity main = (FragmentActivity) Screen.link(ALICE, "Alice-Pass-1");
        View form = ExchangeTest.premise(main);
        ExchangeTest.fill(form, "Alice-Exch-1", "mail.vendor.example", "VENDOR", "alice");
        form.findViewById(R.id.connectBtn).performClick();
        // Connected means the service reports isConnected and the main screen has switched to
        // Sent.
        Screen.waitFor(() -> SMApplication.handleService.isConnected && "Sent".equals(((TextView) main.findViewById(R.id.toolbarTitle)).getText().toString()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return main;
    }

    /** Opens Inbox or Sent from the drawer; returns its list once the sync has filled it. */
    static ListView open(FragmentActivity main, int drawerItem) throws Exception {
        main.findViewById(drawerItem).performClick();
        // 300 ms of looper time lets the drawer click start the list's screen before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView list = main.findViewById(R.id.listView);
        // Waits for the first rows and for the sync to end, so the rows are final.
        Screen.waitFor(() -> list.getCount() > 0 && !SMApplication.isEmailSyncing);
        Screen.settle();
        return list;
    }

    static List<String> subjects(ListView list) {
        List<String> res = new ArrayList<>();
        // Only rows that are on screen are children, so this gives the visible subjects in order.
        for (int i = 0; i < list.getChildCount(); i++) res.add(((TextView) list.getChildAt(i).findViewById(R.id.subjectTextView)).getText().toString());
        return res;
    }

    /** Taps a part of the first row (mainLayout: preview; replyLayout, forwardLayout) and goes to the screen it starts. */
    static Activity preview(ListView list, int part) throws Exception {
        list.getChildAt(0).findViewById(part).performClick();
        // The list's context is the activity that starts the next screen.
        return go((Activity) list.getContext());
    }

    static <A extends Activity> A tap(A screen, String attachment) {
        ViewGroup atts = screen.findViewById(R.id.attachmentLayout);
        for (int i = 0; i < atts.getChildCount(); i++)
            if (((TextView) atts.getChildAt(i).findViewById(R.id.fileText)).getText().toString().equals(attachment)) atts.getChildAt(i).performClick();
        return screen;
    }

    /** Taps a choice of the Open / Export dialog once it shows. */
    static FragmentActivity choose(FragmentActivity screen, int id) throws Exception {
        // The dialog fragment is added asynchronously, so it is awaited before its view is
        // touched.
        Screen.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("OpenAttachmentDialog") != null);
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("OpenAttachmentDialog")).getDialog().findViewById(id).performClick();
        Screen.settle();
        return screen;
    }

    /** The screen starts the next one: it pauses as on a device (keeping the PIN time), the next one comes up. */
    static Activity go(Activity from) throws Exception {
        Intent i = next(from);
        // Pauses the old screen as a device does when a new one starts, then brings up the new
        // one.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return Screen.follow(i);
    }

    static void click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        Screen.settle();
    }

    static Intent next(Activity screen) throws Exception {
        Intent[] next = new Intent[1];
        Screen.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The host's part: an installed app whose activity takes this action and type. */
    static android.content.pm.ActivityInfo app(String label, String action, String type, String... categories) throws Exception {
        // The package is derived from the label: "Viewer" gives com.example.viewer, which the
        // export test checks.
        ComponentName c = new ComponentName("com.example." + label.toLowerCase(), "com.example.Main");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        android.content.pm.ActivityInfo info = pm.addActivityIfNotPresent(c);
        info.nonLocalizedLabel = label;
        // The filter takes an action and a MIME type; optional categories are added, such as
        // CATEGORY_OPENABLE for Docs.
        IntentFilter f = new IntentFilter(action, type);
        for (String cat : categories) f.addCategory(cat);
        pm.addIntentFilterForActivity(c, f);
        return info;
    }

    /** A finger drag over the view, then a second of frames. */
    static void drag(View v, float x0, float y0, float x1, float y1) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten moves, 10 ms apart, each a tenth further. With x0 300 and x1 50, step 4 is at x 200,
        // and the up comes at 110 ms.
        for (int k = 1; k <= 10; k++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 10, y0 + (y1 - y0) * k / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
        View root = v.getRootView(); // the device draws frames: the view animations run
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // The frame time is written into the root's attach info so that view animations see each
        // frame advance.
        Field info = View.class.getDeclaredField("mAttachInfo"), time = info.getType().getDeclaredField("mDrawingTime");
        info.setAccessible(true);
        time.setAccessible(true);
        // About 63 frames of 16 ms, each idling the looper and then drawing the whole tree into
        // the bitmap.
        for (int ms = 0; ms < 1000; ms += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            time.setLong(info.get(root), SystemClock.uptimeMillis());
            root.draw(canvas);
        }
    }

    static String text(Activity a) {
        return Screen.text(a.getWindow().getDecorView());
    }

    static String read(Intent view) throws Exception {
        // Reads the file named by the URI's path directly, which works for the file: URIs in
        // attachmentsFolder.
        return new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8");
    }
}
