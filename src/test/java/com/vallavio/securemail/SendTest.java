package com.vallavio.securemail;

import android.app.*;
import android.database.Cursor;
import android.content.*;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.*;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.vallavio.securemail.Audit.SendAudit;
import com.vallavio.securemail.Nativelib.NccClientAndroid;
import com.vallavio.securemail.OBJs.*;
import com.vallavio.securemail.Services.Email.EmailService;
import com.vallavio.securemail.Services.Email.EmailWebView;
import com.vallavio.securemail.Services.Email.OBj.EmailRequestObj;
import com.vallavio.securemail.Ui.CreateEmail.EmailActivity;
import com.vallavio.securemail.Ui.Dialogs.SendEmailDialog;
import com.vallavio.securemail.stubs.server.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Browser shadow lets the mail service's web views load and report heights; the Pdf shadow
 * writes a real PDF file.
 */
@RunWith(AppRunner.class)
@Config(shadows = {PlatformStandIns.Browser.class, PlatformStandIns.Pdf.class})
public class SendTest {
    static final String ALICE = "alice@vendor.example", BOB = "bob@vendor.example";

    // Keyed by service class name; an entry stays after its service stops itself and is replaced
    // at the next start.
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    // Increased for each delivered command, so start ids are 1, 2, 3 and so on across the whole
    // test.
    int startId;

