/*
 * Queues outgoing mail requests and processes one at a time: each gets a server share ID, an HTML
 * body and a one-page PDF, local attachment copies, encrypted archives that are uploaded, and
 * finally two Exchange messages. Requests arrive as intent extras, are persisted through
 * EmailRequestObj, and are reloaded by loadEmails at creation, so stopped work resumes from saved
 * state. Steps chain through callbacks and worker threads from start to resetEmailFields, which
 * dequeues the request and starts the next. Fields set from workingEmailRequestObj in start are
 * shared by every step, and message is rewritten along the way. checkPause between steps honours
 * pause intents.
 */
package com.vallavio.securemail.Services.Email;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.vallavio.securemail.EWS.HandleService;
import com.vallavio.securemail.Enums.LogsEnum;
import com.vallavio.securemail.Nativelib.NccClientAndroid;
import com.vallavio.securemail.OBJs.AttachFileObj;
import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.OBJs.SettingsObj;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Services.Email.OBj.EmailFileObj;
import com.vallavio.securemail.Services.Email.OBj.EmailRequestObj;
import com.vallavio.securemail.Services.Email.Server.Callbacks.ShareCallback;
import com.vallavio.securemail.Services.Email.Server.Callbacks.UploadCallback;
import com.vallavio.securemail.Services.Email.Server.Callbacks.UploadDataCallback;
import com.vallavio.securemail.Services.Email.Server.EmailServer;
import com.vallavio.securemail.Services.Templates.AttachmentTemplate;
import com.vallavio.securemail.Services.Templates.GenericTemplate;
import com.vallavio.securemail.Services.Templates.NoAttachmentsTemplate;
import com.vallavio.securemail.Services.Templates.SecureTemplate;
import com.vallavio.securemail.Storage.FolderPolicy;
import com.vallavio.securemail.Storage.NccKey;
import com.vallavio.securemail.Ui.CreateEmail.EmailCreateFragment;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

/**
 * A started-only service: onBind returns null, so callers control it purely through startService
 * intents whose extras pick the action.
 */
public class EmailService extends Service {
    public static final int VERSION = 1;

    /**
     * These extra keys are checked in onStartCommand. For the pause keys and GET_EMAILS_LIST only
     * their presence matters. REMOVE_ITEM_ID carries the item ID to drop as its value.
     * PAUSE_SERVICE_NOTIFICATION is also put on the notification's pause PendingIntent.
     */
    public static final String PAUSE_SERVICE = "PAUSE_SERVICE";
    public static final String PAUSE_SERVICE_NOTIFICATION = "PAUSE_SERVICE_NOTIFICATION";
    public static final String REMOVE_ITEM_ID = "REMOVE_ITEM_ID";
    public static final String GET_EMAILS_LIST = "GET_EMAILS_LIST";

    private String TAG = "EmailService";

    /**
     * Set by a pause intent and cleared when a new request arrives. It is only read inside
     * checkPause, so a pause takes effect at the next step boundary or upload callback, not in the
     * middle of a copy or network call.
     */
    private boolean  shouldPauseService;
    /**
     * True from start until resetEmailFields. It keeps start from beginning a second request while
     * one is in flight, and it tells a pause intent whether the service can be stopped at once.
     */
    private boolean isRunning;
    private boolean saveAttachments;
    private boolean isSecureMail;

    /**
     * start points these at the working request's own lists; sendEmail reads them to address both
     * Exchange messages.
     */
    private ArrayList<ContactObj> recipientsToList = new ArrayList<>();
    private ArrayList<ContactObj> recipientsCCList = new ArrayList<>();
    private ArrayList<ContactObj> recipientsBccList = new ArrayList<>();
    /**
     * The queue of pending requests. start always takes index 0, and resetEmailFields removes that
     * entry once it finishes, whether it succeeded or failed.
     */
    private ArrayList<EmailRequestObj> emailsList;
    /**
     * Replaced in start by the request's attachment list. handleAttachments, encryptFiles,
     * sendEmail and both template builders read it, and an empty list selects
     * NoAttachmentsTemplate.
     */
    private ArrayList<AttachFileObj> attachmentUriList;

    private String subject;
    /**
     * Rewritten between steps. It starts as the original text; for secure mail it becomes a linked
     * image; createPDFMessage and sendEmail then restore or swap it. Any step must read it at the
     * point where that step runs.
     */
    private String message;
    private String name;
    private Gson gson = new Gson();

    /**
     * A fixed render width of 553 px, set in onCreate; the dp widths and the PDF page size are all
     * derived from it.
     */
    private int htmlWidthPx;
    private int attachmentPageHeight;
    /**
     * A notification ID chosen afresh in start, from 1 to 1000. Every notify and cancel for one
     * request uses it, so each update replaces the previous notification.
     */
    private int globalNotifyID = 0;
    /**
     * Used by getBody, the first secure render pass and the body templates, whereas the saved HTML
     * pages use the px width.
     */
    private int htmlWidthDp;
    private int screenWidth;
    /**
     * The copy buffer for attachments, 1024 * 1024 = 1,048,576 bytes.
     */
    private int bufferSize = 1024 * 1024;
    private int attachmentWidthDp;
    /**
     * Counts the finished stages of the current request; updateProgress turns currentStep out of
     * totalSteps into a percentage. A request that already has a share ID skips getShareID, so it
     * ends one step short, at 6 of 7, or 85%.
     */
    private int currentStep = 0;
    private int totalSteps = 7;
    private NotificationManager mNotificationManager;

    /**
     * Renders the PDF page. It is built (density + 1) * 553 px wide, for example 4 * 553 = 2212 px
     * at density 3.0, and as tall as the screen.
     */
    private EmailWebView bodyWebView;
    /**
     * Renders the first pass of the secure body at the plain 553 px width; it is the only webview
     * with saveImage set.
     */
    private EmailWebView secureBodyWebView;

    /**
     * The request being processed, and null until start runs. Webview and server callbacks read
     * it, so it must not be replaced while isRunning is true.
     */
    private EmailRequestObj workingEmailRequestObj;

    private EmailServer emailServer;
    private HandleService handleService;
    private SharedPreferences mSharedPreferences;

    private boolean webViewIsBeingCleared;

