/*
 * Turns each row of an email cursor into a swipeable list row showing the date, subject,
 * recipients, a text preview and any attachment tokens. getItemViewType splits rows by whether the
 * Attachments column is empty. newView inflates the matching layout and caches its views in a
 * holder keyed by that layout id, and bindView fills the holder from the cursor's current row.
 * Reply, forward and preview taps pass the row's ID column to the callback set with setCallback,
 * and do nothing while no callback is set. Swipe open or closed state is kept per email ID by a
 * ViewBinderHelper, which saveStates and restoreStates carry through a Bundle.
 */
package com.vallavio.securemail.Adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;
import com.vallavio.securemail.R;
import com.vallavio.securemail.Util.CommonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Uses two row layouts chosen by getItemViewType: type 0 (attachmentsLayoutID) for emails with
 * attachments, type 1 (noAttachmentsLayoutID) for emails without.
 */
public class EmailCursorAdapter extends CursorAdapter {
    private Context mContext;
    private EmailCursorAdapterCallback mCallback;
    /**
     * Remembers which rows' swipe layouts are open, keyed by email ID, so a recycled row opens or
     * closes to match the email it now shows.
     */
    private final ViewBinderHelper binderHelper;
    private int attachmentsLayoutID,
            noAttachmentsLayoutID;

    public interface EmailCursorAdapterCallback
    {
        public void replyEmail(String emailId);
        public void forwardEmail(String emailId);
        public void previewEmail(String emailId);
    }

    public void setCallback(EmailCursorAdapterCallback callback)
    {
        mCallback = callback;
    }

    /**
     * Both layouts must contain every view that bindView uses without a null check: the date,
     * subject, recipients, extra recipients, reply, forward, swipe and main layouts.
     */
    public EmailCursorAdapter(Context context, Cursor c,int attachmentsLayoutID,int noAttachmentsLayoutID) {
        super(context, c);
        mContext = context;
        this.binderHelper = new ViewBinderHelper();

        this.attachmentsLayoutID = attachmentsLayoutID;
        this.noAttachmentsLayoutID = noAttachmentsLayoutID;
    }

