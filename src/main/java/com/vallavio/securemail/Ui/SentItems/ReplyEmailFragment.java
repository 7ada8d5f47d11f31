/*
 * Builds a reply form on top of the email composer: the parent's view is created first, then the
 * stored email named by an ID and a table name is read, and its subject, HTML body and recipient
 * lists are copied into the inherited form fields. The ID and table travel in the fragment
 * arguments set by newInstance. They are also written to the saved state, so onCreateView can fall
 * back to them when an argument is missing.
 */
package com.vallavio.securemail.Ui.SentItems;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.CreateEmail.EmailCreateFragment;

public class ReplyEmailFragment extends EmailCreateFragment {

    private String itemID=null;
    private String table=null;

    /**
     * Both values are needed for onCreateView to load anything; if either is null, the composer
     * opens with only the Reply title set.
     */
    public static ReplyEmailFragment newInstance(String emailID, String table) {
        ReplyEmailFragment f = new ReplyEmailFragment();

        Bundle args = new Bundle();
        args.putString("PARAM_EMAIL_ID", emailID);
        args.putString("PARAM_EMAIL_TABLE", table);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the composer view first; this method only fills in its inherited
        // fields afterwards and returns that same view.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        toolbarTitle.setText("Reply");

        Bundle bundle = getArguments();
        emailID = bundle.getString("PARAM_EMAIL_ID");
        // The saved state is consulted only when the argument is absent, so an ID passed through
        // newInstance always wins.
        if (emailID == null && savedInstanceState != null) {
            emailID = savedInstanceState.getString("PARAM_EMAIL_ID");
        }

        table = bundle.getString("PARAM_EMAIL_TABLE");
        if (table == null && savedInstanceState != null) {
            table = savedInstanceState.getString("PARAM_EMAIL_TABLE");
        }

        if (emailID != null && table != null) {
            // Emails
            SQLiteDatabase db;
            db = SMApplication.getDb();
            // The table name cannot be bound as a parameter, so it is quoted as an identifier
            Cursor cursor = db.rawQuery("Select * from \"" + table.replace("\"", "\"\"") + "\" where ID =?", new String[]{emailID});
            if (cursor != null) {
                // The email may have been deleted meanwhile: the form then stays empty.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return rootView;
                }
                itemID = cursor.getString(cursor.getColumnIndex("ItemID"));
                // Every "Re:" and "Fwd:" anywhere in the subject is removed before a single "Re: "
                // prefix is added, so prefixes do not stack; for example "Re: Fwd: Hello" becomes
                // "  Hello" after both replaces and is shown as "Re:   Hello".
                String subjectString = cursor.getString(cursor.getColumnIndex("Subject")).replace("Re:", "");
                subjectString = subjectString.replace("Fwd:", "");
                subject.setText("Re: " + subjectString);
                String message = cursor.getString(cursor.getColumnIndex("Body"));
                // The stored body is HTML and is rendered into the message field as styled text
                // rather than raw markup.
                msg.setText(Html.fromHtml(message));
                // Recipient columns hold comma-separated addresses; each is trimmed and used as
                // both address and display name. Blank entries are skipped, as an empty column
                // splits into [""].
                String[] contactToArray = cursor.getString(cursor.getColumnIndex("RecipientsTo")).split(",");
                int i=0;
                ContactObj co;
                for(i=0; i<contactToArray.length;i++){
                    if (contactToArray[i].trim().length() == 0) continue;
                    co = new ContactObj();
                    co.email=contactToArray[i].trim();
                    co.name=contactToArray[i].trim();
                    recipientsToEmail.addObject(co);
                }

                String[] contactCCArray = cursor.getString(cursor.getColumnIndex("RecipientsCC")).split(",");
                for(i=0; i<contactCCArray.length;i++){
                    if (contactCCArray[i].trim().length() == 0) continue;
                    co = new ContactObj();
                    co.email=contactCCArray[i].trim();
                    co.name=contactCCArray[i].trim();
                    recipientsCCEmail.addObject(co);
                }

                String[] contactBCCArray = cursor.getString(cursor.getColumnIndex("RecipientsBcc")).split(",");
                for(i=0; i<contactBCCArray.length;i++){
                    if (contactBCCArray[i].trim().length() == 0) continue;
                    co = new ContactObj();
                    co.email=contactBCCArray[i].trim();
                    co.name=contactBCCArray[i].trim();
                    recipientsBccEmail.addObject(co);
                }
                // Closed only after every column has been read; the empty-result branch above
                // closes the cursor on its own before returning.
                cursor.close();
            }
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Paired with the fallbacks in onCreateView, so the email and table can be recovered when
        // the arguments lack them.
        outState.putString("PARAM_EMAIL_ID", emailID);
        outState.putString("PARAM_EMAIL_TABLE", table);
    }
}