    @Override
    public void onCreate() {
        super.onCreate();

        isRunning = false;
        shouldPauseService = false;

        attachmentUriList = new ArrayList<>();
        emailsList = new ArrayList<>();
        // The Exchange connection is shared with the rest of the app through SMApplication; token
        // checks and message sends both go through it.
        handleService = SMApplication.handleService;
        emailServer = new EmailServer(EmailService.this);

        checkNotificationManager();

        // Fills the queue from requests stored in emailFolder before any intent is handled, so a
        // plain start intent can resume them.
        loadEmails();

        workingEmailRequestObj = null;
        htmlWidthPx = 553;
        attachmentPageHeight = 300;

        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Converts px to dp by dividing by densityDpi / 160. At 480 dpi that is 553 / 3.0 = 184 dp
        // after truncation, and attachmentWidthDp comes out as 300 / 3.0 = 100.
        htmlWidthDp = (int) (htmlWidthPx / (metrics.densityDpi / 160f));
        attachmentWidthDp = (int) (attachmentPageHeight / (metrics.densityDpi / 160f));
        screenWidth = metrics.widthPixels;

        // The sender name is read from private preferences and is empty when unset; both template
        // builders pass it to the body templates.
        mSharedPreferences = getSharedPreferences("PREF_LOCATION", Context.MODE_PRIVATE);
        name =  mSharedPreferences.getString("KEY_PREF_NAME", "");

        bodyWebView = new EmailWebView(this, (int)((metrics.density + 1.0) * htmlWidthPx), metrics.heightPixels);
        secureBodyWebView = new EmailWebView(this, htmlWidthPx, metrics.heightPixels);
        secureBodyWebView.saveImage = true;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A new request whose fields all come from extras; a missing list extra leaves the
        // matching list null. Queueing it clears any earlier pause, so the fresh request is not
        // stopped at its first checkPause. When none of the other action extras is present,
        // control then reaches the final else branch and processing starts.
        if (intent.hasExtra("PARAM_ATTACHMENTS")) {
            shouldPauseService = false;
            EmailRequestObj erObj = new EmailRequestObj(true);

            erObj.attachmentUriList = intent.getParcelableArrayListExtra("PARAM_ATTACHMENTS");
            erObj.recipientsToList = intent.getParcelableArrayListExtra("PARAM_CONTACTS_TO");
            erObj.recipientsCCList = intent.getParcelableArrayListExtra("PARAM_CONTACTS_CC");
            erObj.recipientsBccList = intent.getParcelableArrayListExtra("PARAM_CONTACTS_BCC");
            erObj.optionsList = intent.getParcelableArrayListExtra("PARAM_OPTIONS");
            erObj.saveAttachments = intent.getBooleanExtra("PARAM_SAVE_ATTACHMENTS", false);
            erObj.subject = intent.getStringExtra("PARAM_SUBJECT");
            erObj.originalMessage = intent.getStringExtra("PARAM_MESSAGE");

            // An entry whose itemID compares equal with == keeps a second copy from being queued.
            boolean accept = true;
            for (EmailRequestObj emailRequestObj:emailsList) {
                if (emailRequestObj.itemID == erObj.itemID) {
                    accept = false;
                    break;
                }
            }

            if (accept)
                emailsList.add(erObj);
        }

        // Removing a request that is not in progress deletes its stored state and broadcasts a
        // reload. Asking to remove the working request does nothing and falls through to the final
        // return.
        if (intent.hasExtra(REMOVE_ITEM_ID)) {
            String itemID = intent.getStringExtra(REMOVE_ITEM_ID);

            if (workingEmailRequestObj == null || workingEmailRequestObj != null && !workingEmailRequestObj.itemID.equals(itemID)) {
                EmailRequestObj removeItem = null;
                for (int i = 0; i < emailsList.size(); i++) {
                    EmailRequestObj er = emailsList.get(i);
                    if (er.itemID.equals(itemID)) {
                        removeItem = er;
                        break;
                    }
                }

                if (removeItem != null) {
                    removeItem.delete();
                    emailsList.remove(removeItem);
                } else {

                    // When the request is not in memory, its folder is found by name among
                    // emailFolder's entries. Its item JSON is then parsed, and delete is called on
                    // the parsed object.
                    String[] emails = SMApplication.emailFolder.list();

                    for (int i = 0; i < emails.length; i++) {
                        String item = emails[i];
                        if (item.equals(itemID)) {
                            File emailItem = new File(SMApplication.emailFolder, item);
                            File file = new File(emailItem, "item");

                            try {
                                FileInputStream fis = new FileInputStream(file);
                                StringBuffer fileContent = new StringBuffer("");
                                byte[] buffer = new byte[1024];
                                int n;

                                while ((n = fis.read(buffer)) != -1) {
                                    fileContent.append(new String(buffer, 0, n));
                                }
                                fis.close();

                                // Read errors are only printed, so a folder whose item cannot be
                                // read is left in place.
                                EmailRequestObj emailRequestObj = gson.fromJson(fileContent.toString(), EmailRequestObj.class);
                                emailRequestObj.delete();

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Listeners for EmailStatus reload their list when they receive STATUS_RELOAD.
                Intent emailStatus = new Intent("EmailStatus");
                emailStatus.putExtra("STATUS_RELOAD", "");
                LocalBroadcastManager.getInstance(EmailService.this).sendBroadcast(emailStatus);
                return START_NOT_STICKY;
            }
        } else if (intent.hasExtra(GET_EMAILS_LIST)) {
            Intent emailStatus = new Intent("EmailStatus");
            emailStatus.putParcelableArrayListExtra(GET_EMAILS_LIST, emailsList);
            LocalBroadcastManager.getInstance(EmailService.this).sendBroadcast(emailStatus);
        } else if (intent.hasExtra(PAUSE_SERVICE) || intent.hasExtra(PAUSE_SERVICE_NOTIFICATION)) {

            // Only a pause from the notification action marks mail as paused app-wide and tells
            // listeners that the run ended; a plain PAUSE_SERVICE only sets the flag.
            if (intent.hasExtra(PAUSE_SERVICE_NOTIFICATION)) {
                Intent emailStatus = new Intent("EmailStatus");
                emailStatus.putExtra("STATUS_END", "");
                SMApplication.emailIsPaused = true;
                LocalBroadcastManager.getInstance(EmailService.this).sendBroadcast(emailStatus);
            }

            shouldPauseService = true;
            // With nothing running, the service can stop at once; otherwise the running chain
            // stops itself at its next checkPause.
            if (!isRunning) {
                stopSelf();
            }
        } else {
            // Reached for a plain start intent and right after a new request was queued. An empty
            // queue stops the service, and start does nothing while another request is running.
            if (emailsList.size() > 0) {
                start();
            } else {
                stopSelf();
            }
        }
        // The system does not recreate the service after killing it; pending work comes back only
        // through loadEmails when the service is next started.
        return START_NOT_STICKY;
    }

    private boolean checkPause() {
        // Called between steps. If a pause is pending, it clears the request's notification, stops
        // the service and returns false so the caller ends the chain. Unlike resetEmailFields,
        // nothing here deletes or dequeues the request.
        if (shouldPauseService) {
            checkNotificationManager();

            mNotificationManager.cancel(globalNotifyID);
            stopSelf();
            return false;
        }
        return true;
    }

    private void start() {

        // Ignored while a request is already running; resetEmailFields clears isRunning and calls
        // start again for the next request.
        if (!isRunning) {
            isRunning = true;
            // nextInt(1000) gives 0 to 999, so the ID is 1 to 1000.
            globalNotifyID = new Random().nextInt(1000) + 1;

            workingEmailRequestObj = emailsList.get(0);

            // A null or empty subject becomes "Secure Mail" on the request itself, so the Sent
            // Items copy and the SentBox row both show that subject.
            if (workingEmailRequestObj.subject == null || workingEmailRequestObj.subject.length() == 0) {
                workingEmailRequestObj.subject = "Secure Mail";
            }

            saveAttachments = workingEmailRequestObj.saveAttachments;
            attachmentUriList = workingEmailRequestObj.attachmentUriList;
            recipientsToList = workingEmailRequestObj.recipientsToList;
            recipientsCCList = workingEmailRequestObj.recipientsCCList;
            recipientsBccList = workingEmailRequestObj.recipientsBccList;
            subject = workingEmailRequestObj.subject;
            message = workingEmailRequestObj.originalMessage;

            createLocalNotification("Sending email", "Secure Mail", false, 0);

            currentStep = 0;

            updateProgress("Sending email");

            // The secure flag comes from the secure_message_body option; when that option is
            // absent, the request is sent as normal mail. optionsList must not be null here.
            isSecureMail = false;
            for(SettingsObj so: workingEmailRequestObj.optionsList) {
                if (so.field.equals("secure_message_body")) {
                    isSecureMail = so.selected;
                    break;
                }
            }

            // An empty sharedID means the server share does not exist yet. A resumed request that
            // already saved one goes straight to createFiles. sharedID must be non-null.
            if (workingEmailRequestObj.sharedID.length() == 0) {
                getShareID(workingEmailRequestObj.optionsList);
            } else {
                createLocalNotification("Initializing", "Secure Mail", false, 0);
                createFiles();
            }
        }
    }

    private void getShareID(ArrayList<SettingsObj> optionsList) {

        emailServer.setShareCallback(new ShareCallback() {
            @Override
            public void onSuccess(String sID, String mID, String pID) {
                // All three IDs are stored and saved before moving on. A request interrupted later
                // therefore resumes with the same share, mount and parent, because start skips
                // getShareID once sharedID is set.
                workingEmailRequestObj.sharedID = sID;
                workingEmailRequestObj.mountID = mID;
                workingEmailRequestObj.parentID = pID;
                workingEmailRequestObj.save();

                if (checkPause()) {
                    createFiles();
                }
            }

            @Override
            public void onFailed(String errorMessage) {
                // Failure ends the request as failed, logged under the server category.
                mailFailed(LogsEnum.server, errorMessage, false);
            }
        });

        // The share is created for all three recipient lists together with the options and
        // subject.
        emailServer.getShareID(recipientsToList, recipientsCCList, recipientsBccList, optionsList, subject);

        // These lines run after the request call returns, independently of the callback. Together
        // with createFiles, this path counts two steps, against one when the share ID already
        // exists.
        createLocalNotification("Initializing", "Secure Mail", false, 0);

        currentStep++;
        updateProgress("Initializing");
    }

    private void createFiles() {

        // Counts the body-creation step; see currentStep for how the total adds up.
        currentStep++;
        updateProgress("Initializing");

        // Secure mail goes through a webview render first; both paths end in saveHTMLBody.
        if (!isSecureMail) {
            createNormalMessage();
        } else {
            createSecureMessage();
        }
    }

    private void createSecureMessage() {
        // The first of two passes. plainHtmlPageForImage gets the subject HTML-escaped but the
        // message inserted as raw HTML, at htmlWidthDp. The second page is built only when this
        // render finishes.
        String body = EmailCreateFragment.plainHtmlPageForImage;

        String mBody = "<div id=\"container\" style=\"font-size: 1px;\"><div><p><strong>Subject:</strong> " + TextUtils.htmlEncode(subject) + "</p><hr style=\"background:none; border:1px solid #999999; border-width:1px 0 0 0; height:0;\"></div><p style=\"font-size: 1px;\">" + message + "</p></div>";
        body = body.replace("#userbody#", mBody);
        body = body.replace("#w#", "" + htmlWidthDp);

        secureBodyWebView.setCallback(new EmailWebView.EmailWebViewCallback() {
            @Override
            public void onFinish() {
                // The second pass uses the normal page template at htmlWidthPx with the same
                // subject header; saveHTMLBody writes this page to MessageBody.html.
                String body = EmailCreateFragment.plainHtmlPage;

                String mBody = "<div><p><strong>Subject:</strong> " + TextUtils.htmlEncode(subject) + "</p><hr style=\"background:none; border:1px solid #999999; border-width:1px 0 0 0; height:0;\"></div><p>" + message + "</div>";
                body = body.replace("#userbody#", mBody);
                body = body.replace("#w#", "" + htmlWidthPx);

                // Both links reach MessageBody.png through the share ID: link1 opens the viewer
                // page, and link2 is the image source.
                String link1 = SMApplication.prodURL + "nccsm/?share_id=" + workingEmailRequestObj.sharedID + "&action=view&filename=MessageBody.png";
                String link2 = SMApplication.prodURL + "nccsm/image.png?share_id=" + workingEmailRequestObj.sharedID + "&action=view&filename=MessageBody.png";

                // From here on, message holds only a linked image, not the text; createPDFMessage
                // stores it as modifiedMessage, the body of the mail sent to recipients. The HTML
                // page above still holds the text, because it was assembled before this line.
                message = "<a href=\"" + link1 + "\"><img src=\"" + link2 + "\" alt= \"Please enable images in your mail client to see the secured message below.\"></a>";

                if (checkPause()) {
                    saveHTMLBody(body);
                }
            }
            
            @Override
            public void onError(String errorMessage) {
                mailFailed(LogsEnum.application, errorMessage, false);
            }
        });

        secureBodyWebView.htmlWidthDp = htmlWidthDp;
        secureBodyWebView.htmlWidthPx = htmlWidthPx;
        secureBodyWebView.emailRequestObj = workingEmailRequestObj;

        final String finalBody = body;
        // WebView calls must run on the main thread, and createFiles can be reached from a server
        // callback as well as from a start intent, so the load is posted to the main looper.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                secureBodyWebView.loadBody(finalBody);
            }
        });
    }

    private void createNormalMessage() {
        // Normal mail wraps the original message without a subject header at htmlWidthPx and saves
        // it right away, with no webview pass.
        String body = EmailCreateFragment.plainHtmlPage;

        String mBody = "<div id=\"container\"><p>" + message + "</p></div>";
        body = body.replace("#userbody#", mBody);
        body = body.replace("#w#", "" + htmlWidthPx);

        if (checkPause()){
            saveHTMLBody(body);
        }
    }

    private void saveHTMLBody(String body) {

        try {
            // MessageBody.html goes into the decrypted folder, where uploadFiles later picks it up
            // for encryption. It is written only when absent, so a resumed request keeps the file
            // from its first run. getBytes uses the platform default charset.
            File htmlFile = new File(workingEmailRequestObj.decryptedFolder, "MessageBody.html");

            if (!htmlFile.exists()) {
                FileOutputStream fos = new FileOutputStream(htmlFile);
                fos.write(body.getBytes());
                fos.flush();
                fos.close();
            }

            // Runs even when the HTML file already existed.
            createPDFMessage();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mailFailed(LogsEnum.application, e.getMessage(), false);
        } catch (IOException e) {
            e.printStackTrace();
            mailFailed(LogsEnum.application, e.getMessage(), false);
        }
    }

    private void createPDFMessage() {

        // Counts the PDF step.
        currentStep++;
        updateProgress("Initializing");

        File pdfFile = new File(workingEmailRequestObj.decryptedFolder, "Message.pdf");

        // An existing Message.pdf means this request already passed this point. Rendering is then
        // skipped, and the modifiedMessage saved by that earlier run is kept.
        if (!pdfFile.exists()) {
            webViewIsBeingCleared = true;
            // The current message is stored before it is overwritten: for secure mail it is the
            // image link from createSecureMessage, and for normal mail it is the original text.
            workingEmailRequestObj.modifiedMessage = message;

            message = workingEmailRequestObj.originalMessage;
            if (isSecureMail) {
                // For secure mail, the PDF shows the subject above the original text; for normal
                // mail, it shows the text alone.
                message = "<div><p><strong>Subject:</strong> " + TextUtils.htmlEncode(subject) + "</p><hr style=\"background:none; border:1px solid #999999; border-width:1px 0 0 0; height:0;\"></div><div><p>" + workingEmailRequestObj.originalMessage + "</p></div>";
            } else {
                message = workingEmailRequestObj.originalMessage;
            }

            // Saved so that modifiedMessage survives a restart; sendEmail reads it for the
            // recipients' message.
            workingEmailRequestObj.save();

            // createPDFBody reports its own failure through mailFailed and returns null, in which
            // case convertBodyToPDF does nothing.
            String body = createPDFBody(true);

            convertBodyToPDF(body);
        } else {
            if (checkPause()) {
                handleAttachments();
            }
        }
    }

    private void convertBodyToPDF(final String body) {
        // A null body means the request has already been failed, so no render is attempted.
        if (body != null) {

            bodyWebView.setCallback(new EmailWebView.EmailWebViewCallback() {
                @Override
                public void onFinish() {

                    final Resources resources = getResources();
                    DisplayMetrics metrics = resources.getDisplayMetrics();

                    // The page size is in thousandths of an inch at a 50 dpi resolution. At
                    // density 2.0, (int)(2.0 * 553) = 1106 and 1106 / 50 = 22 inches, giving
                    // 22000. A page height of 2000 px gives 40 inches, or 40000. Integer division
                    // drops any remainder.
                    final int widthInches = (int)(metrics.density * htmlWidthPx)  / 50;
                    int  heightInches =  bodyWebView.htmlPageHeight / 50;

                    // One custom media size fitted to the whole rendered body, in colour, with no
                    // margins.
                    PrintAttributes printAttrs = new PrintAttributes.Builder()
                            .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                            .setMediaSize(new PrintAttributes.MediaSize("custom", "android", widthInches * 1000, heightInches * 1000))
                            .setResolution(new PrintAttributes.Resolution("RId", "print", 50, 50))
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build();

                    PrintedPdfDocument document = new PrintedPdfDocument(EmailService.this, printAttrs);

                    try {
                        File pdfFile = new File(workingEmailRequestObj.decryptedFolder, "Message.pdf");

                        FileOutputStream fileOutputStream = new FileOutputStream(pdfFile);

                        // The whole document is a single page, and the WebView draws itself in
                        // full onto that page's canvas.
                        PdfDocument.Page page = document.startPage(1);

                        View content = bodyWebView.webView;
                        content.draw(page.getCanvas());

                        document.finishPage(page);

                        // The document is written out before it is closed, and the stream is
                        // flushed and closed afterwards; an IOException at any of these points
                        // fails the request.
                        document.writeTo(fileOutputStream);

                        document.close();

                        fileOutputStream.flush();
                        fileOutputStream.close();

                        // Attachments are handled only after the PDF is on disk.
                        if (checkPause()) {
                            handleAttachments();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        mailFailed(LogsEnum.application, e.getMessage(), false);
                    } catch (IOException e) {
                        e.printStackTrace();
                        mailFailed(LogsEnum.application, e.getMessage(), false);
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    mailFailed(LogsEnum.application, errorMessage, false);
                }


            });

            bodyWebView.emailRequestObj = workingEmailRequestObj;
            // Posted to the main looper for the same WebView threading rule as in
            // createSecureMessage.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bodyWebView.loadBody(body);
                }
            });
        }
    }