    public EmailCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        mContext = context;
        this.binderHelper = new ViewBinderHelper();
    }

    public EmailCursorAdapter(Context context, Cursor c, int attachmentsLayoutID, int noAttachmentsLayoutID, int flags) {
        super(context, c, flags);
        mContext = context;
        this.binderHelper = new ViewBinderHelper();

        this.attachmentsLayoutID = attachmentsLayoutID;
        this.noAttachmentsLayoutID = noAttachmentsLayoutID;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // The framework has already moved the cursor to the row being built, so the type is read
        // from that row.
        int type = this.getItemViewType(cursor);
        if (type == 0) {
            view = inflater.inflate(this.attachmentsLayoutID, parent, false);
        } else {
            view = inflater.inflate(this.noAttachmentsLayoutID, parent, false);
        }

        ViewHolder holder = new ViewHolder();
        holder.dateTimeTextView = (TextView) view.findViewById(R.id.dateTextView);
        holder.subjectText = (TextView) view.findViewById(R.id.subjectTextView);
        holder.extraRecipients = (TextView) view.findViewById(R.id.extraRecipients);
        holder.recipientsTextView = (TextView) view.findViewById(R.id.recipientsTextView);
        holder.messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        holder.attachmentLayout = (LinearLayout) view.findViewById(R.id.attachmentLayout);
        holder.filesLayout = (LinearLayout) view.findViewById(R.id.filesLayout);
        holder.replyView = view.findViewById(R.id.replyLayout);
        holder.forwardView = view.findViewById(R.id.forwardLayout);
        holder.swipeLayout =(SwipeRevealLayout) view.findViewById(R.id.swipe_layout);
        holder.mainLayout = view.findViewById(R.id.mainLayout);

        // Each layout id also serves as the tag key, so bindView must work out the same type to
        // find the holder.
        if (type == 0) {
            view.setTag(this.attachmentsLayoutID, holder);
        } else {
            view.setTag(this.noAttachmentsLayoutID, holder);
        }

        return view;
    }



    @Override
    public void bindView(final View view, Context context, final Cursor cursor) {
        // The framework recycles views by getItemViewType, so the view passed in was built for
        // this same type and the key matches the one newView used.
        int type = this.getItemViewType(cursor);
        final ViewHolder holder;
        if (type == 0)
            holder =(ViewHolder)view.getTag(this.attachmentsLayoutID);
        else
            holder =(ViewHolder)view.getTag(this.noAttachmentsLayoutID);



        String subject = cursor.getString(cursor.getColumnIndex("Subject"));
        holder.subjectText.setText(subject);
        // Binding by email ID brings back this email's swipe state rather than the state left by
        // the row's previous email.
        binderHelper.bind(holder.swipeLayout, cursor.getString(cursor.getColumnIndex("ID")));

        // The ID is kept in the view's tag and read when the click happens. Replacing the listener
        // on each bind therefore keeps the action aimed at the current email.
        holder.replyView.setTag(cursor.getString(cursor.getColumnIndex("ID")));
        holder.replyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.close(true);
                if (mCallback != null)
                    mCallback.replyEmail((String)v.getTag());
            }
        });


        holder.forwardView.setTag(cursor.getString(cursor.getColumnIndex("ID")));
        holder.forwardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.swipeLayout.close(true);
                if (mCallback != null)
                    mCallback.forwardEmail((String)v.getTag());
            }
        });

        holder.mainLayout.setTag(cursor.getString(cursor.getColumnIndex("ID")));
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null)
                    mCallback.previewEmail((String)v.getTag());
            }
        });


        // Only the attachments layout has this view. For other rows the holder field is null.
        if (holder.attachmentLayout != null) {
            holder.attachmentLayout.setTag(cursor.getString(cursor.getColumnIndex("ID")));
            holder.attachmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null)
                        mCallback.previewEmail((String) v.getTag());
                }
            });
        }

        String dateTime = cursor.getString(cursor.getColumnIndex("Date"));
        // The stored 24-hour text is reformatted as day, short month, year and 12-hour time with
        // an AM/PM marker, in the default locale. On a ParseException the date view keeps whatever
        // text it already had.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date = sdf.parse(dateTime);
            SimpleDateFormat newDateFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a");
            holder.dateTimeTextView.setText(newDateFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (holder.messageTextView != null )
        {
            // Preview shows the first line, or at most 20 characters
            String msg = Html.fromHtml(cursor.getString(cursor.getColumnIndex("Body"))).toString();
            // Html.fromHtml turns the HTML body into plain text, and markup such as br becomes
            // newlines. For "Hi team\nSee below" the preview is "Hi team". The first line has no
            // length cap, but a body with no newline is cut to 20 characters.
            if (msg.contains("\n")) {
                int idx = msg.indexOf("\n");
                holder.messageTextView.setText(msg.substring(0, idx));
            } else {
                int previewLength = msg.length();
                if (previewLength > 20)
                    previewLength = 20;
                holder.messageTextView.setText(msg.substring(0, previewLength));
            }
        }

        String contactToString =  cursor.getString(cursor.getColumnIndex("RecipientsTo"));
        String contactCCString =  cursor.getString(cursor.getColumnIndex("RecipientsCC"));
        String contactBCCString =  cursor.getString(cursor.getColumnIndex("RecipientsBcc"));

        // A comma-joined list such as "p,q" is shown as "p, q".
        contactToString = contactToString.replace(",", ", ");

        holder.recipientsTextView.setText(contactToString);
        // Visibility is reset first because a recycled row may have hidden the counter for an
        // earlier email.
        holder.extraRecipients.setVisibility(View.VISIBLE);
        if (contactCCString.length() == 0 && contactBCCString.length() == 0 ) {
            holder.extraRecipients.setVisibility(View.GONE);
        }
        else {
            // Splitting an empty string yields one element, so subtract it again
            String[] ccEmails = contactCCString.split(",");
            String[] bccEmails = contactBCCString.split(",");
            // Example: CC "p,q" and an empty BCC give 2 + 1 = 3 elements. The empty BCC then
            // subtracts one, so the badge shows 2.
            int  extraEmails = ccEmails.length + bccEmails.length;
            if (contactCCString.length() == 0)
                extraEmails--;
            if (contactBCCString.length() == 0)
                extraEmails--;
            if (extraEmails > 0)
                holder.extraRecipients.setText(extraEmails + "");
            else
                holder.extraRecipients.setVisibility(View.GONE);
        }

        // Only the attachments layout has a files section. This branch also uses attachmentLayout
        // without a null check.
        if (holder.filesLayout != null)
        {
            String attachmentString = cursor.getString(cursor.getColumnIndex("Attachments"));
            if (attachmentString.length() == 0) {
                holder.filesLayout.setVisibility(View.GONE);
            } else {
                holder.filesLayout.setVisibility(View.VISIBLE);

                // Clearing first keeps a recycled row from piling up tokens left over from the
                // email it showed before.
                if (holder.attachmentLayout.getChildCount() > 0)
                    holder.attachmentLayout.removeAllViews();

                LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Each comma-separated entry is trimmed and passed to CommonUtil for its display
                // name and icon. The shared token layout's remove button is hidden, since this
                // list offers no removal.
                String[] attachmentArray = attachmentString.split(",");
                for (int i = 0; i < attachmentArray.length; i++)
                {
                    View v = layoutInflater.inflate(R.layout.attachment_token, null);
                    TextView name = (TextView)v.findViewById(R.id.fileText);
                    name.setText(CommonUtil.getNameForAttachment(attachmentArray[i].trim()));
                    FrameLayout removeLayout = (FrameLayout)v.findViewById(R.id.removeLayout);
                    removeLayout.setVisibility(View.GONE);
                    ImageView fileImage = (ImageView)v.findViewById(R.id.fileImage);
                    fileImage.setImageResource(CommonUtil.getImageResource(attachmentArray[i].trim()));
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    // Every token after the first gets a 10-pixel left margin. setMargins takes
                    // pixels, not dp.
                    if (i > 0) {
                        param.setMargins(10, 0, 0, 0);
                        holder.attachmentLayout.addView(v, param);
                    } else {
                        holder.attachmentLayout.addView(v, param);
                    }

                    v.setTag(cursor.getString(cursor.getColumnIndex("ID")));
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCallback != null)
                                mCallback.previewEmail((String)v.getTag());
                        }
                    });


                }
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem moves the cursor to the position and returns it, so the helper
        // below reads that row.
        Cursor cursor = (Cursor)getItem(position);
        return this.getItemViewType(cursor);
    }

    // 0 for emails with attachments, 1 for emails without
    private int getItemViewType(Cursor cursor)
    {
        // Returns 0 when the Attachments column is non-empty and 1 otherwise. newView and bindView
        // depend on these exact values, and getViewTypeCount must match how many there are.
        String attachmentString = cursor.getString(cursor.getColumnIndex("Attachments"));
        return attachmentString.length() != 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Call this when the host saves its state so that open swipe rows survive recreation.
     * restoreStates reads the same Bundle back.
     */
    public void saveStates(Bundle outState)
    {
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState)
    {
        binderHelper.restoreStates(inState);
    }

    private class ViewHolder {
        TextView dateTimeTextView;
        TextView subjectText;
        TextView extraRecipients;
        TextView recipientsTextView;
        TextView messageTextView;
        LinearLayout attachmentLayout;
        LinearLayout filesLayout;
        View replyView;
        View forwardView;
        View mainLayout;
        SwipeRevealLayout swipeLayout;
    }
}
