/*
 * Drives the compose activity through its views under Robolectric. Each test first links an
 * account through Screen. Then either compose() builds EmailActivity with a plain or share intent,
 * or connected() also runs the queued services, connects Exchange and taps the main screen's send
 * button. The static field main carries the main activity from those helpers to open() and to
 * later resume steps, so one of them must run first. Results are read from toasts, from the intent
 * extras of the service the compose screen starts, and from files and preferences the app writes.
 * Tests that set StandInServer.unreachable reset it in a finally block so later tests see a
 * reachable server.
 */
package com.vallavio.securemail;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.vallavio.securemail.EmailAddress.ContactsCompletionView;
import com.vallavio.securemail.Nativelib.NccClientAndroid;
import com.vallavio.securemail.OBJs.AttachFileObj;
import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.OBJs.SettingsObj;
import com.vallavio.securemail.Services.Email.EmailService;
import com.vallavio.securemail.Ui.CreateEmail.EmailActivity;
import com.vallavio.securemail.Ui.CreateEmail.EmailCreateFragment;
import com.vallavio.securemail.Ui.Export.InternalViewerActivity;
import com.vallavio.securemail.Ui.PausedEmailsFragment;
import com.vallavio.securemail.stubs.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The compose screen, opened as MainActivity opens it, against the server stand-ins. */
@RunWith(AppRunner.class)
public class ComposeTest {
    /**
     * Set by compose() and connected(). open() pauses it, and the share-settings test resumes it
     * after returning a result.
     */
    static FragmentActivity main;