    private void handleAttachments() {
        currentStep++;
        updateProgress("Attachments");

        // The token is checked first; only a valid token starts the copy thread.
        handleService.validateToken(new HandleService.HandleServiceTokenCallback() {
            @Override
            public void isValid(boolean shouldConnect) {

                // The copy runs on its own thread because it reads content URIs and may bind a
                // message over the network. uploadFiles and encryptFiles then continue on this
                // same thread.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Any exception clears this flag, so uploadFiles is not reached and the
                        // request is failed once by the matching catch.
                        boolean shouldContinue = true;
                        // Reset for each attachment. When a failure follows a copy from the temp
                        // folder for the current attachment, it is logged as an application error;
                        // otherwise it is logged as an Exchange error.
                        boolean copyFileFromTempFolder = false;
                        FileOutputStream fos;
                        InputStream fis;
                        try {
                            if (attachmentUriList.size() > 0) {
                                // Bound at most once per run, from the first attachment that has
                                // an emailItemID, and then reused for any later attachments of
                                // that kind.
                                EmailMessage message = null;
                                AttachmentCollection attachmentCollection = null;

                                for (AttachFileObj af : attachmentUriList) {
                                    copyFileFromTempFolder = false;

                                    // Sources are tried in this order: temporary copy, content
                                    // URI, Exchange item. Each copy goes to encryptedFolder when
                                    // isFileEncrypted is set, else to decryptedFolder.
                                    if (af.localFileName.length() != 0) {
                                        // A local temporary copy exists, no need to fetch it again.
                                        File tempFile = new File(SMApplication.emailTempAttachmentsFolder, af.localFileName);

                                        // A missing temp file is not an error: the flag stays
                                        // false, and the URI or Exchange source below is tried
                                        // instead.
                                        if (tempFile.exists()) {
                                            File atFile = new File(af.isFileEncrypted ? workingEmailRequestObj.encryptedFolder : workingEmailRequestObj.decryptedFolder, af.name);

                                            fos = new FileOutputStream(atFile);
                                            fis = new FileInputStream(tempFile);

                                            // Streams the copy through the 1 MiB buffer, writing
                                            // only the nRead bytes that each read returned.
                                            byte[] data = new byte[bufferSize];
                                            int nRead = 0;
                                            while ((nRead = fis.read(data, 0, data.length)) != -1) {
                                                fos.write(data, 0, nRead);
                                            }

                                            fos.flush();
                                            fos.close();

                                            copyFileFromTempFolder = true;
                                        }
                                    }

                                    if (!copyFileFromTempFolder) {
                                        if (af.uriString != null && af.uriString.length() != 0) {
                                            // Attachment with a content URI, copy it locally if missing or outdated
                                            File atFile;
                                            if (!af.isFileEncrypted) {
                                                atFile = new File(workingEmailRequestObj.decryptedFolder, af.name);
                                            } else {
                                                atFile = new File(workingEmailRequestObj.encryptedFolder, af.name);
                                            }

                                            // A file whose length differs from the expected size
                                            // is treated as incomplete. For example, a 4000-byte
                                            // leftover of a 10000-byte attachment is deleted and
                                            // copied again, while a file of matching length is
                                            // kept as it is.
                                            boolean shouldFetchAttachment = false;

                                            if (!atFile.exists()) {
                                                shouldFetchAttachment = true;
                                            } else {
                                                if (atFile.length() != af.size) {
                                                    shouldFetchAttachment = true;
                                                    atFile.delete();
                                                }
                                            }

                                            if (shouldFetchAttachment) {
                                                fos = new FileOutputStream(atFile);
                                                fis = getContentResolver().openInputStream(Uri.parse(af.uriString));

                                                byte[] data = new byte[bufferSize];
                                                int nRead = 0;
                                                while ((nRead = fis.read(data, 0, data.length)) != -1) {
                                                    fos.write(data, 0, nRead);
                                                }

                                                fos.flush();
                                                fos.close();
                                            }
                                        } else if (af.emailItemID != null && af.emailItemID.length() != 0) {

                                            // Load the attachment from the original Exchange message if it is not already stored
                                            if (message == null && attachmentCollection == null) {
                                                // Only the Attachments property is requested for the
                                                // bound message.
                                                message = EmailMessage.bind(SMApplication.handleService.service, ItemId.getItemIdFromString(af.emailItemID),
                                                        new PropertySet(ItemSchema.Attachments));
                                                attachmentCollection = message.getAttachments();

                                            }

                                            // Names are compared after trimming, so "report.pdf "
                                            // matches "report.pdf". Only FileAttachment entries
                                            // are loaded, and when nothing matches, no file is
                                            // written and no error is raised.
                                            for (Attachment attachment : attachmentCollection) {
                                                boolean isFound = attachment.getName().trim().equals(af.name.trim());

                                                if (isFound) {
                                                    if (attachment instanceof FileAttachment) {
                                                        FileAttachment fileAttachment = (FileAttachment) attachment;
                                                        File atFile;

                                                        if (!af.isFileEncrypted) {
                                                            atFile = new File(workingEmailRequestObj.decryptedFolder, af.name);
                                                        } else {
                                                            atFile = new File(workingEmailRequestObj.encryptedFolder, af.name);
                                                        }

                                                        if (!atFile.exists()) {
                                                            // The library writes the attachment content straight
                                                            // to this path.
                                                            fileAttachment.load(atFile.getAbsolutePath());
                                                        } else {
                                                            // If the size is not the same, load it again
                                                            if (atFile.length() != fileAttachment.getSize()) {
                                                                atFile.delete();
                                                                fileAttachment.load(atFile.getAbsolutePath());
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (FileNotFoundException e) {
                            // Each catch fails the request once through mailFailed and leaves
                            // shouldContinue false; the log category depends on
                            // copyFileFromTempFolder.
                            shouldContinue = false;
                            e.printStackTrace();

                            if (!copyFileFromTempFolder) {
                                mailFailed(LogsEnum.exchange, e.getMessage(), false);
                            } else {
                                mailFailed(LogsEnum.application, e.getMessage(), false);
                            }
                        } catch (IOException e) {
                            shouldContinue = false;
                            e.printStackTrace();

                            if (!copyFileFromTempFolder) {
                                mailFailed(LogsEnum.exchange, e.getMessage(), false);
                            } else {
                                mailFailed(LogsEnum.application, e.getMessage(), false);
                            }
                        } catch (ServiceLocalException e) {
                            shouldContinue = false;
                            e.printStackTrace();

                            if (!copyFileFromTempFolder) {
                                mailFailed(LogsEnum.exchange, e.getMessage(), false);
                            } else {
                                mailFailed(LogsEnum.application, e.getMessage(), false);
                            }
                        } catch (Exception e) {
                            shouldContinue = false;
                            e.printStackTrace();

                            if (!copyFileFromTempFolder) {
                                mailFailed(LogsEnum.exchange, e.getMessage(), false);
                            } else {
                                mailFailed(LogsEnum.application, e.getMessage(), false);
                            }
                        }

                        // Reached after all attachments, or at once when the list is empty.
                        if (shouldContinue) {
                            uploadFiles();
                        }
                    }
                });
                        thread.start();
            }

            // A token that is not valid ends the request as failed; it stays in the Outbox.
            @Override
            public void notValid() {
                mailFailed(LogsEnum.exchange, "The Exchange token is not valid", false);
            }
        });
    }

    private void uploadFiles() {
        boolean addAllItems = false;
        // An empty list means a first run, so every file is added without the duplicate scan.
        // Otherwise only paths not yet listed are added, which keeps the isFileEncrypted flags
        // saved by an earlier run. For example, with MessageBody.html and Message.pdf listed and
        // a.txt newly in the folder, only a.txt is added.
        if (workingEmailRequestObj.decryptedFileList.size() == 0) {
            addAllItems = true;
        }

        // Every file in the decrypted folder is taken: the HTML body, the PDF, unencrypted
        // attachment copies and anything else placed there.
        String[] children = workingEmailRequestObj.decryptedFolder.list();
        for(int i = 0; i < children.length; i++) {
            EmailFileObj decryptedFile = new EmailFileObj();
            decryptedFile.localFile = new File(workingEmailRequestObj.decryptedFolder, children[i]);

            boolean addItem = true;
            if (!addAllItems) {
                for (EmailFileObj ef : workingEmailRequestObj.decryptedFileList) {
                    if (ef.localFile.equals(decryptedFile.localFile)){
                        addItem =  false;
                        break;
                    }
                }
            }

            if (addItem) {
                workingEmailRequestObj.decryptedFileList.add(decryptedFile);
            }
        }

        // Notification and step updates are posted to the main thread, while encryptFiles runs
        // right away on the calling thread, so the step count can change after encryption has
        // already begun.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                createLocalNotification("Encrypting...", "Secure Mail", false, 0);
                currentStep++;
                updateProgress("Encrypting...");
            }
        });

        encryptFiles();
    }

    private void encryptFiles() {
        FolderPolicy folderPolicy = new FolderPolicy();
        // The first recovery key is added to the list as returned; the second is added only when
        // it is found.
        String keyId = SMApplication.keyStorage.secureMap.get("KEY_RECOVERY_ID_1");

        NccKey key = NccClientAndroid.getKeyByID(keyId);
        ArrayList<NccKey> activeRecoveryKeys = new ArrayList<>();
        activeRecoveryKeys.add(key);

        NccKey recoveryKey = NccClientAndroid.getKeyByID(SMApplication.keyStorage.secureMap.get("KEY_RECOVERY_ID_2"));
        if (recoveryKey != null) {
            activeRecoveryKeys.add(recoveryKey);
        }

        // One folder key value is derived per run from the folder master key looked up by
        // KEY_ORG_ID and from the policy's folderEntropy; each file's password is then derived
        // from this value.
        NccKey fmkKey = NccClientAndroid.getFolderMasterKey(SMApplication.keyStorage.secureMap.get("KEY_ORG_ID"));
        String folderKeyValue = NccClientAndroid.generatePassword(fmkKey.value, folderPolicy.folderEntropy, 2);

        boolean shouldContinue = true;

        // Only files not yet encrypted are processed, so a resumed request never encrypts a file
        // twice. Each file gets a fresh GUID entropy and its own password, and these go with the
        // keys into the archive comment. The archive lands in encryptedFolder under the source
        // name plus ".zip", so Message.pdf becomes Message.pdf.zip.
        for (EmailFileObj decryptedFile: workingEmailRequestObj.decryptedFileList) {
            try {
                if (!decryptedFile.isFileEncrypted) {
                    // Once paused, checkPause returns false for every remaining file, so nothing
                    // more is encrypted and the block after the loop is skipped.
                    if (checkPause()) {
                        File localPath = decryptedFile.localFile;
                        String fileName = localPath.getName();
                        File resultPath = new File(workingEmailRequestObj.encryptedFolder, fileName + ".zip");

                        String entropy = CommonUtil.generateGUID();
                        String password = NccClientAndroid.generatePassword(folderKeyValue, entropy, 1);
                        String comment = folderPolicy.buildComment(fmkKey, activeRecoveryKeys, entropy, password);

                        NccClientAndroid.encryptFile(localPath.getPath(), resultPath.getPath(), comment, password, true, true);

                        // The flag is saved after each file, so an interruption between files
                        // loses at most the archive in progress.
                        decryptedFile.isFileEncrypted = true;
                        workingEmailRequestObj.save();
                    }
                }
            } catch (Exception e) {
                // The first failure stops the loop and fails the request; later files stay
                // unencrypted.
                shouldContinue = false;
                mailFailed(LogsEnum.application, e.getMessage(), false);
                break;
            }
        }

        // Builds the upload list: the policy box, the policy file, one archive per decrypted file,
        // and the attachments that were already encrypted. When the list starts empty, entries are
        // added in that order, which is also the upload order.
        if (shouldContinue && checkPause()) {

            // Listeners get STATUS_ENCRYPTION once every pending file has been encrypted.
            Intent emailStatus = new Intent("EmailStatus");
            emailStatus.putExtra("STATUS_ENCRYPTION", "");
            LocalBroadcastManager.getInstance(EmailService.this).sendBroadcast(emailStatus);

            // Same duplicate rule as in uploadFiles: the scan is skipped on an empty list;
            // otherwise local paths are compared.
            boolean addAllItems = false;

            if (workingEmailRequestObj.encryptedFileList.size() == 0) {
                addAllItems = true;
            }

            String xmlPolicy = folderPolicy.toXml(workingEmailRequestObj);
            // .nCryptedBox and policy.ncc get the same policy XML. Each is written only if
            // missing, so a resumed run keeps the first version. The box has no serverPath; the
            // policy goes under .vallaVio.
            String NCRYPTED_BOX = ".nCryptedBox";
            String POLICY_NCC = "policy.ncc";

            try {
                File nCrypredBoxLocalFile = new File(workingEmailRequestObj.encryptedFolder, NCRYPTED_BOX);
                if (!nCrypredBoxLocalFile.exists()) {
                    FileOutputStream fos = new FileOutputStream(nCrypredBoxLocalFile);
                    fos.write(xmlPolicy.getBytes());
                    fos.flush();
                    fos.close();
                }

                EmailFileObj emailFileObj = new EmailFileObj();
                emailFileObj.localFile = new File(workingEmailRequestObj.encryptedFolder, NCRYPTED_BOX);
                emailFileObj.serverPath = null;
                emailFileObj.fileSize = emailFileObj.localFile.length();

                boolean addItem = true;
                if (!addAllItems) {
                    for (EmailFileObj ef : workingEmailRequestObj.encryptedFileList) {
                        if (ef.localFile.equals(emailFileObj.localFile)) {
                            addItem = false;
                            break;
                        }
                    }
                }

                if (addItem) {
                    workingEmailRequestObj.encryptedFileList.add(emailFileObj);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mailFailed(LogsEnum.application, e.getMessage(), false);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                mailFailed(LogsEnum.application, e.getMessage(), false);
                return;
            }

            try {
                File policyLocalFile = new File(workingEmailRequestObj.encryptedFolder, POLICY_NCC);
                if (!policyLocalFile.exists()) {
                    FileOutputStream fos = new FileOutputStream(policyLocalFile);
                    fos.write(xmlPolicy.getBytes());
                    fos.flush();
                    fos.close();
                }

                EmailFileObj emailFileObj = new EmailFileObj();
                emailFileObj.localFile = new File(workingEmailRequestObj.encryptedFolder, POLICY_NCC);
                emailFileObj.serverPath = ".vallaVio";
                emailFileObj.fileSize = emailFileObj.localFile.length();

                boolean addItem = true;
                if (!addAllItems) {
                    for (EmailFileObj ef : workingEmailRequestObj.encryptedFileList) {
                        if (ef.localFile.equals(emailFileObj.localFile)) {
                            addItem = false;
                            break;
                        }
                    }
                }

                if (addItem) {
                    workingEmailRequestObj.encryptedFileList.add(emailFileObj);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mailFailed(LogsEnum.application, e.getMessage(), false);
                return;
            } catch (IOException e) {
                e.printStackTrace();
                mailFailed(LogsEnum.application, e.getMessage(), false);
                return;
            }

            // Archive paths are derived from the decrypted folder listing, not checked on disk, so
            // this step relies on the loop above having produced every archive; File.length gives
            // 0 for a path that does not exist.
            String[] children = workingEmailRequestObj.decryptedFolder.list();

            for(int i = 0; i < children.length; i++){
                EmailFileObj emailFileObj = new EmailFileObj();
                emailFileObj.localFile = new File(workingEmailRequestObj.encryptedFolder, children[i] + ".zip");

                String fileName = emailFileObj.localFile.getName();
                // Message body archives are uploaded under .vallaVio; every other archive has
                // no serverPath.
                if (fileName.equals("MessageBody.png.zip") || fileName.equals("MessageBody.html.zip")) {
                    emailFileObj.serverPath = ".vallaVio";
                } else {
                    emailFileObj.serverPath = null;
                }

                emailFileObj.fileSize = emailFileObj.localFile.length();

                boolean addItem = true;
                if (!addAllItems) {
                    for (EmailFileObj ef : workingEmailRequestObj.encryptedFileList) {
                        if (ef.localFile.equals(emailFileObj.localFile)) {
                            addItem = false;
                            break;
                        }
                    }
                }

                if (addItem) {
                    workingEmailRequestObj.encryptedFileList.add(emailFileObj);
                }
            }

            // Attachments flagged isFileEncrypted were copied straight into encryptedFolder by
            // handleAttachments. They are uploaded under their own name and are not zipped again.
            for (AttachFileObj af:attachmentUriList) {
                if (af.isFileEncrypted) {
                    EmailFileObj emailFileObj = new EmailFileObj();
                    emailFileObj.localFile = new File(workingEmailRequestObj.encryptedFolder, af.name);
                    emailFileObj.serverPath = null;
                    emailFileObj.fileSize = emailFileObj.localFile.length();

                    boolean addItem = true;
                    if (!addAllItems) {
                        for (EmailFileObj ef : workingEmailRequestObj.encryptedFileList) {
                            if (ef.localFile.equals(emailFileObj.localFile)) {
                                addItem = false;
                                break;
                            }
                        }
                    }

                    if (addItem) {
                        workingEmailRequestObj.encryptedFileList.add(emailFileObj);
                    }
                }
            }

            // Saved before uploading, so a restart resumes with the same list and the same
            // per-file upload state.
            workingEmailRequestObj.save();

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress bar's maximum is the decrypted file count. The first upload
                    // starts on the main thread, and the step counter moves only after that call
                    // returns.
                    createLocalNotification("Sending email", "Secure Mail", true, workingEmailRequestObj.decryptedFileList.size());
                    uploadOneFileAtATime(0);

                    currentStep++;
                    updateProgress("Sending email");
                }
            });
        }
    }

    private void uploadOneFileAtATime(final int progressCount) {
        if (checkPause()) {
            // Walks encryptedFileList by index, one file per server round trip; each success
            // callback calls this method again with the next index, and an index past the end
            // sends the mail. For example, with three entries where the second has an uploadID and
            // 500 of 2000 bytes transferred, the first is registered and sent in full, the second
            // resumes at byte 500, and the third is registered and sent.
            if (progressCount < workingEmailRequestObj.encryptedFileList.size()) {
                final EmailFileObj emailFileObj = workingEmailRequestObj.encryptedFileList.get(progressCount);

                final String fileName = emailFileObj.localFile.getName();

                // With no uploadID yet, the file is first registered through getUploadID, and its
                // data is streamed from inside that callback.
                if (emailFileObj.uploadID.length() == 0) {
                    emailServer.setUploadCallback(new UploadCallback() {
                        @Override
                        public void onSuccess(String uID, String pID) {
                            // The IDs are saved before any data is sent, so an interruption
                            // resumes through uploadPartialStream instead of registering the file
                            // again.
                            emailFileObj.uploadID = uID;
                            emailFileObj.parentID = pID;

                            workingEmailRequestObj.save();

                            try {
                                final FileInputStream fis = new FileInputStream(emailFileObj.localFile);

                                emailServer.setUploadDataCallback(new UploadDataCallback() {
                                    @Override
                                    public void onSuccess(String tID) {
                                        try {
                                            fis.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        // On success the file counts as fully transferred,
                                        // whatever the last progress value was, so a later run
                                        // skips it at the length check below.
                                        emailFileObj.transferred = emailFileObj.localFile.length();
                                        workingEmailRequestObj.save();

                                        if (checkPause()) {
                                            uploadOneFileAtATime(progressCount + 1);
                                        }
                                    }

                                    @Override
                                    public void onFailed(String errorMessage) {
                                        mailFailed(LogsEnum.server, errorMessage, false);
                                    }

                                    @Override
                                    public void onProgress(long transferred) {
                                        // Each progress report is persisted, which lets a resumed
                                        // upload start from the last saved offset.
                                        emailFileObj.transferred = transferred;
                                        workingEmailRequestObj.save();
                                    }
                                });

                                emailServer.uploadStream(emailFileObj.uploadID, workingEmailRequestObj.mountID, emailFileObj.parentID, fis, fileName, (int) emailFileObj.localFile.length());
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                mailFailed(LogsEnum.server, e.getMessage(), false);
                            }
                        }

                        @Override
                        public void onFailed(String errorMessage) {
                            mailFailed(LogsEnum.server, errorMessage, false);
                        }
                    });

                    // serverPath is null for most entries and is set only for the policy file and
                    // the message body archives.
                    emailServer.getUploadID(workingEmailRequestObj.mountID, workingEmailRequestObj.parentID, (int) emailFileObj.localFile.length(), fileName, emailFileObj.serverPath);
                } else {
                    // A registered file with fewer bytes transferred than its length resumes from
                    // transferred; a complete one is skipped.
                    if (emailFileObj.transferred < emailFileObj.localFile.length()) {
                        try {
                            final FileInputStream fis = new FileInputStream(emailFileObj.localFile);

                            emailServer.setUploadDataCallback(new UploadDataCallback() {
                                @Override
                                public void onSuccess(String tID) {
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    emailFileObj.transferred = emailFileObj.localFile.length();
                                    workingEmailRequestObj.save();

                                    if (checkPause()) {
                                        uploadOneFileAtATime(progressCount + 1);
                                    }
                                }

                                @Override
                                public void onFailed(String errorMessage) {
                                    mailFailed(LogsEnum.server, errorMessage, false);
                                }

                                @Override
                                public void onProgress(long transferred) {
                                    emailFileObj.transferred = transferred;
                                    workingEmailRequestObj.save();
                                }
                            });

                            emailServer.uploadPartialStream(emailFileObj.uploadID, workingEmailRequestObj.mountID, emailFileObj.parentID, fis, fileName, (int) emailFileObj.localFile.length(), emailFileObj.transferred);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            mailFailed(LogsEnum.server, e.getMessage(), false);
                        }
                    } else {
                        if (checkPause()) {
                            uploadOneFileAtATime(progressCount + 1);
                        }
                    }
                }
            } else {
                // Every entry has been uploaded.
                sendEmail();
            }
        }
    }

    private void sendEmail() {
        createLocalNotification("Sending email", "Secure Mail", false, 0);

        // The final counted step.
        currentStep++;
        updateProgress("Sending email");

        // Same pattern as handleAttachments: Exchange calls run on a new thread after the token
        // check, and notValid ends the request as failed.
        handleService.validateToken(new HandleService.HandleServiceTokenCallback() {
            @Override
            public void isValid(boolean shouldConnect) {

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Clears the Exchange log buffer, so the log saved after sending holds
                            // only this send.
                            handleService.logsBuffer.setLength(0);

                            // Two messages follow. The first is built from the original text, the
                            // real attachments and the share header, and it is only saved to Sent
                            // Items. The second is built from modifiedMessage and HTML link pages,
                            // and it is sent to the recipients.
                            message = workingEmailRequestObj.originalMessage;
                            ExtendedPropertyDefinition xNCCHeader = new ExtendedPropertyDefinition(
                                    DefaultExtendedPropertySet.InternetHeaders,
                                    "X-vallavio-shareid",
                                    MapiPropertyType.String);
                            EmailMessage emailMessage = new EmailMessage(handleService.service);

                            for (ContactObj co : recipientsToList) {
                                emailMessage.getToRecipients().add(co.email);
                            }

                            for (ContactObj co : recipientsCCList) {
                                emailMessage.getCcRecipients().add(co.email);
                            }

                            for (ContactObj co : recipientsBccList) {
                                emailMessage.getBccRecipients().add(co.email);
                            }

                            emailMessage.setSubject(subject);

                            // getBody wraps the original text in plainHtmlPage at htmlWidthDp.
                            String body = getBody();
                            emailMessage.setBody(MessageBody.getMessageBodyFromText(body));
                            // Both messages carry the share ID in the X-vallavio-shareid
                            // internet header.
                            emailMessage.setExtendedProperty(xNCCHeader, workingEmailRequestObj.sharedID);
                            // This property is set on the saved copy only; the message sent to
                            // recipients does not get it.
                            emailMessage.setExtendedProperty(new ExtendedPropertyDefinition(3591, MapiPropertyType.Integer), "1");

                            try {
                                if (attachmentUriList.size() > 0) {
                                    for (AttachFileObj attachFileObj : attachmentUriList) {

                                        // Attachments up to maxAttachmentSize go in as real files:
                                        // from the local copy if it exists, otherwise from the
                                        // content URI, otherwise not at all. Larger ones are
                                        // replaced by an HTML page linking to the uploaded file.
                                        if (attachFileObj.size <= EmailCreateFragment.maxAttachmentSize) {

                                            File atFile;

                                            if (!attachFileObj.isFileEncrypted) {
                                                atFile = new File(workingEmailRequestObj.decryptedFolder, attachFileObj.name);
                                            } else {
                                                atFile = new File(workingEmailRequestObj.encryptedFolder, attachFileObj.name);
                                            }

                                            if (atFile.exists()) {
                                                InputStream inputStream = new FileInputStream(atFile);
                                                emailMessage.getAttachments().addFileAttachment(attachFileObj.name, inputStream);
                                            } else {
                                                if (attachFileObj.uriString != null && attachFileObj.uriString.length() != 0) {
                                                    // No local copy, read the attachment through its content URI
                                                    InputStream inputStream = getContentResolver().openInputStream(Uri.parse(attachFileObj.uriString));
                                                    emailMessage.getAttachments().addFileAttachment(attachFileObj.name, inputStream);
                                                }
                                            }
                                        } else {

                                            // The extension is folded into the file name.
                                            // "Report.PDF" becomes "Report_pdf.html", and "notes",
                                            // which has no dot, becomes "notes.html". ".profile"
                                            // stays ".profile.html" because a dot at index 0 is
                                            // not taken as an extension, and a trailing dot as in
                                            // "file." gives "file..html".
                                            String att = createAttachmentsFromTemplate(attachFileObj);

                                            String ext = null;
                                            String attachmentName = attachFileObj.name;
                                            int i = attachmentName.lastIndexOf('.');
                                            if (i > 0 && i < attachmentName.length() - 1) {
                                                ext = attachmentName.substring(i + 1).toLowerCase();
                                            }

                                            String fileName = attachFileObj.name;

                                            if (ext != null) {
                                                fileName = attachFileObj.name.substring(0, i) + "_" + ext;
                                            }

                                            emailMessage.getAttachments().addFileAttachment(fileName + ".html", att.getBytes());
                                        }
                                    }
                                }

                                // The full message is saved to Sent Items, not sent.
                                emailMessage.save(WellKnownFolderName.SentItems);

                            } catch (OutOfMemoryError e) {
                                // On running out of memory while attaching or saving, the log is
                                // written and every attachment is replaced by its HTML link page.
                                // Tracing is then switched off and the save is tried once more. A
                                // failure of that retry is only logged, the recipients' message is
                                // still sent, and with no attachments the retry saves nothing.
                                e.printStackTrace();
                                saveLogs(LogsEnum.exchange, e.getMessage());

                                try {
                                    emailMessage.getAttachments().clear();
                                    if (attachmentUriList.size() > 0) {
                                        for (AttachFileObj attachFileObj : attachmentUriList) {
                                            String att = createAttachmentsFromTemplate(attachFileObj);

                                            String ext = null;
                                            String attachmentName = attachFileObj.name;
                                            int i = attachmentName.lastIndexOf('.');
                                            if (i > 0 && i < attachmentName.length() - 1) {
                                                ext = attachmentName.substring(i + 1).toLowerCase();
                                            }

                                            String fileName = attachFileObj.name;

                                            if (ext != null) {
                                                fileName = attachFileObj.name.substring(0, i) + "_" + ext;
                                            }

                                            emailMessage.getAttachments().addFileAttachment(fileName + ".html", att.getBytes());
                                        }

                                        handleService.service.setTraceEnabled(false);
                                        emailMessage.save(WellKnownFolderName.SentItems);
                                    }
                                } catch (ServiceLocalException e1) {
                                    e1.printStackTrace();
                                    saveLogs(LogsEnum.exchange, e.getMessage());
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    saveLogs(LogsEnum.exchange, e.getMessage());
                                }
                            }

                            // A new message for the recipients, addressed to the same three
                            // recipient lists.
                            emailMessage = new EmailMessage(handleService.service);

                            for (ContactObj co : recipientsToList) {
                                emailMessage.getToRecipients().add(co.email);
                            }

                            for (ContactObj co : recipientsCCList) {
                                emailMessage.getCcRecipients().add(co.email);
                            }

                            for (ContactObj co : recipientsBccList) {
                                emailMessage.getBccRecipients().add(co.email);
                            }

                            // For secure mail, this is the linked image from createSecureMessage,
                            // and the subject is composed from KEY_NAME and KEY_FRIENDLY_NAME in
                            // keyStorage. For normal mail, it is the original text with the real
                            // subject.
                            message = workingEmailRequestObj.modifiedMessage;
                            if (!isSecureMail) {
                                emailMessage.setSubject(subject);
                            } else {
                                emailMessage.setSubject(SMApplication.keyStorage.secureMap.get("KEY_NAME") + " from " + SMApplication.keyStorage.secureMap.get("KEY_FRIENDLY_NAME") + " send you a secure message");
                            }

                            // A null body has already failed the request inside
                            // createBodyForTemplate, so nothing is sent and the thread ends.
                            body = createBodyForTemplate(false);
                            if (body != null) {
                                emailMessage.setBody(MessageBody.getMessageBodyFromText(body));

                                if (attachmentUriList.size() > 0) {
                                    // Every attachment, whatever its size, reaches the recipients
                                    // only as an HTML link page, named as in the Sent Items copy.
                                    for (AttachFileObj af : attachmentUriList) {
                                        String att = createAttachmentsFromTemplate(af);

                                        String ext = null;
                                        String afName = af.name;
                                        int i = afName.lastIndexOf('.');
                                        if (i > 0 && i < afName.length() - 1) {
                                            ext = afName.substring(i + 1).toLowerCase();
                                        }

                                        String fileName = af.name;

                                        if (ext != null) {
                                            fileName = af.name.substring(0, i) + "_" + ext;
                                        }

                                        emailMessage.getAttachments().addFileAttachment(fileName + ".html", att.getBytes());
                                    }
                                }

                                emailMessage.setExtendedProperty(xNCCHeader, workingEmailRequestObj.sharedID);
                                // The log is saved and the request is finished as a success only
                                // after send returns.
                                emailMessage.send();

                                saveLogs(LogsEnum.exchange, handleService.logsBuffer.toString());
                                resetEmailFields(true);
                            }

                        } catch (URISyntaxException e) {
                            e.printStackTrace();
                            mailFailed(LogsEnum.exchange, e.getMessage(), false);
                        } catch (ServiceLocalException e) {
                            e.printStackTrace();
                            mailFailed(LogsEnum.exchange, e.getMessage(), false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            mailFailed(LogsEnum.exchange, e.getMessage(), false);
                        }
                    }
                });
                thread.start();
            }

            @Override
            public void notValid() {
                mailFailed(LogsEnum.exchange, "The Exchange token is not valid", false);
            }
        });
    }

    private String getBody() {
        // Used for the Sent Items copy and for the SentBox row; unlike the saved HTML pages, it
        // sets the width to htmlWidthDp.
        String body = EmailCreateFragment.plainHtmlPage;

        String mBody = "<div><p>" + message + "</p></div>";

        body = body.replace("#userbody#", mBody);
        body = body.replace("#w#", "" + htmlWidthDp);
        return body;
    }

    private String createPDFBody(boolean modifySize) {

        GenericTemplate bodyTemplate;

        // The template is chosen by attachments alone; secure mail gets no separate PDF template.
        if (attachmentUriList.size() == 0) {
            bodyTemplate = new NoAttachmentsTemplate();
        } else {
            bodyTemplate = new AttachmentTemplate();
        }

        bodyTemplate.name = name;
        bodyTemplate.sharedID = workingEmailRequestObj.sharedID;
        bodyTemplate.htmlWidthDp = htmlWidthDp;
        bodyTemplate.htmlWidthPx = htmlWidthPx;
        bodyTemplate.attachmentWidthDp = attachmentWidthDp;
        bodyTemplate.message = message;

        bodyTemplate.customizeBody(attachmentUriList, modifySize);

        // A null body fails the request here, with the template's own error text when it set one,
        // so callers only need to check for null.
        if (bodyTemplate.body == null) {

            if (bodyTemplate.errorMessage != null) {
                mailFailed(LogsEnum.application, bodyTemplate.errorMessage, false);
            } else {
                mailFailed(LogsEnum.application, "Could not create body", false);
            }
        }

        return bodyTemplate.body;
    }

    private String createBodyForTemplate(boolean modifySize) {

        GenericTemplate bodyTemplate;

        // An empty attachment list selects NoAttachmentsTemplate even for secure mail;
        // SecureTemplate is used only for secure mail with attachments.
        if (attachmentUriList.size() == 0) {
            bodyTemplate = new NoAttachmentsTemplate();
        } else if (isSecureMail){
            bodyTemplate = new SecureTemplate();
        } else {
            bodyTemplate = new AttachmentTemplate();
        }

        bodyTemplate.name = name;
        bodyTemplate.sharedID = workingEmailRequestObj.sharedID;
        bodyTemplate.htmlWidthDp = htmlWidthDp;
        bodyTemplate.htmlWidthPx = htmlWidthPx;
        bodyTemplate.attachmentWidthDp = attachmentWidthDp;
        bodyTemplate.message = message;

        bodyTemplate.customizeBody(attachmentUriList, modifySize);

        if (bodyTemplate.body == null) {

            if (bodyTemplate.errorMessage != null) {
                mailFailed(LogsEnum.application, bodyTemplate.errorMessage, false);
            } else {
                mailFailed(LogsEnum.application, "Could not create body", false);
            }
        }

        return bodyTemplate.body;
    }

    private String createAttachmentsFromTemplate(AttachFileObj af) {
        String fileName =  "attachments_html.html";
        // Reads attachments_html.html from the resource folder on each call and fills in the file
        // name and its viewer link. For example, share ID abc and the name a.pdf give a link
        // ending in nccsm/?share_id=abc&action=view&filename=a.pdf.
        try {
            StringBuffer bodyBuffer = new StringBuffer();
            FileInputStream fis = new FileInputStream(new File(SMApplication.resourceFile, fileName));
            int n;
            byte[] buffer = new byte[1024];

            while ((n = fis.read(buffer)) != -1) {
                bodyBuffer.append(new String(buffer, 0, n));
            }
            fis.close();

            String body = bodyBuffer.toString();

            body = body.replace("#file-name#", af.name);
            body = body.replace("#file-link#", SMApplication.prodURL + "nccsm/?share_id=" + workingEmailRequestObj.sharedID + "&action=view&filename=" + af.name);

            return body;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mailFailed(LogsEnum.application, e.getMessage(), false);
        } catch (IOException e) {
            e.printStackTrace();
            mailFailed(LogsEnum.application, e.getMessage(), false);
        }

        // Reached only after a read failure that has already failed the request.
        return null;
    }

    /**
     * Ends the current request and moves on to the next. A successful request loses its stored
     * folder and its temporary attachment copies. A failed one is only removed from memory; its
     * folder stays, so it is sent again at the next start of the service. The reload below runs
     * only after a success, so a lasting failure does not start the same request again at once.
     */
    private void resetEmailFields(final boolean wasSuccesful) {

        // Toasts need the main thread, and this method is called from worker threads and callbacks
        // alike.
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (wasSuccesful) {
                    Toast.makeText(EmailService.this, "Email is send", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(EmailService.this, "Something went wrong. Look at the logs", Toast.LENGTH_SHORT).show();
                }
            }
        });

