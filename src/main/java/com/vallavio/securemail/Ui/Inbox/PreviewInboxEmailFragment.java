/*
 * Shows one stored email read from a local SQLite table and lets the user reply, forward or open
 * its attachments. onCreateView reads the row chosen by the fragment arguments. It fills the
 * subject, recipients, date, HTML body and one chip per attachment, and keeps the row's ItemID in
 * a field. Tapping a chip calls getAttachment. Once the token is valid and storage permission is
 * held, a background thread fetches the message's attachments from the EWS service by that ItemID,
 * writes the matching one into the shared attachments folder, offers it to a viewer app and
 * deletes the file 15 seconds later. Reply and forward both pass checkIfWeCanSendEmail before
 * opening their fragments in the hosting SentActivity.
 */
package com.vallavio.securemail.Ui.Inbox;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.richedit.ColorPickerOperation;
import com.commonsware.cwac.richedit.Effect;
import com.vallavio.securemail.EWS.HandleService;
import com.vallavio.securemail.OBJs.AttachFileObj;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.CreateEmail.EmailActivity;
import com.vallavio.securemail.Ui.SentItems.ForwardEmailFragment;
import com.vallavio.securemail.Ui.SentItems.ReplyEmailFragment;
import com.vallavio.securemail.Ui.SentItems.SentActivity;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;

/**
 * Listens to item clicks and dismissals of the "more" popup menu. The PopupWindow dismiss listener
 * is the one registered on menuPopupHelper, which is what actually displays that menu.
 */
public class PreviewInboxEmailFragment extends Fragment implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener, PopupWindow.OnDismissListener {

    private String TAG = "demo";

    private TextView subject;
    private WebView webView;


    private ColorPickerOperation colorPickerOp = null;

    private ArrayList<Effect<?>> effects = new ArrayList<Effect<?>>();
    private ArrayList<AttachFileObj> attachmentUriList;

    /**
     * emailID and table come from the arguments in onCreateView. itemID is the server id taken
     * from the row's ItemID column and is read later by the download thread; it stays null when no
     * row matches.
     */
    private String emailID, table, itemID = null;

    private LinearLayout showLessLayout;
    private LinearLayout ccLayout, bccLayout;
    private TextView recipientsCCEmail, recipientsBccEmail, extraRecipients;
    /**
     * True while the CC and BCC rows are expanded; the toLayout click sets it and the
     * showLessLayout click clears it.
     */
    private boolean showExtraRecipientsLayout = false;

    /**
     * popup only supplies the menu and its item listener; menuPopupHelper shows the same menu with
     * icons forced on.
     */
    private PopupMenu popup;
    private MenuPopupHelper menuPopupHelper;

    /**
     * Hidden while the "more" menu is open so it does not overlap it; every dismiss or item click
     * makes it visible again.
     */
    private ImageButton replyBtn;

    /**
     * onCreateView reads back the same two argument keys, so they must match here. Arguments are
     * kept across fragment recreation, so the email and table survive a rotation.
     */
    public static PreviewInboxEmailFragment newInstance(String emailID, String table) {
        PreviewInboxEmailFragment fragment = new PreviewInboxEmailFragment();
        Bundle args = new Bundle();
        args.putString("PARAM_EMAIL_ID", emailID);
        args.putString("PARAM_EMAIL_TABLE", table);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        // Restores the reply button hidden when moreBtn opened the menu.
        replyBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss() {
        // Called through menuPopupHelper, the popup that moreBtn really shows, so the reply button
        // comes back however the menu closes.
        replyBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The host must be a SentActivity, since both actions load their fragment through its
        // loadFragment.
        final SentActivity sa = (SentActivity) getActivity();
        replyBtn.setVisibility(View.VISIBLE);

        switch (item.getItemId()) {
            case R.id.replyItem:
                if (checkIfWeCanSendEmail() == true) {
                    ReplyEmailFragment f = ReplyEmailFragment.newInstance(emailID, table);
                    sa.loadFragment(f, true, "");
                }
                // Returns true for a known item even when sending is blocked, so the click counts
                // as handled; unknown items return false.
                return true;
            case R.id.forwardItem:
                if (checkIfWeCanSendEmail() == true) {
                    ForwardEmailFragment f = ForwardEmailFragment.newInstance(emailID, table);
                    sa.loadFragment(f, true, "");
                }
                return true;
        }
        return false;
    }

    /**
     * Builds the file for an attachment name and refuses any name that resolves outside the
     * folder. With folder /a/att, the name "../b.txt" resolves to /a/b.txt, which does not start
     * with "/a/att/", so it throws. The trailing separator also rejects a sibling such as /a/attX.
     * An empty name resolves to the folder itself and is rejected the same way.
     */
    private static File attachmentFile(File folder, String fileName) throws IOException {
        File file = new File(folder, fileName);
        String base = folder.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid attachment name: " + fileName);
        }
        return file;
    }