    /** The host's part: a documents app that hands its files over as content Uris (picker and share sheet). */
    public static class Docs extends ContentProvider {
        /**
         * File sizes keyed by Uri last path segment, filled by put() and reported through the SIZE
         * column of query().
         */
        static final java.util.Map<String, Integer> SIZES = new java.util.HashMap<>();
        static Uri put(String name, byte[] data) {
            SIZES.put(name, data.length);
            Uri uri = Uri.parse("content://docs.test/" + name);
            // The supplier builds a new stream on every open, so the document can be read more
            // than once.
            shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(data));
            // Registers the provider under the docs.test authority so that queries on the Uri
            // reach query() below.
            Robolectric.buildContentProvider(Docs.class).create("docs.test");
            return uri;
        }
        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and sort are ignored; the result is always one row. A name never
         * passed to put() gets a null size.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{u.getLastPathSegment(), SIZES.get(u.getLastPathSegment())});
            return c;
        }
        /**
         * Beyond name and size lookups, nothing else is supported: no type, and writes change
         * nothing.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Links alice; opens compose with the intent MainActivity builds (forwarding a shared Uri). */
    static Activity compose(Uri shared) throws Exception {
        // Screen.link returns the main activity for this account.
        main = (FragmentActivity) Screen.link("alice@vendor.example", "Alice-Pass-1");
        Intent i = new Intent(main, EmailActivity.class);
        // With a Uri the intent becomes ACTION_SEND carrying EXTRA_STREAM, as a share sheet sends
        // it; without one it is the bare compose intent.
        return open(shared == null ? i : i.setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared));
    }

    /**
     * Connects to on-premise Exchange.
     */
    static Activity connected(boolean pauseSending) throws Exception {
        return connected(pauseSending, false);
    }

    /** Links alice, runs the template download, connects Exchange (on-premise or Office 365), taps MainActivity's send button. */
    static Activity connected(boolean pauseSending, boolean office365) throws Exception {
        main = (FragmentActivity) Screen.link("alice@vendor.example", "Alice-Pass-1");
        // Office 365 sign-in happens here, so the on-premise form below is skipped for it.
        if (office365) ExchangeTest.office365(main);
        // Robolectric only records started services. Each recorded intent is instantiated by class
        // name, created and started with flags 0 and start id 1. The loop repeats until no intent
        // is left, which also covers services started by other services.
        for (Intent s; (s = shadowOf(app()).getNextStartedService()) != null; ) // as the system would
            Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(Service.class), s).create().startCommand(0, 1);
        // The compose and send flow needs the downloaded templates, so waits until the app flags
        // the folder.
        Screen.waitFor(() -> SMApplication.templateFolderDoesExist);
        if (!office365) {
            View form = ExchangeTest.premise(main);
            ExchangeTest.fill(form, "Alice-Exch-1", "mail.vendor.example", "VENDOR", "alice");
            form.findViewById(R.id.connectBtn).performClick();
        }
        // Both paths end only once the app allows sending.
        Screen.waitFor(() -> SMApplication.canSendEmail);
        if (pauseSending) { // the Outbox's online switch
            main.findViewById(R.id.pausedEmailsLayout).performClick();
            Screen.settle();
            main.findViewById(R.id.onlineModeSwitch).performClick();
        }
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Clears the services started so far, so a later getNextStartedService sees only what the
        // compose screen starts.
        shadowOf(app()).clearStartedServices();
        main.findViewById(R.id.sendBtn).performClick();
        // The loop above drained older activity starts, so the next started activity is the
        // compose intent from the send button.
        return open(shadowOf(main).getNextStartedActivity());
    }

    static Activity open(Intent i) throws Exception {
        // Pauses main first, as the system does when another activity comes on top; setup() then
        // creates, starts and resumes the new one.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Activity a = Robolectric.buildActivity(EmailActivity.class, i).setup().get();
        // The host's part: the window manager shows the window and gives it focus (drop-downs need both).
        a.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        ((ShadowViewRootImpl) Shadow.extract(a.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        frames();
        return a;
    }

    /** The device draws frames for a while: layout passes run. */
    static void frames() throws Exception {
        // Moves the main looper's clock on by 500 ms, running posted and delayed tasks, then lets
        // Screen settle what remains.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Screen.settle();
    }

    /** Types text as a soft keyboard commits it (its Enter key commits a new line). */
    static void type(EditText f, String s) {
        f.requestFocus();
        // Inserts at the cursor, not replacing the field, so text watchers see a comma or newline
        // in s just as if typed.
        f.getText().insert(f.getSelectionEnd(), s);
    }

    static void click(Activity a, int id) throws Exception {
        // A click is followed by frames so dialogs and fragments it opens are laid out before the
        // next lookup.
        a.findViewById(id).performClick();
        frames();
    }

    static void mail(Activity a, String to, String subject, String body) {
        type(a.findViewById(R.id.recipientsToEmail), to);
        type(a.findViewById(R.id.subjectField), subject);
        type(a.findViewById(R.id.msgField), body);
    }

    /**
     * Space-joined addresses of the field's tokens in order, or an empty string when it has none.
     */
    static String emails(View field) {
        StringBuilder sb = new StringBuilder();
        for (Object o : ((ContactsCompletionView) field).getObjects()) sb.append(' ').append(((ContactObj) o).email);
        return sb.toString().trim();
    }

    /** Opens the contacts dialog of the To field and types the name to look up; returns the dialog's view. */
    static View contacts(Activity a, String name) throws Exception {
        click(a, R.id.searchToBtn);
        // The tag is spelled as the app registers it.
        View d = ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("ContacsDialog").getView();
        type(d.findViewById(R.id.searchText), name);
        return d;
    }

    static View find(View v, String text) {
        // Depth-first search that returns the first shown TextView whose trimmed text equals text
        // exactly, or null.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText().toString().trim()) && v.isShown()) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the row of the list that shows text (scrolled to it), then scrolls it to the top. */
    static void row(View list, String text) throws Exception {
        // Rows are only made for visible items, so an absent row is brought into view by selecting
        // the last position. This assumes the target sits near the end of the list.
        if (find(list, text) == null) ((AdapterView<?>) list).setSelection(((AdapterView<?>) list).getCount() - 1);
        frames();
        View v = find(list, text);
        while (!(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        AdapterView<?> l = (AdapterView<?>) v.getParent();
        int p = l.getPositionForView(v);
        l.performItemClick(v, p, 0);
        // Scrolls the tapped row to the top so views under it, such as an inserted edit field,
        // stay on screen.
        l.setSelection(p);
        frames();
    }

    static CheckBox box(Activity a, String option) {
        // The option's label and its checkbox share a parent, the row layout.
        return ((View) find(a.findViewById(R.id.listView), option).getParent()).findViewById(R.id.checkBox);
    }

    @Test
    public void typedAndRecentAddressesBecomeTokensInToCcAndBcc() throws Exception {
        // Seeds the recent contacts list that BCC autocompletion draws on, so "car" can match
        // Carol.
        app().getSharedPreferences("PREF_EWS", 0).edit().putString("contacts", "[{\"name\":\"Carol\",\"email\":\"carol@x.example\"}]").commit();
        Activity a = connected(false);
        View to = a.findViewById(R.id.recipientsToEmail), cc = a.findViewById(R.id.recipientsCCEmail);
        ContactsCompletionView bcc = a.findViewById(R.id.recipientsBccEmail);
        type((EditText) to, "d@x.example,not an address,");
        assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());
        click(a, R.id.extraEmailFieldsBtn);
        // A newline closes the token in the CC field as a comma does.
        type((EditText) cc, "e@x.example\n");
        type(bcc, "car");
        Screen.waitFor(bcc::isPopupShowing);
        // Picks the first suggestion, Carol, into BCC.
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        type((EditText) to, "f@x.example");
        click(a, R.id.sendBtn);
        assertEquals("d@x.example f@x.example|e@x.example|carol@x.example", emails(to) + "|" + emails(cc) + "|" + emails(bcc));
    }

    @Test
    public void contactsDialogFindsDirectoryMatchesAndAddsThePick() throws Exception {
        Activity a = connected(false);
        // Searching the directory fills the dialog list; the pick then goes into the To field.
        View d = contacts(a, "bob");
        d.findViewById(R.id.searchButton).performClick();
        Screen.waitFor(() -> find(d, "bob@vendor.example") != null);
        row(d.findViewById(R.id.listView), "Bob Example");
        assertEquals("1 selected", ((TextView) d.findViewById(R.id.selectedText)).getText().toString());
        d.findViewById(R.id.addBtn).performClick();
        assertEquals("bob@vendor.example", emails(a.findViewById(R.id.recipientsToEmail)));
    }

    @Test
    public void contactsDialogKeepsItsResultsWhenAnotherSearchFails() throws Exception {
        Activity a = connected(false);
        View d = contacts(a, "bob");
        d.findViewById(R.id.searchButton).performClick();
        Screen.waitFor(() -> find(d, "bob@vendor.example") != null);
        // Requests whose path starts with the Exchange host fail, so the second search runs into a
        // network error.
        StandInServer.unreachable = path -> path.startsWith("mail.vendor.example"); // Exchange drops out
        try {
            d.findViewById(R.id.searchButton).performClick();
            // The button's return to visible is the sign that the failed search has ended.
            Screen.waitFor(() -> d.findViewById(R.id.searchButton).getVisibility() == View.VISIBLE);
        } finally {
            StandInServer.unreachable = null;
        }
        // Bob's row from the first search is still there and still selectable.
        row(d.findViewById(R.id.listView), "Bob Example");
        assertEquals("1 selected", ((TextView) d.findViewById(R.id.selectedText)).getText().toString());
    }

    @Test
    public void contactsDialogCanSearchAgainAfterTheTokenRenewalFails() throws Exception {
        Activity a = connected(false, true);
        View d = contacts(a, "bob");
        SMApplication.keyStorage.setSecureValue("KEY_EWS_SAVE_EWS_TOKEN_TIME", "0"); // the access token is due for renewal
        // The renewal request to the sign-in host fails, so the search cannot get a fresh token.
        StandInServer.unreachable = path -> path.startsWith("login.microsoftonline.com");
        try {
            d.findViewById(R.id.searchButton).performClick();
            Screen.waitFor(() -> "Problem with the server".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            StandInServer.unreachable = null;
        }
        // The button comes back after the failure; the second search, with the server reachable
        // again, renews the token and finds Bob.
        assertEquals(View.VISIBLE, d.findViewById(R.id.searchButton).getVisibility());
        d.findViewById(R.id.searchButton).performClick();
        Screen.waitFor(() -> find(d, "bob@vendor.example") != null);
    }

    @Test
    public void bodyStylesComeOutInTheMessageXhtml() throws Exception {
        Activity a = connected(false);
        mail(a, "bob@vendor.example,", "Plans", "plain bold italic under red");
        EditText body = a.findViewById(R.id.msgField);
        // Ranges into "plain bold italic under red": 6 to 10 is "bold", 11 to 17 "italic", 18 to
        // 23 "under", 24 to 27 "red". Each range is selected, then its style button is tapped.
        int[][] parts = {{6, 10, R.id.boldButton}, {11, 17, R.id.italicButton}, {18, 23, R.id.underlineButton}, {24, 27, R.id.fgTextButton}};
        for (int[] p : parts) {
            body.setSelection(p[0], p[1]);
            a.findViewById(p[2]).performClick();
        }
        // The colour button opened this dialog.
        AlertDialog mixer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) ((ViewGroup) find(mixer.getWindow().getDecorView(), "R").getParent()).getChildAt(1)).setProgress(255);
        mixer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(a, R.id.sendBtn);
        // Done on the settings screen starts the send service, and its PARAM_MESSAGE extra holds
        // the body as XHTML.
        click(a, R.id.doneBtn);
        assertEquals("<p dir=\"ltr\">plain <b>bold</b> <i>italic</i> <u>under</u> <span style=\"color:#FF0000;\">red</span></p>",
                shadowOf(app()).getNextStartedService().getStringExtra("PARAM_MESSAGE").trim());
    }

    @Test
    public void pickedDocumentIsCopiedListedOpenedAndRemoved() throws Exception {
        Uri doc = Docs.put("notes.txt", "meeting notes".getBytes("UTF-8"));
        Activity a = compose(null);
        click(a, R.id.attachmentButton);
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The attach button opens the system document picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(doc)); // as the picker answers
        ViewGroup list = a.findViewById(R.id.attachmentLayout);
        // The list only shows the attachment once the document is copied, so waits for the token.
        Screen.waitFor(() -> list.getChildCount() == 1);
        View token = list.getChildAt(0);
        assertEquals("notes.txt", ((TextView) token.findViewById(R.id.fileText)).getText().toString());
        assertEquals(R.drawable.ic_file_text, shadowOf(((ImageView) token.findViewById(R.id.fileImage)).getDrawable()).getCreatedFromResId());
        // The app works on its own copy in the temp attachments folder, named by localFileName.
        File copy = new File(SMApplication.emailTempAttachmentsFolder, ((AttachFileObj) token.getTag()).localFileName);
        assertEquals("meeting notes", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        // Granted before the tap so that the viewer opens.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        token.performClick();
        Screen.settle();
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(InternalViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives a file Uri of the local copy, not the provider's content Uri.
        assertEquals(Uri.fromFile(copy), viewer.getParcelableExtra(Intent.EXTRA_STREAM));
        token.findViewById(R.id.removeBtn).performClick();
        assertEquals(0, list.getChildCount());
        // Removing the last attachment also hides the action layout.
        assertEquals(View.GONE, a.findViewById(R.id.actionLayout).getVisibility());
    }

    @Test
    public void sharedEncryptedFileArrivesMarkedAfterStoragePermission() throws Exception {
        File plain = File.createTempFile("plan", ".txt"), zip = File.createTempFile("plan", ".zip");
        Files.write(plain.toPath(), "the plan".getBytes("UTF-8"));
        // Produces a file the app should see as encrypted, using NccClientAndroid with a policy
        // and password.
        assertTrue(NccClientAndroid.encryptFile(plain.getPath(), zip.getPath(), "<policy/>", "pw", true, false));
        Activity a = compose(Docs.put("plan.zip", Files.readAllBytes(zip.toPath())));
        ShadowActivity.PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, ask.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // as the system answers
        // 0 is PERMISSION_GRANTED; the attachment is only taken in after this result.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{0});
        Screen.waitFor(() -> find(a.getWindow().getDecorView(), "plan.zip") != null);
        ViewGroup list = a.findViewById(R.id.attachmentLayout);
        // The app detects the encrypted file and marks its attachment so.
        assertTrue(((AttachFileObj) list.getChildAt(0).getTag()).isFileEncrypted);
    }

    @Test
    public void shareSettingsPresetsAndDoneHandTheMailToEmailService() throws Exception {
        Activity a = connected(false);
        mail(a, "bob@vendor.example", "Plans", "see you");
        click(a, R.id.sendBtn);
        // Can View starts checked and disabled, so it cannot be unticked.
        assertTrue(box(a, "Can View").isChecked() && !box(a, "Can View").isEnabled()); // ShareSettings: can-read, fixed
        assertTrue(box(a, "Can Download").isChecked() && !box(a, "Can Edit").isChecked());
        row(a.findViewById(R.id.listView), "Require Login");
        // Saves the current options as a preset named Strict.
        click(a, R.id.promptSaveLayout);
        type(a.findViewById(R.id.nameField), "Strict");
        click(a, R.id.saveBtn);
        Spinner presets = a.findViewById(R.id.spinner);
        // Position 1 is the saved preset; selecting it brings Require Login back.
        presets.setSelection(1);
        frames();
        assertTrue(box(a, "Require Login").isChecked());
        row(a.findViewById(R.id.listView), "Delete Strict");
        // Deleting the preset removes its file and its spinner entry, leaving the single built-in
        // entry.
        assertEquals(0, SMApplication.emailSettingsFolder.list().length);
        assertEquals(1, presets.getCount());
        click(a, R.id.doneBtn);
        Intent send = shadowOf(app()).getNextStartedService();
        assertEquals(EmailService.class.getName(), send.getComponent().getClassName());
        ArrayList<ContactObj> to = send.getParcelableArrayListExtra("PARAM_CONTACTS_TO");
        // Checks, in one string, the recipient, subject, 0 attachments, 15 options and the
        // save-attachments flag.
        assertEquals("bob@vendor.example Plans 0 15 true", to.get(0).email + " " + send.getStringExtra("PARAM_SUBJECT") + " "
                + send.getParcelableArrayListExtra("PARAM_ATTACHMENTS").size() + " " + send.getParcelableArrayListExtra("PARAM_OPTIONS").size()
                + " " + send.getBooleanExtra("PARAM_SAVE_ATTACHMENTS", false));
        assertTrue(send.getStringExtra("PARAM_MESSAGE").contains("see you"));
        // The recipient is kept in the recent contacts preference used for autocompletion.
        assertTrue(app().getSharedPreferences("PREF_EWS", 0).getString("contacts", "").contains("bob@vendor.example"));
        assertTrue(a.isFinishing() && shadowOf(a).getResultCode() == Activity.RESULT_OK);
        // Hands RESULT_OK back to main and resumes it, after which main shows the Outbox fragment.
        shadowOf(main).receiveResult(new Intent(main, EmailActivity.class), Activity.RESULT_OK, null); // as the system returns
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        frames();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof PausedEmailsFragment);
    }

    @Test
    public void storedExpiryUnderADaySelectsFirstAccessAlone() throws Exception {
        Activity a = connected(false);
        // An expiry of 3600 seconds, one hour, is below a day's 86400 seconds.
        SMApplication.getDb().execSQL("UPDATE ShareSettings SET Value=? WHERE Field=?", new Object[]{"{\"value\":3600,\"can-override\":true}", "expiration"});
        mail(a, "bob@vendor.example", "Plans", "see you");
        click(a, R.id.sendBtn);
        row(a.findViewById(R.id.listView), "Expire Link After");
        click(a, R.id.doneBtn);
        StringBuilder periods = new StringBuilder();
        // Collects the selected options that depend on the expiration field.
        for (SettingsObj o : shadowOf(app()).getNextStartedService().<SettingsObj>getParcelableArrayListExtra("PARAM_OPTIONS"))
            if (o.selected && "expiration".equals(o.dependsField)) periods.append(o.field).append(' ');
        assertEquals("first", periods.toString().trim());
    }

    @Test
    public void doneAsksForTheAccessCodeAndQueuesWhileSendingIsPaused() throws Exception {
        // Sending is paused through the Outbox switch, so done queues the mail instead of sending
        // it.
        Activity a = connected(true);
        mail(a, "bob@vendor.example,", "Queued plans", "later");
        click(a, R.id.sendBtn);
        row(a.findViewById(R.id.listView), "Require Access Code");
        click(a, R.id.doneBtn);
        assertEquals("Please enter the access code", ShadowToast.getTextOfLatestToast());
        // The edit field shows up inside the Require Access Code row once that option is on.
        type(a.findViewById(R.id.listView).findViewById(R.id.editText), "4321");
        click(a, R.id.doneBtn);
        assertEquals("Email is added in the queue", ShadowToast.getTextOfLatestToast());
        // While sending is paused, no service is started.
        assertNull(shadowOf(app()).getNextStartedService());
        // The queued mail is a file named item in the first folder under emailFolder; it holds the
        // subject and the access code.
        String item = new String(Files.readAllBytes(new File(SMApplication.emailFolder.listFiles()[0], "item").toPath()), "UTF-8");
        assertTrue(item, item.contains("Queued plans") && item.contains("4321"));
    }

    @Test
    public void sendWithoutExchangeSaysWhyAndStays() throws Exception {
        // No Exchange connection is made here, so the app cannot send yet.
        Activity a = compose(null);
        mail(a, "d@x.example,", "Plans", "");
        a.findViewById(R.id.sendBtn).performClick();
        assertEquals("Please wait while we are trying to connect to Exchange server", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // The compose fragment stays in place, so the typed mail is not lost.
        assertTrue(((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof EmailCreateFragment);
    }
}