        ContentValues values = new ContentValues();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Restored so that getBody below records the original text, not the image link.
        message = workingEmailRequestObj.originalMessage;
        values.put("ID", workingEmailRequestObj.sharedID);
        values.put("Subject", workingEmailRequestObj.subject);
        values.put("Body", getBody());

        // Recipient emails are joined with ", ", so two contacts give "first, second"; an empty
        // list stores an empty string.
        StringBuffer recipientsTo = new StringBuffer();
        for (ContactObj co:workingEmailRequestObj.recipientsToList) {
            if (recipientsTo.length() > 0) {
                recipientsTo.append(", ");
            }
            recipientsTo.append(co.email);
        }
        values.put("RecipientsTo", recipientsTo.toString());


        StringBuffer recipientsCC = new StringBuffer();
        for (ContactObj co:workingEmailRequestObj.recipientsCCList) {
            if (recipientsCC.length() > 0) {
                recipientsCC.append(", ");
            }
            recipientsCC.append(co.email);
        }
        values.put("RecipientsCC", recipientsCC.toString());


        StringBuffer recipientsBcc = new StringBuffer();
        for (ContactObj co:workingEmailRequestObj.recipientsBccList) {
            if (recipientsBcc.length() > 0) {
                recipientsBcc.append(", ");
            }
            recipientsBcc.append(co.email);
        }
        values.put("RecipientsBcc", recipientsBcc.toString());