    /**
     * Reads two application-wide flags. When sending is not allowed, it shows a toast, picking the
     * policy-disabled text if secure mail is off and the generic error otherwise, and returns
     * false so callers open nothing.
     */
    private boolean checkIfWeCanSendEmail() {
        if (SMApplication.canSendEmail == false) {
            if (SMApplication.policyEnabledForSecureMail == false) {
                Toast.makeText(getActivity(), "Secure mail is disabled for this organization", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getString(R.string.can_not_send_email_error), Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_preview_inbox_email, container, false);

        // A new list is made each time the view is built, so nothing carries over from an earlier
        // view.
        attachmentUriList = new ArrayList<>();

        Bundle args = getArguments();
        emailID = args.getString("PARAM_EMAIL_ID");
        table = args.getString("PARAM_EMAIL_TABLE");

        Button backBtn = (Button) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the whole activity rather than popping this fragment.
                getActivity().finish();
            }
        });

        Button moreBtn = (Button) rootView.findViewById(R.id.moreBtn);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is shown first and replyBtn is hidden second; either dismiss callback
                // shows it again.
                menuPopupHelper.show();
                replyBtn.setVisibility(View.GONE);
            }
        });

        // The PopupMenu is anchored to moreBtn and receives item clicks and its own dismiss; its
        // menu is inflated from actions_preview_email.
        popup = new PopupMenu(getActivity(), moreBtn);
        popup.setOnMenuItemClickListener(PreviewInboxEmailFragment.this);
        popup.setOnDismissListener(PreviewInboxEmailFragment.this);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.actions_preview_email, popup.getMenu());

        // Wraps the PopupMenu's MenuBuilder so icons can be forced visible; moreBtn calls show on
        // this helper, not on popup.
        menuPopupHelper = new MenuPopupHelper(getContext(), (MenuBuilder) popup.getMenu(), moreBtn, true, R.attr.actionOverflowMenuStyle);
        menuPopupHelper.setForceShowIcon(true);
        menuPopupHelper.setOnDismissListener(this);

        replyBtn = (ImageButton) rootView.findViewById(R.id.replyBtn);
        replyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same send check as the menu's reply item, so both entry points behave
                // alike.
                if (checkIfWeCanSendEmail() == true) {
                    ReplyEmailFragment f = ReplyEmailFragment.newInstance(emailID, table);
                    ((SentActivity) getActivity()).loadFragment(f, true, "");
                }
            }
        });

        subject = (TextView) rootView.findViewById(R.id.subjectTextView);
        TextView recipientsToEmail = (TextView) rootView.findViewById(R.id.recipientsToEmail);
        TextView dateTimeTextView = (TextView) rootView.findViewById(R.id.dateTimeTextView);
        extraRecipients = (TextView) rootView.findViewById(R.id.extraRecipients);

        ccLayout = (LinearLayout) rootView.findViewById(R.id.ccLayout);
        recipientsCCEmail = (TextView) rootView.findViewById(R.id.recipientsCCEmail);

        bccLayout = (LinearLayout) rootView.findViewById(R.id.bccLayout);
        recipientsBccEmail = (TextView) rootView.findViewById(R.id.recipientsBccEmail);

        LinearLayout toLayout = (LinearLayout) rootView.findViewById(R.id.toLayout);
        toLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expands only from the collapsed state. Each of the CC and BCC rows appears only
                // if its text is non-empty, and that text is filled below only when at least one
                // list exists.
                if (showExtraRecipientsLayout == false) {
                    showExtraRecipientsLayout = true;
                    extraRecipients.setVisibility(View.GONE);

                    if (recipientsCCEmail.length() != 0) {
                        ccLayout.setVisibility(View.VISIBLE);
                    }

                    if (recipientsBccEmail.length() != 0) {
                        bccLayout.setVisibility(View.VISIBLE);
                    }
                    // showLessLayout is assigned further down, but this listener runs only after
                    // onCreateView returns, so the field is already set.
                    showLessLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        showLessLayout = (LinearLayout) rootView.findViewById(R.id.showLessLayout);
        showLessLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses back and shows the "+N more" label again; only rows that have text are
                // hidden again.
                showExtraRecipientsLayout = false;
                extraRecipients.setVisibility(View.VISIBLE);

                if (recipientsCCEmail.length() != 0) {
                    ccLayout.setVisibility(View.GONE);
                }

                if (recipientsBccEmail.length() != 0) {
                    bccLayout.setVisibility(View.GONE);
                }
                showLessLayout.setVisibility(View.GONE);
            }
        });

        webView = (WebView) rootView.findViewById(R.id.webView);
        final LinearLayout attachmentLayout = (LinearLayout) rootView.findViewById(R.id.attachmentLayout);

        // A table name cannot be bound as a query parameter, so it is concatenated from the
        // arguments, while the ID is bound through the placeholder.
        SQLiteDatabase db = SMApplication.getDb();
        final Cursor cursor = db.rawQuery("Select * from " + table + " where ID =?", new String[]{emailID});
        if (cursor != null) {
            // The email may have been deleted meanwhile: the preview then stays empty.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return rootView;
            }

            subject.setText(cursor.getString(cursor.getColumnIndex("Subject")));
            final String contactToString = cursor.getString(cursor.getColumnIndex("RecipientsTo"));
            recipientsToEmail.setText(contactToString);

            final String contactCCString = cursor.getString(cursor.getColumnIndex("RecipientsCC"));
            final String contactBCCString = cursor.getString(cursor.getColumnIndex("RecipientsBcc"));

            // Expects empty strings, not null, for missing CC and BCC lists, since length is
            // called on both. When both are empty there is nothing to expand, so the label and the
            // collapse control are hidden.
            if ((contactCCString.length() == 0) && (contactBCCString.length() == 0)) {
                extraRecipients.setVisibility(View.GONE);
                showLessLayout.setVisibility(View.GONE);
            } else {
                String[] ccEmails = contactCCString.split(",");
                String[] bccEmails = contactBCCString.split(",");

                // Splitting an empty string returns one empty element, so each empty list takes
                // one off the count. For example, CC "a@x,b@x" and BCC "" give 2 + 1 - 1 = 2,
                // shown as "+ 2 more".
                int extraEmails = ccEmails.length + bccEmails.length;
                if (contactCCString.length() == 0) {
                    extraEmails -= 1;
                }
                if (contactBCCString.length() == 0) {
                    extraEmails -= 1;
                }
                extraRecipients.setText("+ " + extraEmails + " more");

                recipientsCCEmail.setText(contactCCString);
                recipientsBccEmail.setText(contactBCCString);
            }
            // The CC, BCC and show-less rows always start collapsed, whatever the row held.
            ccLayout.setVisibility(View.GONE);
            bccLayout.setVisibility(View.GONE);
            showLessLayout.setVisibility(View.GONE);


            // Kept in a field so getAttachment can bind the server message later without reading
            // the row again.
            itemID = cursor.getString(cursor.getColumnIndex("ItemID"));

            String dateTime = cursor.getString(cursor.getColumnIndex("Date"));
            try {
                // The stored text must match yyyy-MM-dd HH:mm:ss. It is shown as day, short month
                // name, year and 12-hour time. On a parse failure, the date view keeps whatever
                // the layout gave it.
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
                SimpleDateFormat newDateFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a");
                dateTimeTextView.setText(newDateFormat.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }


            // The stored body is rendered as HTML decoded as UTF-8. It is passed as base64, so that a
            // '%' or '#' in it is not read as part of a URL.
            webView.loadData(Base64.encodeToString(cursor.getString(cursor.getColumnIndex("Body")).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");

            // Holds the attachment names separated by commas; an empty value hides the whole
            // attachment strip.
            String attachmentString = cursor.getString(cursor.getColumnIndex("Attachments"));


            if (attachmentString.length() == 0) {
                attachmentLayout.setVisibility(View.GONE);
            } else {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Each name is trimmed once per use and drives the chip's label, icon and tag. The
                // tag is read back on click, so the exact trimmed name reaches getAttachment.
                String[] attachmentArray = attachmentString.split(",");
                for (int i = 0; i < attachmentArray.length; i++) {
                    View v = vi.inflate(R.layout.attachment_token, null);
                    TextView name = (TextView) v.findViewById(R.id.fileText);
                    name.setText(CommonUtil.getNameForAttachment(attachmentArray[i].trim()));

                    FrameLayout removeLayout = (FrameLayout) v.findViewById(R.id.removeLayout);
                    // Chips here are read only, so the remove control from the shared token layout
                    // is hidden.
                    removeLayout.setVisibility(View.GONE);

                    ImageView fileImage = (ImageView) v.findViewById(R.id.fileImage);
                    fileImage.setImageResource(CommonUtil.getImageResource(attachmentArray[i].trim()));

                    v.setTag(attachmentArray[i].trim());
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String name = (String) v.getTag();
                            getAttachment(name);
                        }
                    });
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    // setMargins takes pixels, so the gap between chips is 10 pixels whatever the
                    // screen density.
                    param.setMargins(10, 0, 0, 0);
                    attachmentLayout.addView(v, param);
                }
            }

            // Closed once every column has been read; the early return above closes it on its own
            // path.
            cursor.close();
        }
        return rootView;
    }

    private void getAttachment(final String name) {
        // Nothing happens unless the token callback reports it valid; notValid below is empty, so
        // the tap then has no visible effect.
        SMApplication.handleService.validateToken(new HandleService.HandleServiceTokenCallback() {
            @Override
            public void isValid(boolean shouldConnect) {
                // Runtime storage permission applies only from API 23. On older releases it is
                // granted at install, and the else branch further down downloads directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        //request for permission
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EmailActivity.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                    } else {
                        // The dialog cannot be cancelled by the user. It is dismissed right after
                        // the attachment list arrives or when an exception is caught.
                        final ProgressDialog pd = new ProgressDialog(getActivity());
                        pd.setMessage("loading");
                        pd.setCancelable(false);
                        pd.show();
                        Thread getAttachmentsThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String ext = null;
                                // Derives the alternate name the server may use. "report.pdf"
                                // gives i = 6, ext "pdf" and "report_pdf.html". A name with no
                                // usable dot keeps its form plus ".html": "notes" gives
                                // "notes.html", ".profile" (i = 0) gives ".profile.html", and "a."
                                // gives "a..html".
                                int i = name.lastIndexOf('.');

                                if (i > 0 && i < name.length() - 1) {
                                    ext = name.substring(i + 1).toLowerCase();
                                }

                                String htmlAttachment = name;
                                if (ext != null) {
                                    htmlAttachment = name.substring(0, i) + "_" + ext;
                                }

                                htmlAttachment = htmlAttachment + ".html";

                                // Creates the shared folder on first use, so attachmentFile and
                                // createNewFile have a parent directory.
                                if (SMApplication.attachmentsFolder.exists() == false) {
                                    SMApplication.attachmentsFolder.mkdirs();
                                }
                                try {
                                    // Fetches only the Attachments property of the message, which
                                    // is enough to list the attachments and load one.
                                    EmailMessage messageWithAttachment = EmailMessage.bind(SMApplication.handleService.service, ItemId.getItemIdFromString(itemID), new PropertySet(ItemSchema.Attachments));
                                    AttachmentCollection attachmentCollection = messageWithAttachment.getAttachments();
                                    pd.dismiss();

                                    for (Attachment attachment : attachmentCollection) {

                                        // Matches on the trimmed names or on the exact html
                                        // variant. Every matching attachment in the collection is
                                        // saved and opened, not just the first.
                                        if (attachment.getName().trim().equals(name.trim()) || attachment.getName().equals(htmlAttachment)) {
                                            if (attachment instanceof FileAttachment) {
                                                FileAttachment fileAttachment = (FileAttachment) attachment;
                                                File fileName;
                                                // The exact name is used only when it equals the
                                                // server name exactly. A match found only after
                                                // trimming, such as " a.pdf" against "a.pdf", is
                                                // saved under the html variant name.
                                                if (attachment.getName().equals(name)) {
                                                    fileName = attachmentFile(SMApplication.attachmentsFolder, name);
                                                } else {
                                                    fileName = attachmentFile(SMApplication.attachmentsFolder, htmlAttachment);
                                                }

                                                // Deleting and recreating the file before load means
                                                // a stale copy from an earlier download is never
                                                // reopened.
                                                fileName.delete();
                                                fileName.createNewFile();
                                                fileAttachment.load(fileName.getAbsolutePath());

                                                // The viewer gets a plain file URI and the MIME type
                                                // derived from the tapped name, not from the saved
                                                // name. The chooser lets the user pick the app.
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setDataAndType(Uri.fromFile(fileName), CommonUtil.getFileMimeType(name));
                                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileName));
                                                getActivity().startActivity(Intent.createChooser(intent, "Open file"));

                                                //Deleting the file after 15 seconds
                                                final File downloadedFile = fileName;
                                                // Posted to the main looper; after 15000 ms the copy
                                                // is removed, so the chosen viewer must have read it
                                                // by then.
                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        downloadedFile.delete();
                                                    }
                                                }, 15000);
                                            } else {
                                                // Anything that is not a FileAttachment is cast to
                                                // ItemAttachment. Its MimeContent is loaded so the
                                                // raw MIME bytes of the attached item can be written
                                                // out.
                                                ItemAttachment itemAttachment = (ItemAttachment) attachment;
                                                itemAttachment.load(ItemSchema.MimeContent);

                                                // An item attachment is always saved under the
                                                // tapped name, never under the html variant.
                                                final File fileName = attachmentFile(SMApplication.attachmentsFolder, name);
                                                fileName.delete();
                                                fileName.createNewFile();

                                                // The finally block closes the stream even when the
                                                // write throws; the exception then reaches the catch
                                                // blocks below.
                                                FileOutputStream os = new FileOutputStream(fileName);
                                                try {
                                                    os.write(itemAttachment.getItem().getMimeContent().getContent());
                                                    os.flush();
                                                } finally {
                                                    os.close();
                                                }

                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setDataAndType(Uri.fromFile(fileName), CommonUtil.getFileMimeType(name));
                                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileName));
                                                getActivity().startActivity(Intent.createChooser(intent, "Open file"));

                                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        fileName.delete();
                                                    }
                                                }, 15000);
                                            }
                                        }
                                        // Logs every attachment name in the collection, matched or
                                        // not.
                                        Log.d("att", attachment.getName());
                                    }
                                } catch (final ServiceLocalException e) {
                                    e.printStackTrace();
                                    pd.dismiss();

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Null once the screen was recreated meanwhile (e.g. rotated).
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                    pd.dismiss();

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Null once the screen was recreated meanwhile (e.g. rotated).
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                        getAttachmentsThread.start();
                    }
                } else {
                    // On releases below API 23 the same download starts at once, since no runtime
                    // permission check is needed there.
                    final ProgressDialog pd = new ProgressDialog(getActivity());
                    pd.setMessage("loading");
                    pd.setCancelable(false);
                    pd.show();
                    Thread getAttachmentsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String ext = null;
                            // Same alternate-name rule as above: "report.pdf" becomes
                            // "report_pdf.html".
                            int i = name.lastIndexOf('.');

                            if (i > 0 && i < name.length() - 1) {
                                ext = name.substring(i + 1).toLowerCase();
                            }

                            String htmlAttachment = name;
                            if (ext != null) {
                                htmlAttachment = name.substring(0, i) + "_" + ext;
                            }

                            htmlAttachment = htmlAttachment + ".html";

                            if (SMApplication.attachmentsFolder.exists() == false) {
                                SMApplication.attachmentsFolder.mkdirs();
                            }
                            try {
                                // Asks the service for the attachment list of the message
                                // identified by the stored ItemID.
                                EmailMessage messageWithAttachment = EmailMessage.bind(SMApplication.handleService.service, ItemId.getItemIdFromString(itemID), new PropertySet(ItemSchema.Attachments));
                                AttachmentCollection attachmentCollection = messageWithAttachment.getAttachments();
                                pd.dismiss();

                                for (Attachment attachment : attachmentCollection) {

                                    // Every attachment whose name matches the tapped one, trimmed
                                    // or as its html variant, is handled.
                                    if (attachment.getName().trim().equals(name.trim()) || attachment.getName().equals(htmlAttachment)) {
                                        if (attachment instanceof FileAttachment) {
                                            FileAttachment fileAttachment = (FileAttachment) attachment;
                                            File fileName;
                                            if (attachment.getName().equals(name)) {
                                                fileName = attachmentFile(SMApplication.attachmentsFolder, name);
                                            } else {
                                                fileName = attachmentFile(SMApplication.attachmentsFolder, htmlAttachment);
                                            }

                                            // The target is deleted and recreated first, so load
                                            // writes a fresh copy.
                                            fileName.delete();
                                            fileName.createNewFile();
                                            fileAttachment.load(fileName.getAbsolutePath());

                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.fromFile(fileName), CommonUtil.getFileMimeType(name));
                                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileName));
                                            getActivity().startActivity(Intent.createChooser(intent, "Open file"));

                                            //Deleting the file after 15 seconds
                                            final File downloadedFile = fileName;
                                            // The downloaded copy is removed from the shared
                                            // folder 15 seconds after the viewer is offered.
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    downloadedFile.delete();
                                                }
                                            }, 15000);
                                        } else {
                                            // A non-file attachment is written out as the MIME
                                            // content of its item.
                                            ItemAttachment itemAttachment = (ItemAttachment) attachment;
                                            itemAttachment.load(ItemSchema.MimeContent);

                                            final File fileName = attachmentFile(SMApplication.attachmentsFolder, name);
                                            fileName.delete();
                                            fileName.createNewFile();

                                            FileOutputStream os = new FileOutputStream(fileName);
                                            try {
                                                os.write(itemAttachment.getItem().getMimeContent().getContent());
                                                os.flush();
                                            } finally {
                                                // The stream is closed whether or not the write
                                                // succeeds.
                                                os.close();
                                            }

                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.fromFile(fileName), CommonUtil.getFileMimeType(name));
                                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileName));
                                            getActivity().startActivity(Intent.createChooser(intent, "Open file"));

                                            // The saved item copy is also deleted after 15
                                            // seconds.
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    fileName.delete();
                                                }
                                            }, 15000);
                                        }
                                    }
                                    Log.d("att", attachment.getName());
                                }
                            } catch (final ServiceLocalException e) {
                                // A local service error and any other failure are reported the
                                // same way, as a short toast of the message on the main thread.
                                e.printStackTrace();
                                pd.dismiss();

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Null once the screen was recreated meanwhile (e.g. rotated).
                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } catch (final Exception e) {
                                e.printStackTrace();
                                pd.dismiss();

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Null once the screen was recreated meanwhile (e.g. rotated).
                                        if (getActivity() != null) {
                                            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                    getAttachmentsThread.start();
                }
            }

            // An invalid token leaves the tap without effect: no dialog, no download and no
            // message.
            @Override
            public void notValid() {
            }
        });
    }
}
