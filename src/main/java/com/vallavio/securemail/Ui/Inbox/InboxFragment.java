/*
 * Shows the locally stored Inbox rows and keeps them filled from the Exchange Inbox, one page at a
 * time. A sync starts from the first screen, from a pull to refresh, or from scrolling near the
 * end. After the token is checked, a background thread searches the server for messages that carry
 * the X-vallavio-shareid header and inserts new ones into the Inbox table or updates stored ones.
 * hideSyncingLayout then returns to the main thread to reload the list. The offset, newOffset,
 * hasMoreEntries and loading fields tie paging together, SMApplication keeps the scroll position
 * and offset across pauses, and row actions open SentActivity to reply, forward or preview.
 */
package com.vallavio.securemail.Ui.Inbox;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.vallavio.securemail.Adapters.EmailCursorAdapter;
import com.vallavio.securemail.EWS.HandleService;
import com.vallavio.securemail.Enums.LogsEnum;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.SentItems.SentActivity;
import com.vallavio.securemail.Util.CommonUtil;

import java.text.SimpleDateFormat;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.ItemTraversal;
import microsoft.exchange.webservices.data.core.enumeration.search.SortDirection;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.ExtendedProperty;
import microsoft.exchange.webservices.data.property.complex.ExtendedPropertyCollection;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinition;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

/**
 * Inbox list backed by the local Inbox table. It is filled page by page from the Exchange Inbox
 * with messages that carry the X-vallavio-shareid header.
 */
public class InboxFragment extends Fragment{

    /**
     * Shown instead of the list when the query finds no rows with Status 1.
     */
    private LinearLayout noEmailsLayout;
    private ListView listView;
    /**
     * Cursor from the last loadEmails query. It is handed to the adapter, closed at once when it
     * has no rows, or closed in onDestroy.
     */
    private Cursor cursor;
    private EmailCursorAdapter mAdapter;
    private boolean selectedHasAttachments = false;
    private String selectedEmailID = null;
    private String options = null;
    /**
     * Shared database from SMApplication; the sync thread writes to the same database through
     * SMApplication.getDb().
     */
    private SQLiteDatabase db;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Extended property for the X-vallavio-shareid internet header. It is rebuilt on each sync
     * thread before SearchWithFilter reads it for both the filter and the property set.
     */
    private ExtendedPropertyDefinition xNCCHeader;

    private Gson gson = new Gson();

    /**
     * Number of items asked of the server per page, and also the starting value of newOffset, so
     * the first loadEmails shows at most 10 stored rows.
     */
    private int pageSize = 10;
    /**
     * Server offset for the next SearchWithFilter call: 0 for a pull, newOffset when paging, and
     * the saved SMApplication.inboxOffset after onResume.
     */
    private int offset = 0;
    /**
     * Set from the server's isMoreAvailable; refresh starts a page only while this is true, so
     * paging stops after the last page.
     */
    private boolean hasMoreEntries = false;
    /**
     * Offset of the next page, also used as the row limit in loadEmails, so the list shows as many
     * rows as pages loaded: 10 after a first page of 10 with more available, 20 after the second.
     */
    private int newOffset = pageSize;
    /**
     * Only half of this is used by onScroll, which is 2 after integer division.
     */
    private int visibleThreshold = 5;
    /**
     * True while a sync or reload is pending. It starts true so that no page is requested before
     * the first loadEmails finishes and clears it.
     */
    private boolean loading = true;
    /**
     * Copied into SMApplication and preferences at the end of each successful SearchWithFilter.
     */
    private String tempSyncState = null;

    /**
     * When idle and more pages exist, saves the scroll position and newOffset in SMApplication,
     * sets loading, moves offset to newOffset and syncs. While a load is pending it retries itself
     * every second instead of dropping the request.
     */
    private void refresh(){
        if (!loading) {
            if (hasMoreEntries) {
                if (mAdapter != null && mAdapter.getCount() > 0) {
                    int index = listView.getFirstVisiblePosition();
                    View v = listView.getChildAt(0);
                    // Top is measured from the list padding so that setSelectionFromTop can put
                    // the first row back at the same pixel.
                    int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
                    SMApplication.inboxSelectedPosition = index;
                    SMApplication.inboxTop = top;
                    SMApplication.inboxOffset = newOffset;
                }
                loading = true;
                offset = newOffset;
                searchEWSForNewEmails();
            }
        }
        else{
            // onScroll removes any pending retry before calling refresh, so retries do not stack
            // up.
            reloadHandler.postDelayed(reloadRunnable, 1000);
        }
    }