        StringBuffer attachments = new StringBuffer();
        for (AttachFileObj afo:workingEmailRequestObj.attachmentUriList) {
            if (attachments.length() > 0) {
                attachments.append(", ");
            }
            attachments.append(afo.name);
        }
        values.put("Attachments", attachments.toString());

        // Options are stored as their Gson JSON form.
        values.put("Options", gson.toJson(workingEmailRequestObj.optionsList));
        values.put("Status", wasSuccesful ? 1 : 0);
        values.put("Date", format.format(new Date()));
        // Status is set to 1 or 0, but a row is inserted only after a success.
        if (wasSuccesful) {
            SMApplication.getDb().insert("SentBox", null, values);
        }

        SMApplication.shouldRefreshSentList = true;

        mNotificationManager.cancel(globalNotifyID);

        if (wasSuccesful) {

            // The stored request is deleted before its queue entry is removed. Temporary
            // attachment copies are removed only after a success, so a later attempt can still
            // copy from them.
            workingEmailRequestObj.delete();

            for (AttachFileObj attachFileObj:workingEmailRequestObj.attachmentUriList) {
                if (attachFileObj.localFileName.length() != 0) {
                    File tempFile = new File(SMApplication.emailTempAttachmentsFolder, attachFileObj.localFileName);
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }
            }
        }