    /** The host's part: runs each service the app started, as the system would (one live instance a class). */
    void serve() throws Exception {
        Intent i;
        // Drains every service start recorded so far, including ones started while earlier
        // commands ran.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> sc = running.get(i.getComponent().getClassName());
            // A service that stopped itself is destroyed and a new instance created, as the system
            // would do, rather than giving a new command to a stopped object.
            if (sc == null || shadowOf(sc.get()).isStoppedBySelf()) {
                if (sc != null) sc.destroy();
                sc = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
                running.put(i.getComponent().getClassName(), sc);
            }
            sc.withIntent(i).startCommand(0, ++startId);
        }
    }

    /** Whether the system saw the mail service stop itself. */
    boolean sendingStopped() {
        // Throws if EmailService was never served, because `running` then has no entry for it.
        return shadowOf(running.get("com.vallavio.securemail.Services.Email.EmailService").get()).isStoppedBySelf();
    }

    /** Links alice, lets the template download run and connects her Exchange account on the Exchange screen. */
    FragmentActivity connected() throws Exception {
        // Registers the test document provider under "docs.test" so the attachment picked in
        // `compose` can be read.
        Robolectric.buildContentProvider(ComposeTest.Docs.class).create("docs.test");
        FragmentActivity main = (FragmentActivity) Screen.link(ALICE, "Alice-Pass-1");
        // Runs the services linking started; the template download checked next is done by one of
        // them.
        serve();
        Screen.waitFor(() -> SMApplication.templateFolderDoesExist);
        View form = ExchangeTest.premise(main);
        ExchangeTest.fill(form, "Alice-Exch-1", ExchangeTest.PREMISE_URL, "VENDOR", "alice");
        form.findViewById(R.id.connectBtn).performClick();
        // The Exchange connect is complete only once the app allows sending.
        Screen.waitFor(() -> SMApplication.canSendEmail);
        return main;
    }

    /** Writes a mail to bob on the compose screen MainActivity opens and sends it from the share settings (Done). */
    void compose(FragmentActivity main, String subject, String text, String file, byte[] data, boolean secure) throws Exception {
        main.findViewById(R.id.sendBtn).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The compose screen is built here by hand, so the main screen is paused by hand to match.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Activity a = Robolectric.buildActivity(EmailActivity.class, open).setup().get();
        ComposeTest.type(a.findViewById(R.id.recipientsToEmail), BOB + ",");
        ComposeTest.type(a.findViewById(R.id.subjectField), subject);
        ComposeTest.type(a.findViewById(R.id.msgField), text);
        if (file != null) {
            a.findViewById(R.id.attachmentButton).performClick();
            // The attach button starts a picker; it is answered with a content Uri from the test
            // provider holding `data`.
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(ComposeTest.Docs.put(file, data)));
            Screen.waitFor(() -> ((ViewGroup) a.findViewById(R.id.attachmentLayout)).getChildCount() == 1);
        }
        a.findViewById(R.id.sendBtn).performClick();
        Screen.settle();
        ListView options = a.findViewById(R.id.listView);
        // Only a secure mail clicks the first share option; other mails are sent with the list
        // left as it is.
        if (secure) options.performItemClick(options.getChildAt(0), 0, 0);
        a.findViewById(R.id.doneBtn).performClick();
        assertTrue(a.isFinishing());
        // The compose screen's result code goes back to the main screen with no data, as the
        // activity result would.
        shadowOf(main).receiveResult(open, shadowOf(a).getResultCode(), null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Screen.settle();
    }

    /** The page the mail service last gave its browser for the body picture or the PDF. */
    String page(String webView) throws Exception {
        // The field name picks the view ("secureBodyWebView" or "bodyWebView"); its Browser shadow
        // keeps the last HTML loaded into it.
        Field f = EmailService.class.getDeclaredField(webView);
        f.setAccessible(true);
        EmailWebView view = (EmailWebView) f.get(running.get(EmailService.class.getName()).get());
        return ((PlatformStandIns.Browser) Shadow.extract(view.webView)).html;
    }

    /** What the main screen shows once it has been laid out. */
    static String look(Activity main) throws Exception {
        // Advancing the clock by one second runs delayed posts, so lists filled later are shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Screen.settle();
        return Screen.text(main.findViewById(R.id.mainLayout));
    }

    static String logs() {
        // Only rows titled 'Compose' are read, one Description per line.
        Cursor c = SMApplication.getDb().rawQuery("SELECT Description FROM Logs WHERE Title = 'Compose'", null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getString(0)).append('\n');
        return sb.toString();
    }

    static byte[] random(int size) {
        byte[] b = new byte[size];
        // Seeded with the size, so a given size always gives the same bytes, and runs repeat
        // exactly.
        new Random(size).nextBytes(b);
        return b;
    }

    static ShareApi.Share share(String name) {
        // Matched by share name, which here is the mail's subject; null if no share has it.
        for (ShareApi.Share s : ShareApi.current().shares()) if (name.equals(s.name)) return s;
        return null;
    }

    static ExchangeState.Item mail(String mailbox, String folder, String shareId) {
        // Matched through the share id header the app writes on each mail; null when the mail
        // never arrived.
        for (ExchangeState.Item it : StandInServer.exchange().items(mailbox, folder)) if (shareId.equals(it.header("X-vallavio-shareid"))) return it;
        return null;
    }

    static String comment(byte[] zip) throws IOException {
        // Written to a temp file because getFileComment takes a file path.
        File f = File.createTempFile("upload", ".zip");
        Files.write(f.toPath(), zip);
        return NccClientAndroid.getFileComment(f.getPath());
    }

    @Test
    public void secureMailWithAttachmentIsSharedUploadedAndSent() throws Exception {
        // 1,500,000 bytes, which the upload splits into the two chunks checked below.
        byte[] report = random(1500000);
        FragmentActivity main = connected();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> seen = new ArrayList<>();
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (i.hasExtra("STATUS_PROGRESS")) seen.add(i.getStringExtra("STATUS_ACTION") + " " + i.getIntExtra("STATUS_PROGRESS", 0));
                // Each broadcast also records every notification shown at that moment, which is
                // how "shown Encrypting..." is seen.
                for (Notification n : shadowOf(nm).getAllNotifications()) seen.add("shown " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
                if (i.hasExtra("STATUS_END")) seen.add("end");
            }
        }, new IntentFilter("EmailStatus"));
        compose(main, "Quarterly numbers", "Hello Bob, the numbers are attached.", "report.bin", report, true);
        serve();
        Screen.waitFor(() -> seen.contains("end"));
        assertTrue(seen.toString(), seen.containsAll(Arrays.asList("shown Encrypting...", "Encrypting... 71", "Sending email 100")));
        // Once sending ends no notification is left and the outbox folder is empty.
        assertEquals(0, shadowOf(nm).size());
        assertEquals(0, SMApplication.emailFolder.list().length);
        // Both the secure body and the plain body page carry the message text.
        assertTrue(page("secureBodyWebView").contains("Hello Bob, the numbers are attached.") && page("bodyWebView").contains("Hello Bob, the numbers are attached."));

        ShareApi.Share share = share("Quarterly numbers");
        assertEquals(Collections.singletonList(BOB), share.recipients);
        Map<String, ShareApi.StoredFile> files = new TreeMap<>();
        for (ShareApi.StoredFile f : ShareApi.current().files(share.shareId)) files.put(f.path + "/" + f.name, f);
        // The TreeMap sorts the names, so the set can be compared as one fixed string.
        assertEquals("[.vallaVio/MessageBody.html.zip, .vallaVio/MessageBody.png.zip, .vallaVio/policy.ncc, /.nCryptedBox, /Message.pdf.zip, /report.bin.zip]", files.keySet().toString());
        // Every uploaded zip carries a comment that starts as an XML document.
        for (String name : files.keySet()) if (name.endsWith(".zip")) assertTrue(name, comment(files.get(name).data).startsWith("<?xml"));
        assertEquals(2, files.get("/report.bin.zip").chunks);

        // Links in the mail to bob point to this share viewer with the file name appended.
        String link = "https://www.vendor.example/nccsm/?share_id=" + share.shareId + "&action=view&filename=";
        ExchangeState.Item sent = mail(BOB, ExchangeState.INBOX, share.shareId);
        assertEquals("Alice Example from Vallavio Test Org send you a secure message", sent.subject);
        assertTrue(sent.body, sent.body.contains(link + "MessageBody.png") && sent.body.contains(link + "report.bin\">report.bin</a>"));
        assertEquals("report_bin.html", sent.attachments.get(0).name);
        assertTrue(new String(sent.attachments.get(0).content, "UTF-8").contains("<a href=\"" + link + "report.bin\">report.bin</a>"));
        ExchangeState.Item copy = mail(ALICE, ExchangeState.SENT, share.shareId);
        assertEquals("Quarterly numbers", copy.subject);
        assertTrue(copy.body.contains("Hello Bob, the numbers are attached."));
        // The Sent copy in alice's mailbox carries the original attachment bytes, not an upload.
        assertArrayEquals(report, copy.attachments.get(0).content);

        // The sent mail is recorded under its share id, and the Sent list shows its subject.
        assertTrue(SMApplication.getDb().rawQuery("SELECT 1 FROM SentBox WHERE ID = ?", new String[]{share.shareId}).moveToFirst());
        main.findViewById(R.id.sentLayout).performClick();
        assertTrue(look(main).contains("Quarterly numbers"));
    }

    @Test
    public void outboxQueuesWhilePausedRemovesAndSendsWhatIsLeftAtTheNextStart() throws Exception {
        FragmentActivity main = connected();
        main.findViewById(R.id.pausedEmailsLayout).performClick();
        Screen.settle();
        ((Switch) main.findViewById(R.id.onlineModeSwitch)).performClick();
        serve();
        compose(main, "First", "One.", null, null, false);
        assertEquals("Email is added in the queue", ShadowToast.getTextOfLatestToast());
        compose(main, "Second", "Two.", null, null, false);
        String queue = look(main);
        assertTrue(queue, queue.contains("2 emails in queue") && queue.contains("First") && queue.contains("Second"));
        ListView list = main.findViewById(R.id.listView);
        for (int k = 0; k < list.getChildCount(); k++)
            if (Screen.text(list.getChildAt(k)).contains("Second")) list.getChildAt(k).findViewById(R.id.removeBtn).performClick();
        serve();
        queue = look(main);
        assertTrue(queue, queue.contains("1 emails in queue") && !queue.contains("Second"));

        Switch online = main.findViewById(R.id.onlineModeSwitch);
        online.performClick();
        // Two clicks leave the switch as it was after the first toggle; the service runs and stops
        // without delivering First.
        online.performClick();
        serve();
        Screen.waitFor(this::sendingStopped);
        // A share for First already exists, yet no mail reached bob.
        assertNull(mail(BOB, ExchangeState.INBOX, share("First").shareId));
        assertTrue(look(main).contains("First"));
        assertEquals(1, SMApplication.emailFolder.list().length);

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // A new start from the launcher, with the main screen paused first.
        Screen.follow(main.getPackageManager().getLaunchIntentForPackage(main.getPackageName()));
        String id = share("First").shareId;
        // Services are started during this launch, so each check serves them again before looking
        // for the mail.
        Screen.waitFor(() -> {
            serve();
            return mail(BOB, ExchangeState.INBOX, id) != null;
        });
        Screen.waitFor(() -> SMApplication.emailFolder.list().length == 0);
        int shares = 0;
        for (ShareApi.Share s : ShareApi.current().shares()) if (s.name.equals("First")) shares++;
        // Exactly one share named First, so sending from the outbox reused the share made while
        // queued.
        assertEquals(1, shares);
    }

    @Test
    public void serverUnreachableMidUploadLeavesTheMailInTheOutboxUntilResumed() throws Exception {
        FragmentActivity main = connected();
        StandInServer.unreachable = path -> path.endsWith("/1-/");
        try {
            compose(main, "Draft figures", "Figures attached.", "figures.bin", random(1500000), false);
            serve();
            // A missing answer is logged with status code 0.
            Screen.waitFor(() -> logs().contains("Status code = 0 msg=Did not get an answer"));
            Screen.waitFor(this::sendingStopped); // not started again at once
            ((Switch) main.findViewById(R.id.onlineModeSwitch)).performClick();
            serve();
            Screen.waitFor(this::sendingStopped);
            // After a new try while the server still does not answer, the mail stays in the outbox
            // and an error toast is shown.
            assertTrue(look(main).contains("Draft figures"));
            assertEquals("Something went wrong. Look at the logs", ShadowToast.getTextOfLatestToast());
            assertNull(mail(BOB, ExchangeState.INBOX, share("Draft figures").shareId));
        } finally {
            StandInServer.unreachable = null;
        }
        ((Switch) main.findViewById(R.id.onlineModeSwitch)).performClick();
        serve();
        String id = share("Draft figures").shareId;
        Screen.waitFor(() -> mail(BOB, ExchangeState.INBOX, id) != null);
        int chunks = 0;
        for (ShareApi.StoredFile f : ShareApi.current().files(id)) if (f.name.equals("figures.bin.zip")) chunks = f.chunks;
        // The finished upload still has both chunks of the 1.5 MB file.
        assertEquals(2, chunks);
    }

    @Test
    public void cutShortOutboxFileIsSkippedAndTheRestIsSent() throws Exception {
        FragmentActivity main = connected();
        File cut = new File(SMApplication.emailFolder, "cut");
        cut.mkdirs();
        // An outbox entry whose JSON stops halfway; the queue below counts only the whole mail, so
        // this entry is not listed.
        Files.write(new File(cut, "item").toPath(), "{\"itemID\":\"cut\",\"subject\":\"Half a".getBytes("UTF-8"));
        main.findViewById(R.id.pausedEmailsLayout).performClick();
        Screen.settle();
        ((Switch) main.findViewById(R.id.onlineModeSwitch)).performClick();
        serve();
        compose(main, "Whole", "Still here.", null, null, false);
        String queue = look(main);
        assertTrue(queue, queue.contains("1 emails in queue") && queue.contains("Whole"));
        ((Switch) main.findViewById(R.id.onlineModeSwitch)).performClick();
        serve();
        // The good mail is shared and delivered despite the broken entry beside it.
        Screen.waitFor(() -> share("Whole") != null && mail(BOB, ExchangeState.INBOX, share("Whole").shareId) != null);
    }

    @Test
    public void secureMailWhoseExchangeTokenCannotBeRenewedStaysInTheOutbox() throws Exception {
        FragmentActivity main = (FragmentActivity) Screen.link(ALICE, "Alice-Pass-1");
        ExchangeTest.office365(main);
        serve();
        Screen.waitFor(() -> SMApplication.canSendEmail);
        StandInServer.unreachable = path -> path.endsWith("/oauth2/token");
        try {
            SMApplication.keyStorage.setSecureValue("KEY_EWS_SAVE_EWS_TOKEN_TIME", "0"); // saved long ago: due for renewal
            // The subject holds HTML special characters to check that the stored body escapes
            // them.
            compose(main, "Plan <draft> & notes", "See the plan.", null, null, true);
            serve();
            Screen.waitFor(this::sendingStopped);
        } finally {
            StandInServer.unreachable = null;
        }
        // The failure is logged, nothing reaches bob and the mail stays as one outbox entry.
        assertTrue(logs().contains("The Exchange token is not valid"));
        assertNull(mail(BOB, ExchangeState.INBOX, share("Plan <draft> & notes").shareId));
        File[] queued = SMApplication.emailFolder.listFiles();
        assertEquals(1, queued.length);
        String page = new String(Files.readAllBytes(new File(queued[0], "decrypted/MessageBody.html").toPath()), "UTF-8");
        // The queued entry keeps a decrypted body page in which <, > and & appear as entities.
        assertTrue(page, page.contains("Subject:</strong> Plan &lt;draft&gt; &amp; notes</p>"));
    }

    @Test
    public void encryptedAttachmentWithATemporaryCopyIsUploadedAsItIs() throws Exception {
        connected();
        byte[] sealed = random(3000);
        // An attachment marked as already encrypted, whose bytes are written to its temp copy by
        // hand.
        AttachFileObj af = new AttachFileObj();
        af.name = "sealed.bin";
        af.size = sealed.length;
        af.isFileEncrypted = true;
        af.saveItInTempFolder();
        Files.write(new File(SMApplication.emailTempAttachmentsFolder, af.localFileName).toPath(), sealed);
        Application app = RuntimeEnvironment.getApplication();
        // The mail service is started directly with every list extra it reads, empty where unused.
        app.startService(new Intent(app, EmailService.class).putExtra("PARAM_SUBJECT", "Sealed").putExtra("PARAM_MESSAGE", "Sealed file.")
                .putParcelableArrayListExtra("PARAM_ATTACHMENTS", new ArrayList<>(Collections.singletonList(af)))
                .putParcelableArrayListExtra("PARAM_CONTACTS_TO", new ArrayList<>(Collections.singletonList(new ContactObj("Bob", BOB))))
                .putParcelableArrayListExtra("PARAM_CONTACTS_CC", new ArrayList<ContactObj>())
                .putParcelableArrayListExtra("PARAM_CONTACTS_BCC", new ArrayList<ContactObj>())
                .putParcelableArrayListExtra("PARAM_OPTIONS", new ArrayList<SettingsObj>()));
        serve();
        Screen.waitFor(() -> share("Sealed") != null && mail(BOB, ExchangeState.INBOX, share("Sealed").shareId) != null);
        byte[] uploaded = null;
        for (ShareApi.StoredFile f : ShareApi.current().files(share("Sealed").shareId)) if (f.name.equals("sealed.bin")) uploaded = f.data;
        // Both the uploaded file and the Sent copy hold exactly the bytes written, so an encrypted
        // file is passed on unchanged.
        assertArrayEquals(sealed, uploaded);
        assertArrayEquals(sealed, mail(ALICE, ExchangeState.SENT, share("Sealed").shareId).attachments.get(0).content);
    }

    @Test
    public void sendDialogStillClosesAtTheEndAfterTheAppWasInTheBackground() throws Exception {
        // A bare FragmentActivity is enough to host the dialog.
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        SendEmailDialog dialog = new SendEmailDialog();
        dialog.show(c.get().getSupportFragmentManager());
        c.get().getSupportFragmentManager().executePendingTransactions();
        // The host goes to the background and back before the end of sending is announced.
        c.pause().stop().restart().start().resume();
        // The same "EmailStatus" broadcast with STATUS_END that the mail service sends.
        LocalBroadcastManager.getInstance(c.get()).sendBroadcast(new Intent("EmailStatus").putExtra("STATUS_END", ""));
        Screen.settle();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void queuedRequestKeepsSaveAttachmentsThroughAParcel() {
        EmailRequestObj request = new EmailRequestObj(true);
        request.saveAttachments = true;
        Parcel p = Parcel.obtain();
        request.writeToParcel(p, 0);
        // Rewinds the parcel so reading starts where writing began.
        p.setDataPosition(0);
        assertTrue(EmailRequestObj.CREATOR.createFromParcel(p).saveAttachments);
    }

    @Test
    public void auditRecordIsEncryptedForTheServerKeyAndUploaded() throws Exception {
        Screen.link(ALICE, "Alice-Pass-1");
        VendorState state = StandInServer.state();
        int before = state.auditUploads().size();
        // A random operation id, so the upload can be matched by its file name.
        String op = UUID.randomUUID().toString();
        new SendAudit(new JSONObject().put("Action", new JSONObject().put("Name", "FileOpen").put("OperationID", op))).send();
        // The count taken before the send, so only the new upload is read.
        Screen.waitFor(() -> state.auditUploads().size() > before);
        VendorState.AuditUpload a = state.auditUploads().get(before);
        assertEquals(op, a.filename);
        // The uploaded zip's comment names the server key's id inside an rk element.
        assertTrue(comment(a.data).contains("<rk>" + state.serverKey.id + "</rk>"));
    }
}