    /**
     * Bound to the thread that creates the fragment, the main thread, so every delayed refresh
     * runs there.
     */
    private Handler reloadHandler = new Handler();
    private Runnable reloadRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inbox, container, false);

        noEmailsLayout = (LinearLayout) rootView.findViewById(R.id.noEmailsLayout);

        listView = (ListView) rootView.findViewById(R.id.listView);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull always fetches the first page. The saved position is cleared
                        // after the sync starts, but hideSyncingLayout posts its restore to the
                        // main thread, which cannot run until this handler returns, so the list is
                        // not scrolled back.
                        offset = 0;
                        searchEWSForNewEmails();
                        SMApplication.inboxSelectedPosition = -1;
                        SMApplication.inboxTop = -1;
                        SMApplication.inboxOffset = 0;
                    }
                }
        );

        db = SMApplication.getDb();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int top = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                // Pull to refresh is enabled only when row 0 is first and not scrolled up, so
                // pulling down in mid list scrolls the list instead.
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && top >= 0);
                // Near-end test, for example 10 rows, first visible 3, 5 visible: 3 + 5 + 2 = 10
                // >= 10, so the next page is requested. An empty list never pages, and loading
                // blocks repeats while a page is in flight.
                if ((firstVisibleItem + visibleItemCount + visibleThreshold/2 >= totalItemCount) && totalItemCount != 0 && !loading) {
                    reloadHandler.removeCallbacks(reloadRunnable);
                    refresh();
                }
            }
        });

        // The sync runs in the background while loadEmails shows the stored rows at once and
        // clears loading.
        searchEWSForNewEmails();
        loadEmails();

        return rootView;
    }

    ////////// EWS //////////////
    private void searchEWSForNewEmails() {

        // The token is checked before any server call. Both outcomes end in hideSyncingLayout, so
        // the spinner stops and loading is cleared either way.
        SMApplication.handleService.validateToken(new HandleService.HandleServiceTokenCallback() {
            @Override
            public void isValid(boolean isValid) {
                // findItems and item.load block on the network, so the work runs on its own
                // thread.
                new Thread(new Runnable() {
                    public void run() {
                        // One sync at a time: a pull, a page or a new screen started while another
                        // sync runs waits for it, as they share the offsets and the stored rows.
                        synchronized (InboxFragment.class) {
                            try {
                                // start progressbar on top
                                Handler handler = new Handler(Looper.getMainLooper());
                                // The spinner belongs to the UI, so it is started through the main
                                // looper rather than from this worker.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        swipeRefreshLayout.setRefreshing(true);
                                    }
                                });

                                SMApplication.isEmailSyncing = true;
                                // Clears the shared log buffer so that the entry saved at the end
                                // of SearchWithFilter covers only this sync.
                                SMApplication.handleService.logsBuffer.setLength(0);

                                // Search the inbox for messages carrying the share id header
                                xNCCHeader = new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "X-vallavio-shareid", MapiPropertyType.String);
                                // Matches only items on which the header exists, whatever its
                                // value.
                                SearchFilter.Exists customPropFilter = new SearchFilter.Exists(xNCCHeader);
                                SearchWithFilter(SMApplication.handleService.service, WellKnownFolderName.Inbox, customPropFilter);

                            } catch (Exception ex){
                                // Ends the sync on any failure in this block the same way a
                                // finished sync ends, so the spinner stops and the stored rows
                                // reload.
                                ex.printStackTrace();
                                hideSyncingLayout();
                            }
                        }
                    }
                }).start();
            }

            // When the token is not valid, no sync starts; the spinner of a pull stops and paging
            // is let go again.
            @Override
            public void notValid() {
                hideSyncingLayout();
            }
        });
    }

    /**
     * Fetches one page of matching items, pageSize of them starting at offset, newest first, and
     * stores each in the Inbox table keyed by its share id. It updates hasMoreEntries and
     * newOffset for paging, and both success and failure end in hideSyncingLayout.
     */
    private void SearchWithFilter(ExchangeService service, WellKnownFolderName folder, SearchFilter filter)
    {
        ItemView view = new ItemView(pageSize);
        view.setOffset(offset);

        PropertyDefinition mSubject = ItemSchema.Subject;
        // These definitions are the library's static schema objects, so setName changes them for
        // every later use; afterwards each one is named by its XML element.
        mSubject.setName(mSubject.getXmlElement());
        PropertyDefinition mBody = ItemSchema.Body;
        mBody.setName(mBody.getXmlElement());
        PropertyDefinition mAttachments = ItemSchema.Attachments;
        mAttachments.setName(mAttachments.getXmlElement());
        PropertyDefinition mToRecipients = EmailMessageSchema.ToRecipients;
        mToRecipients.setName(mToRecipients.getXmlElement());
        PropertyDefinition mCcRecipients = EmailMessageSchema.CcRecipients;
        mCcRecipients.setName(mCcRecipients.getXmlElement());
        PropertyDefinition mBCcRecipients = EmailMessageSchema.BccRecipients;
        mBCcRecipients.setName(mBCcRecipients.getXmlElement());
        PropertyDefinition mDateTimeReceived = ItemSchema.DateTimeReceived;
        mDateTimeReceived.setName(mDateTimeReceived.getXmlElement());
        PropertyDefinition mIsRead = EmailMessageSchema.IsRead;
        mIsRead.setName(mIsRead.getXmlElement());

        // The search returns only ids, subject and the share header. Body, recipients,
        // attachments, date and read flag are fetched per item by item.load below.
        view.setPropertySet(new PropertySet(BasePropertySet.IdOnly, mSubject, xNCCHeader ));
        view.setTraversal(ItemTraversal.Shallow);

        try {
            // Newest first, so offset 0 is the newest page, which matches the descending order in
            // loadEmails.
            view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Descending);

            FindItemsResults<Item> results = service.findItems(folder, filter, view);

            // Lets check if there are more
            hasMoreEntries = results.isMoreAvailable();
            // For example, at offset 0 with 10 items and more available, newOffset becomes the
            // server's next offset, 10. On the last page it becomes the total match count, so the
            // row limit in loadEmails covers every match.
            if (hasMoreEntries)
                newOffset = results.getNextPageOffset();
            else
                newOffset =  results.getTotalCount();

            for (Item item : results.getItems()) {
                Log.d("item", "Subject " + item.getSubject());

                ExtendedPropertyCollection prop = item.getExtendedProperties();
                // Every returned extended property is checked, but only the share header is acted
                // on; its value is the key of the local row.
                for (ExtendedProperty p : prop) {
                    Log.d("property", p.getPropertyDefinition().getName() + " value= " + p.getValue().toString());
                    if (p.getPropertyDefinition().getName().equals("X-vallavio-shareid")) {

                        String sharedID = p.getValue().toString();
                        // we have the id let's get the item message and the other headers
                        Cursor inbox = db.rawQuery("Select 1 from Inbox where ID =?", new String[]{sharedID});
                        if (inbox != null) {
                            inbox.moveToFirst();
                            if (inbox.getCount() == 0) {
                                // Message not found so let's insert
                                item.load(new PropertySet(BasePropertySet.IdOnly,
                                        mSubject,
                                        mBody,
                                        mAttachments,
                                        mToRecipients,
                                        mCcRecipients,
                                        mBCcRecipients,
                                        mDateTimeReceived,
                                        mIsRead));


                                EmailMessage message = (EmailMessage) item;

                                StringBuffer recipientsTo = new StringBuffer();
                                StringBuffer recipientsCC = new StringBuffer();
                                StringBuffer recipientsBcc = new StringBuffer();

                                EmailAddressCollection addresses = message.getToRecipients();
                                for (EmailAddress e : addresses){
                                    if (recipientsTo.length()>0) recipientsTo.append(", ");
                                    recipientsTo.append(e.getAddress());
                                }

                                addresses = message.getCcRecipients();
                                for (EmailAddress e : addresses){
                                    if (recipientsCC.length()>0) recipientsCC.append(", ");
                                    recipientsCC.append(e.getAddress());
                                }

                                addresses = message.getBccRecipients();
                                for (EmailAddress e : addresses){
                                    if (recipientsBcc.length()>0) recipientsBcc.append(", ");
                                    recipientsBcc.append(e.getAddress());
                                }

                                StringBuffer attachments = new StringBuffer();
                                StringBuffer attachmentsID = new StringBuffer();
                                AttachmentCollection attachmentCollection = item.getAttachments();
                                // Names and ids are appended in the same order, so the nth name in
                                // Attachments belongs to the nth id in AttachmentsID.
                                for (Attachment attach : attachmentCollection) {
                                    if (attachments.length()>0) attachments.append(", ");
                                    attachments.append(attach.getName());

                                    if (attachmentsID.length()>0) attachmentsID.append(", ");
                                    attachmentsID.append(attach.getId());
                                }

                                ContentValues values = new ContentValues();
                                // The date is stored as local-time text in this pattern, which
                                // SQLite datetime() in loadEmails can read and sort.
                                SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String itemID = item.getId().getUniqueId();

                                // Create a new row of values to insert.
                                values.put("ItemID", itemID);
                                values.put("ID", sharedID);
                                values.put("Subject", item.getSubject());
                                values.put("Body", item.getBody().toString());
                                values.put("RecipientsTo", recipientsTo.toString());
                                values.put("RecipientsCC", recipientsCC.toString());
                                values.put("RecipientsBcc", recipientsBcc.toString());
                                values.put("Attachments", attachments.toString());
                                values.put("AttachmentsID", attachmentsID.toString());
                                values.put("Options", "");
                                // Status 1 is the value loadEmails filters on, so the new row
                                // appears at the next reload.
                                values.put("Status", 1);
                                values.put("Date", sdfDB.format(item.getDateTimeReceived()));

                                // Insert the new row, returning the primary key value of the new row
                                SMApplication.getDb().insert("Inbox", null, values);

                            }
                            else {
                                // Message already stored, update its ItemID and attachments
                                item.load(new PropertySet(BasePropertySet.IdOnly,
                                        mSubject,
                                        mBody,
                                        mAttachments,
                                        mToRecipients,
                                        mCcRecipients,
                                        mBCcRecipients,
                                        mDateTimeReceived,
                                        mIsRead));

                                EmailMessage message = (EmailMessage) item;
                                StringBuffer attachments = new StringBuffer();
                                StringBuffer attachmentsID = new StringBuffer();
                                AttachmentCollection attachmentCollection = item.getAttachments();
                                for (Attachment attach : attachmentCollection) {
                                    if (attachments.length()>0) attachments.append(", ");
                                    attachments.append(attach.getName());
                                    if (attachmentsID.length()>0) attachmentsID.append(", ");
                                    attachmentsID.append(attach.getId());
                                }

                                ContentValues values = new ContentValues();
                                SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String itemID = item.getId().getUniqueId();

                                values.put("ItemID", itemID);
                                values.put("Attachments", attachments.toString());
                                values.put("AttachmentsID", attachmentsID.toString());

                                // Matches on the share id, so every row with that ID gets the new
                                // values.
                                SMApplication.getDb().update("Inbox", values, "ID=?", new String[]{sharedID});
                            }
                            // The existence cursor is closed for each matching item, in both
                            // branches.
                            inbox.close();
                        }
                    }
                }
            }

            SMApplication.inboxSyncState = tempSyncState;
            // Also persists the value in the PREF_LOCATION preferences. commit writes
            // synchronously, which happens here on the worker thread.
            SMApplication.getAppContext().getSharedPreferences("PREF_LOCATION",0).edit().putString("PREF_INBOX_SYNC_STATE", SMApplication.inboxSyncState).commit();

            hideSyncingLayout();

            CommonUtil.saveLogInDB(LogsEnum.exchange, "Inbox Messages", SMApplication.handleService.logsBuffer.toString());

        } catch (Exception ex) {
            // A failure partway through keeps the rows already written for earlier items, and they
            // show after the reload.
            Log.d("Error", ex.getMessage());
            hideSyncingLayout();
        }
    }

    /**
     * Marks the sync as over. On the main thread it then stops the spinner, reloads from the table
     * (which clears loading) and scrolls back to the saved position unless that position is -1.
     */
    private void hideSyncingLayout(){
        SMApplication.isEmailSyncing = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                loadEmails();
                if (SMApplication.inboxSelectedPosition != -1)
                    listView.setSelectionFromTop(SMApplication.inboxSelectedPosition, SMApplication.inboxTop);
            }
        });
    }

    /**
     * Returns true only when SMApplication.canSendEmail is set. Otherwise it shows a toast, naming
     * the organization policy when policyEnabledForSecureMail is false, and returns false.
     */
    private boolean checkIfWeCanSendEmail() {
        if (!SMApplication.canSendEmail) {
            if (!SMApplication.policyEnabledForSecureMail)
                Toast.makeText(getActivity(), "Secure mail is disabled for this organization", Toast.LENGTH_LONG).show();
            else {
                Toast.makeText(getActivity(), getString(R.string.can_not_send_email_error), Toast.LENGTH_LONG).show();
            }
            return false;
        } else
            return true;
    }

    /**
     * PARAM_EMAIL_TYPE tells SentActivity what to do: 1 here for reply, 2 for forward, 0 for
     * preview, each with the row ID and the Inbox table. Reply and forward need no running sync
     * and send permission.
     */
    private void replyEmailWithID(String emailID){
        if (SMApplication.isEmailSyncing)
            Toast.makeText(getActivity(), "Please wait for the sync process to finish", Toast.LENGTH_SHORT).show();
        else if (checkIfWeCanSendEmail()) {
            Intent intent = new Intent(getActivity(), SentActivity.class);
            intent.putExtra("PARAM_EMAIL_ID", emailID);
            intent.putExtra("PARAM_EMAIL_TYPE", 1);
            intent.putExtra("PARAM_EMAIL_TABLE", "Inbox");
            startActivity(intent);
        }
    }

    private void forwardEmailWithID(String emailID){
        if (SMApplication.isEmailSyncing)
            Toast.makeText(getActivity(), "Please wait for the sync process to finish", Toast.LENGTH_SHORT).show();
        else if (checkIfWeCanSendEmail()) {
            Intent intent = new Intent(getActivity(), SentActivity.class);
            intent.putExtra("PARAM_EMAIL_ID", emailID);
            intent.putExtra("PARAM_EMAIL_TYPE", 2);
            intent.putExtra("PARAM_EMAIL_TABLE", "Inbox");
            startActivity(intent);
        }
    }
    /**
     * Preview needs only that no sync is running; it skips the send permission check.
     */
    private void previewEmailWithID(String emailID){
        if (SMApplication.isEmailSyncing)
            Toast.makeText(getActivity(), "Please wait for the sync process to finish", Toast.LENGTH_SHORT).show();
        else {
            Intent intent = new Intent(getActivity(), SentActivity.class);
            intent.putExtra("PARAM_EMAIL_ID", emailID);
            intent.putExtra("PARAM_EMAIL_TYPE", 0);
            intent.putExtra("PARAM_EMAIL_TABLE", "Inbox");
            startActivity(intent);
        }
    }

    /**
     * Rebuilds the list from Inbox rows with Status 1, newest first by datetime(Date), limited to
     * newOffset rows. A new adapter and callback are created on each call. It always ends by
     * clearing loading, which lets refresh and onScroll start the next page.
     */
    private void loadEmails(){
        String[] projection = {"_id", "ID", "Date", "datetime(Date) as unixdate", "Status", "Body", "Attachments", "RecipientsTo", "RecipientsCC", "RecipientsBcc", "Subject"};
        // The rows shown so far are replaced below, so their cursor is closed.
        if (mAdapter != null)
            mAdapter.changeCursor(null);
        // The limit is newOffset passed as text, for example "20" after two pages.
        cursor = db.query("Inbox", // The table to query
                projection, // The array of columns to return (pass null to get all)
                "Status = ?", // The columns for the WHERE clause
                new String[]{"1"}, // The values for the WHERE clause
                null, // don't group the rows
                null, // don't filter by row groups
                "unixdate DESC", // The sort order
                newOffset + ""
        );
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                noEmailsLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                cursor.moveToFirst();
                mAdapter = new EmailCursorAdapter(getActivity(), cursor, R.layout.layout_email_inbox_entry, R.layout.layout_email_inbox_entry_no_attachments);

                listView.setAdapter(mAdapter);

                // Row actions are routed by the row's ID to the reply, forward and preview
                // methods.
                mAdapter.setCallback(new EmailCursorAdapter.EmailCursorAdapterCallback() {
                    public void replyEmail(String id) {
                        replyEmailWithID(id);
                    }

                    public void forwardEmail(String id) {
                        forwardEmailWithID(id);
                    }

                    public void previewEmail(String id) {
                        previewEmailWithID(id);
                    }
                });
            }
            else{
                // The adapter now holds a null cursor, so its count is 0 and refresh and onPause
                // skip saving a position.
                cursor.close();
                cursor = null;
                listView.setVisibility(View.GONE);
                noEmailsLayout.setVisibility(View.VISIBLE);
            }
        }

        loading = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Restores the offset saved at pause and releases paging. refresh then syncs only when
        // hasMoreEntries is true, and moves offset to newOffset first.
        offset = SMApplication.inboxOffset;
        loading = false;
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the sync flag and the spinner even if a worker thread is still running, so the
        // isEmailSyncing checks in the row actions pass afterwards.
        SMApplication.isEmailSyncing = false;
        swipeRefreshLayout.setRefreshing(false);

        // Saves offset, the offset of the last page requested, while refresh saves newOffset.
        if (mAdapter != null && mAdapter.getCount() > 0){
            int index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
            SMApplication.inboxSelectedPosition = index;
            SMApplication.inboxTop = top;
            SMApplication.inboxOffset = offset;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Closes the cursor from the last loadEmails call, which the adapter still holds.
        if (cursor != null)
            cursor.close();
    }
}