        // isRunning is cleared here, before the next start call, because start would otherwise
        // ignore the call.
        emailsList.remove(workingEmailRequestObj);
        isRunning = false;

        // Listeners get STATUS_END for every finished request, whether it succeeded or failed.
        Intent emailStatus = new Intent("EmailStatus");
        emailStatus.putExtra("STATUS_END", "");
        LocalBroadcastManager.getInstance(EmailService.this).sendBroadcast(emailStatus);

        if (emailsList.size() == 0) {
            if (wasSuccesful) {
                loadEmails();
            }
            if (emailsList.size() == 0) {
                stopSelf();
            } else {
                start();
            }
        } else {
            // Other queued requests start directly; the disk is read only when the queue has run
            // dry.
            start();
        }
    }

    /**
     * Appends every readable request from emailFolder without checking for duplicates. It is only
     * called when the list is empty. A folder without a readable, well-formed item file is
     * skipped.
     */
    private void loadEmails() {
        String[] emails = SMApplication.emailFolder.list();
        // Each entry in emailFolder is a request folder holding an item file with the request
        // stored as JSON.
        for(int i = 0; i < emails.length; i++){
            File emailItem = new File(SMApplication.emailFolder, emails[i]);
            File file = new File(emailItem, "item");
            EmailRequestObj emailRequestObj = null;
            try {
                FileInputStream fis = new FileInputStream(file);
                ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;

                while ((n = fis.read(buffer)) != -1)
                {
                    fileContent.write(buffer, 0, n);
                }
                fis.close();

                // The bytes are turned into a string with the platform default charset before
                // parsing.
                emailRequestObj = gson.fromJson(fileContent.toString(), EmailRequestObj.class);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            if (emailRequestObj != null) {
                emailsList.add(emailRequestObj);
            }
        }
    }

    private void mailFailed(LogsEnum ltype, String errorMessage, boolean canSendEmail) {
        // Logs first, then finishes the request with canSendEmail as the success flag. Every call
        // in this class passes false, so the request is dequeued as failed and its stored state is
        // kept.
        saveLogs(ltype, errorMessage);
        resetEmailFields(canSendEmail);
    }

    private void saveLogs(LogsEnum ltype, String errorMessage) {
        // Entries go to the database under the Compose source.
        CommonUtil.saveLogInDB(ltype, "Compose", errorMessage);
    }

    private void checkNotificationManager() {
        // Created lazily, so checkPause and the notification helpers can be called in any order.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    private void createLocalNotification(String message, String title, boolean withProgress, long pMaxValue) {
        checkNotificationManager();

        // Each notification change is also broadcast as STATUS_ACTION, together with the working
        // item's ID when there is one.
        Intent emailStatus = new Intent("EmailStatus");
        emailStatus.putExtra("STATUS_ACTION", message);

        if (workingEmailRequestObj != null) {
            emailStatus.putExtra("STATUS_ITEM_ID", workingEmailRequestObj.itemID);
        }

        LocalBroadcastManager.getInstance(EmailService.this).sendBroadcast(emailStatus);

        NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.notification_icon).setColor(getResources().getColor(R.color.peacock_blue));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        Intent intent = new Intent(this, EmailService.class);
        intent.putExtra(PAUSE_SERVICE_NOTIFICATION, true);

        // A fixed request code of 579 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent; tapping Pause sends PAUSE_SERVICE_NOTIFICATION to this service.
        PendingIntent pauseIntent = PendingIntent.getService(EmailService.this, 579, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setAutoCancel(true).addAction(R.mipmap.ic_airplanemode_inactive_white_24dp, getString(R.string.pause), pauseIntent);

        // Shows a determinate bar at 0 of 100; pMaxValue does not set the maximum.
        if (withProgress) {
            builder.setProgress(100, 0, false);
        }

        // Posting under globalNotifyID replaces the request's previous notification.
        mNotificationManager.notify(globalNotifyID, builder.build());
    }

    private void updateProgress(String message) {
        // An integer percentage: at step 3 of 7, 300 / 7 = 42.
        int progress = currentStep * 100 / totalSteps;

        Intent emailStatus = new Intent("EmailStatus");
        emailStatus.putExtra("STATUS_ACTION", message);
        emailStatus.putExtra("STATUS_PROGRESS", progress);
        LocalBroadcastManager.getInstance(EmailService.this).sendBroadcast(emailStatus);
    }

    private void updateLocalNotification(String message, String title, long pMaxValue, long currentValue) {
        // The percentage of pMaxValue reached: 3 of 8 gives 300 / 8 = 37. pMaxValue must be
        // non-zero, because long division by zero throws ArithmeticException.
        int progress = (int) (100 * currentValue / pMaxValue);

        Intent emailStatus = new Intent("EmailStatus");
        emailStatus.putExtra("STATUS_ACTION", message);
        emailStatus.putExtra("STATUS_PROGRESS", progress);

        if (workingEmailRequestObj != null) {
            emailStatus.putExtra("STATUS_ITEM_ID", workingEmailRequestObj.itemID);
        }

        LocalBroadcastManager.getInstance(EmailService.this).sendBroadcast(emailStatus);

        NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(0)
                .setProgress(100, progress, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.notification_icon).setColor(getResources().getColor(R.color.peacock_blue));
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        Intent intent = new Intent(this, EmailService.class);
        intent.putExtra(PAUSE_SERVICE_NOTIFICATION, true);

        PendingIntent pauseIntent = PendingIntent.getService(EmailService.this, 579, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setAutoCancel(true).addAction(R.mipmap.ic_airplanemode_inactive_white_24dp, getString(R.string.pause), pauseIntent);

        mNotificationManager.notify(globalNotifyID, builder.build());
    }
}
