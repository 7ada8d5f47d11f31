/*
 * Builds the compose form prefilled to forward a stored email. It reads the row whose ID matches
 * the email ID from the named table and sets a "Fwd: " subject and the HTML body. It also adds one
 * attachment entry per listed attachment name, paired by position with its attachment ID. The ID
 * and table arrive as fragment arguments and are saved again in onSaveInstanceState, so a
 * recreated fragment reloads the same row.
 */
package com.vallavio.securemail.Ui.SentItems;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallavio.securemail.OBJs.AttachFileObj;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.CreateEmail.EmailCreateFragment;

public class ForwardEmailFragment extends EmailCreateFragment {
	private String itemID=null;
	private String table=null;

	/**
	 * Stores the email ID and table name under the keys that onCreateView and onSaveInstanceState
	 * read back.
	 */
	public static ForwardEmailFragment newInstance(String emailID,String table) {
		ForwardEmailFragment forwardEmailFragment = new ForwardEmailFragment();
		Bundle args = new Bundle();
		args.putString("PARAM_EMAIL_ID", emailID);
		args.putString("PARAM_EMAIL_TABLE", table);
		forwardEmailFragment.setArguments(args);
		return forwardEmailFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inherited compose view is built first; everything below only fills it in.
		View rootView = super.onCreateView(inflater,container,savedInstanceState);
		toolbarTitle.setText("Forward");

		Bundle args=getArguments();
		emailID=args.getString("PARAM_EMAIL_ID");
		// Saved state is consulted only when the arguments lack the value.
		if (emailID==null && savedInstanceState!=null) {
			emailID=savedInstanceState.getString("PARAM_EMAIL_ID");
		}
		table=args.getString("PARAM_EMAIL_TABLE");
		if (table==null && savedInstanceState!=null) {
			table=savedInstanceState.getString("PARAM_EMAIL_TABLE");
		}

		// Setup the details view
		if (emailID != null && table != null) {
			SQLiteDatabase db= SMApplication.getDb();
			//Select the email from DB
			Cursor cursor= db.rawQuery("Select * from "+table+" where ID =?",new String[]{emailID});
			if (cursor !=null) {
				// The email may have been deleted meanwhile: the form then stays empty.
				if (!cursor.moveToFirst()) {
					cursor.close();
					return rootView;
				}
				// Add the ItemID
				itemID=cursor.getString(cursor.getColumnIndex("ItemID"));

				// Subject
				String subjectString=cursor.getString(cursor.getColumnIndex("Subject")).replace("Re:","").replace("Fwd:","");
				// Every "Re:" and "Fwd:" anywhere in the subject is removed before one "Fwd: " is
				// prefixed, so "Re: Fwd: Plan" becomes "Fwd:   Plan".
				subject.setText("Fwd: "+ subjectString);

				// Message
				String message=cursor.getString(cursor.getColumnIndex("Body"));
				// The body is stored as HTML and rendered into styled text for the message field.
				msg.setText(Html.fromHtml(message));

				// Attachment
				String attachmentString=cursor.getString(cursor.getColumnIndex("Attachments"));
				String attachmentIDString=cursor.getString(cursor.getColumnIndex("AttachmentsID"));
				// Names and IDs are two comma-separated lists matched by index, so "a.pdf, b.png"
				// with "id1,id2" yields two entries; an empty name list adds none.
				if (attachmentString.length() != 0) {
					String[] attachmentArray=attachmentString.split(",");
					String[] attachmentIDArray=attachmentIDString.split(",");
					for (int i = 0; i < attachmentArray.length ; i++) {
						AttachFileObj afo=new AttachFileObj();
						afo.name=attachmentArray[i].trim();
						afo.emailItemID=itemID;
						afo.attachmentItemID=attachmentIDArray[i].trim();
						// Each entry is kept in attachmentUriList and also shown as a token in the
						// form.
						attachmentUriList.add(afo);

						addAtachmentToView(afo);

					}
				}

				cursor.close();
			}
		}
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written back under the argument keys so the fallback in onCreateView finds them after
		// recreation.
		outState.putString("PARAM_EMAIL_ID",emailID);
		outState.putString("PARAM_EMAIL_TABLE",table);
	}
}
