/*
 * Shows one stored email read-only. The row with the given ID from the given table fills the
 * subject, the To line, a collapsed "+ N more" count that expands into CC and BCC rows, a
 * reformatted date, the HTML body and one tappable token per attachment. Reply and forward are
 * reached through the reply button, a popup menu behind the more button, or an actions panel. The
 * button and menu paths first check that sending is allowed, then pass a new fragment to the
 * hosting SentActivity. Tapping an attachment validates the token, then opens a local copy if one
 * exists; otherwise it downloads the file on a background thread and opens it on the main thread.
 */
package com.vallavio.securemail.Ui.SentItems;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.vallavio.securemail.Enums.LogsEnum;
import com.vallavio.securemail.OBJs.AttachFileObj;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.CreateEmail.EmailActivity;
import com.vallavio.securemail.Ui.EWS.EWSAttachment;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import microsoft.exchange.webservices.data.property.complex.EWSFileAttachment;

public class PreviewEmailFragment extends Fragment implements PopupMenu.OnMenuItemClickListener,PopupMenu.OnDismissListener, PopupWindow.OnDismissListener {

	/**
	 * Together with table, identifies the shown row; both are passed on to reply and forward
	 * fragments, and emailID also names the attachment folder.
	 */
	private String emailID;
	private String table;
	private TextView subject;
	private TextView extraRecipients;
	private LinearLayout showLessLayout;
	private TextView msg;
	/**
	 * Read from the row's ItemID column and given to EWSFileAttachment as the owning item when an
	 * attachment is downloaded.
	 */
	private String itemID = null;
	private LinearLayout ccLayout;
	private LinearLayout bccLayout;
	private TextView recipientsCCEmail;
	private TextView recipientsBccEmail;
	private LinearLayout actionsLayout;
	private PopupMenu popup;
	/**
	 * Wraps the popup's menu so it can be shown with icons; the more button shows this helper
	 * rather than the PopupMenu itself.
	 */
	private MenuPopupHelper menuPopupHelper;
	private ImageButton replyBtn;
	/**
	 * True while the CC and BCC rows are expanded; toLayout expands only when false, and
	 * showLessLayout resets it.
	 */
	private boolean showExtraRecipientsLayout = false;
	private ArrayList<AttachFileObj> attachmentUriList;
	public static PreviewEmailFragment newInstance(String emailID,String table) {
		PreviewEmailFragment previewEmailFragment = new PreviewEmailFragment();
		Bundle args = new Bundle();
		args.putString("PARAM_EMAIL_ID", emailID);
		args.putString("PARAM_EMAIL_TABLE", table);
		previewEmailFragment.setArguments(args);
		return previewEmailFragment;
	}

	@Override
	public void onDismiss(PopupMenu menu) {
		// Restores the reply button that the more button hid while the menu was open.
		replyBtn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDismiss() {
		// Dismissal reported by the menu helper's popup window, which also restores the reply
		// button.
		replyBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Reply and forward items count as handled even when the send check fails, so the menu closes
	 * either way; any other item returns false.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean handled = true;

		// The host is assumed to be a SentActivity, which loads the next fragment onto the back
		// stack.
		SentActivity sa = (SentActivity) getActivity();
		replyBtn.setVisibility(View.VISIBLE);
		switch (item.getItemId()) {
			case R.id.replyItem:
				if (checkIfWeCanSendEmail()) {
					ReplyEmailFragment replyEmailFragment = ReplyEmailFragment.newInstance(emailID,table);
					sa.loadFragment(replyEmailFragment,true,"");
				}
				break;
			case R.id.forwardItem:
				if (checkIfWeCanSendEmail()) {
					ForwardEmailFragment forwardEmailFragment = ForwardEmailFragment.newInstance(emailID,table);
					sa.loadFragment(forwardEmailFragment,true,"");
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled;
	}

	private String TAG="demo";
	private ColorPickerOperation colorPickerOp=null;
	private ArrayList<Effect<?>> effects=new ArrayList<Effect<?>>();
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_preview_email, container, false);
		// A fresh list is made each time the view is created.
		attachmentUriList=new ArrayList<AttachFileObj>();
        // Get the email ID
		Bundle args=getArguments();
		// Arguments take priority; saved state fills in only a missing value.
		emailID=args.getString("PARAM_EMAIL_ID");
		if (emailID==null && savedInstanceState!=null) {
			emailID=savedInstanceState.getString("PARAM_EMAIL_ID");
		}
		table=args.getString("PARAM_EMAIL_TABLE");
		if (table==null && savedInstanceState!=null) {
			table=savedInstanceState.getString("PARAM_EMAIL_TABLE");
		}

		Button backBtn=(Button)rootView.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back closes the whole activity, not just this fragment.
				getActivity().finish();
			}
		});

		final Button moreBtn=(Button)rootView.findViewById(R.id.moreBtn);
		moreBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menuPopupHelper.show();
				// Hidden while the menu is open; both onDismiss callbacks show it again.
				replyBtn.setVisibility(View.GONE);

			}
		});
		popup = new PopupMenu(getActivity(), moreBtn);
		popup.setOnMenuItemClickListener(this);
		popup.setOnDismissListener(this);
		MenuInflater menuInflater = popup.getMenuInflater();
		menuInflater.inflate(R.menu.actions_preview_email, popup.getMenu());
		// The popup's menu is cast to MenuBuilder because MenuPopupHelper takes one;
		// setForceShowIcon then makes item icons visible.
		menuPopupHelper = new MenuPopupHelper(getContext(), (MenuBuilder) popup.getMenu(), moreBtn, true, R.attr.actionOverflowMenuStyle);
		menuPopupHelper.setForceShowIcon(true);
		// The helper's dismissal is routed to the no-argument onDismiss.
		menuPopupHelper.setOnDismissListener(this);

		replyBtn=(ImageButton)rootView.findViewById(R.id.replyBtn);
		replyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkIfWeCanSendEmail()) {
					ReplyEmailFragment replyEmailFragment = ReplyEmailFragment.newInstance(emailID, table);
					((SentActivity) getActivity()).loadFragment(replyEmailFragment, true, "");
				}
			}
		});

		actionsLayout=(LinearLayout)rootView.findViewById(R.id.actionsLayout);
		// The actions panel starts invisible; tapping the panel itself hides it and brings back
		// the reply button.
		actionsLayout.setVisibility(View.INVISIBLE);
		actionsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionsLayout.setVisibility(View.GONE);
				replyBtn.setVisibility(View.VISIBLE);

			}
		});

		LinearLayout replyLayout=(LinearLayout)rootView.findViewById(R.id.replyLayout);
		replyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionsLayout.setVisibility(View.GONE);
				ReplyEmailFragment replyEmailFragment= ReplyEmailFragment.newInstance(emailID,table);
				((SentActivity) getActivity()).loadFragment(replyEmailFragment, true,"");
			}
		});
		LinearLayout forwardLayout=(LinearLayout)rootView.findViewById(R.id.forwardLayout);
		forwardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionsLayout.setVisibility(View.GONE);
				ForwardEmailFragment forwardEmailFragment= ForwardEmailFragment.newInstance(emailID,table);
				((SentActivity) getActivity()).loadFragment(forwardEmailFragment, true,"");
			}
		});
		subject=(TextView)rootView.findViewById(R.id.subjectTextView);
		final TextView recipientsToEmail=(TextView)rootView.findViewById(R.id.recipientsToEmail);
		TextView dateTimeTextView=(TextView)rootView.findViewById(R.id.dateTimeTextView);

		extraRecipients= (TextView) rootView.findViewById(R.id.extraRecipients);
		ccLayout = (LinearLayout) rootView.findViewById(R.id.ccLayout);
		recipientsCCEmail= (TextView) rootView.findViewById(R.id.recipientsCCEmail);

		bccLayout = (LinearLayout) rootView.findViewById(R.id.bccLayout);
		recipientsBccEmail= (TextView) rootView.findViewById(R.id.recipientsBccEmail);

		LinearLayout toLayout= (LinearLayout) rootView.findViewById(R.id.toLayout);
		toLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Expands only once; a second tap does nothing until "show less" collapses the
				// rows.
				if (!showExtraRecipientsLayout) {
					showExtraRecipientsLayout = true;
					extraRecipients.setVisibility(View.GONE);
					// A CC or BCC row appears only when its text is non-empty, so an email with
					// only CC never shows an empty BCC row.
					if (recipientsCCEmail.length() != 0) {
						ccLayout.setVisibility(View.VISIBLE);
					}
					if (recipientsBccEmail.length() != 0) {
						bccLayout.setVisibility(View.VISIBLE);
					}
					showLessLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		// Assigned after the toLayout listener is set; that listener reads the field only when
		// clicked, by which time it is set.
		showLessLayout= (LinearLayout) rootView.findViewById(R.id.showLessLayout);
		showLessLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
		msg=(TextView)rootView.findViewById(R.id.msgText);
		LinearLayout attachmentLayout= (LinearLayout) rootView.findViewById(R.id.attachmentLayout);

		msg.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
				// Clearing the menu removes the long-press text actions on the body.
				contextMenu.clear();
			}
		});

		// Setup the details view
		if (emailID != null && table != null) {
			SQLiteDatabase db= SMApplication.getDb();
			//Select the email from DB
			Cursor cursor= db.rawQuery("Select * from "+table+" where ID =?",new String[]{emailID});
			if (cursor !=null) {
				// The email may have been deleted meanwhile: the preview then stays empty.
				if (!cursor.moveToFirst()) {
					// With no matching row, the view is returned without content.
					cursor.close();
					return rootView;
				}
				// Subject
				subject.setText(cursor.getString(cursor.getColumnIndex("Subject")));

				String contactToString=cursor.getString(cursor.getColumnIndex("RecipientsTo"));
				recipientsToEmail.setText(contactToString);

				String contactCCString=cursor.getString(cursor.getColumnIndex("RecipientsCC"));
				String contactBCCString=cursor.getString(cursor.getColumnIndex("RecipientsBcc"));

				// With neither CC nor BCC there is nothing to expand, so the count and "show less"
				// are hidden.
				if (contactCCString.length() == 0 && contactBCCString.length() == 0) {
					extraRecipients.setVisibility(View.GONE);
					showLessLayout.setVisibility(View.GONE);
				} else {
					String[] ccEmails=contactCCString.split(",");
					String[] bccEmails=contactBCCString.split(",");
					// Splitting an empty string yields one empty element, hence the decrement per
					// empty list: CC "a@x,b@x" and BCC "" give 2 + 1 - 1 = 2, shown as "+ 2 more".
					int extraEmails= ccEmails.length + bccEmails.length;
					if (contactCCString.length() == 0) {
						extraEmails--;
					}
					if (contactBCCString.length() == 0) {
						extraEmails--;
					}

					extraRecipients.setText("+ " + extraEmails + " more");

					recipientsCCEmail.setText(contactCCString);
					recipientsBccEmail.setText(contactBCCString);

				}

				// Extra rows always start collapsed, whatever the branch above did.
				ccLayout.setVisibility(View.GONE);
				bccLayout.setVisibility(View.GONE);
				showLessLayout.setVisibility(View.GONE);

				itemID=cursor.getString(cursor.getColumnIndex("ItemID"));

				String dateTime=cursor.getString(cursor.getColumnIndex("Date"));
				try {
					// Converts the stored year-month-day 24-hour text into day, short month, year
					// and 12-hour time with AM/PM; on a parse error the date view keeps its layout
					// text.
					Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
					SimpleDateFormat newDateFormat = new SimpleDateFormat("dd MMM yyyy, hh:mm a");
					dateTimeTextView.setText(newDateFormat.format(date));

				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Message
				String message=cursor.getString(cursor.getColumnIndex("Body"));
				msg.setText(Html.fromHtml(message));

				// Attachment
				String attachmentString=cursor.getString(cursor.getColumnIndex("Attachments"));
				String attachmentIDString=cursor.getString(cursor.getColumnIndex("AttachmentsID"));
				// With no attachments the whole strip is hidden.
				if (attachmentString.length() == 0) {
					attachmentLayout.setVisibility(View.GONE);
				} else {
					LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// Names and IDs are parallel comma-separated lists matched by index and
					// trimmed, e.g. "a.pdf, b.png" with "id1,id2" gives two tokens.
					String[] attachmentArray=attachmentString.split(",");
					String[] attachmentIDArray=attachmentIDString.split(",");

					for (int i = 0; i < attachmentArray.length ; i++) {
						View v= layoutInflater.inflate(R.layout.attachment_token,null);
						TextView name=(TextView) v.findViewById(R.id.fileText);
						name.setText(CommonUtil.getNameForAttachment(attachmentArray[i].trim()));
						// Hide the remove layout
						FrameLayout removeLayout=(FrameLayout)v.findViewById(R.id.removeLayout);
						// The token's remove control is hidden because this view cannot change the
						// email.
						removeLayout.setVisibility(View.GONE);
						// Set the image
						ImageView fileImage=(ImageView) v.findViewById(R.id.fileImage);
						fileImage.setImageResource(CommonUtil.getImageResource(attachmentArray[i].trim()));
						// Setup Tag
						final EWSAttachment ewsAttachment=new EWSAttachment();
						ewsAttachment.itemName=attachmentArray[i].trim();
						ewsAttachment.itemID=attachmentIDArray[i].trim();
						v.setTag(ewsAttachment);
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								final EWSAttachment ewsAttachment = (EWSAttachment)v.getTag();
								getAttachment(ewsAttachment);
							}
						});
						LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
						// Leaves a 10-pixel gap to the left of each token.
						param.setMargins(10,0,0,0);
						attachmentLayout.addView(v,param);
					}
				}

				cursor.close();

			}
		}

		return rootView;
	}

	/**
	 * Returns SMApplication.canSendEmail; when false it shows a long toast, the
	 * disabled-organization text if the secure mail policy is off, otherwise the generic resource
	 * string.
	 */
	private boolean checkIfWeCanSendEmail() {
		boolean canSend=true;
		if (!SMApplication.canSendEmail ) {
			String error;

			if (!SMApplication.policyEnabledForSecureMail) {
				error="Secure mail is disabled for this organization";
			} else{
				error=getString(R.string.can_not_send_email_error);
			}
			Toast.makeText(getActivity(),error,Toast.LENGTH_LONG).show();
			canSend=false;
		}
		return canSend;
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("PARAM_EMAIL_ID",emailID);
		outState.putString("PARAM_EMAIL_TABLE",table);

	}

	/**
	 * Runs only after the token check reports back. On Android M and later, a missing storage
	 * write permission is requested and the call ends; a later tap repeats the whole lookup. A
	 * cached copy under either the plain name or its HTML variant opens at once; otherwise the
	 * file is fetched.
	 */
	private void getAttachment(final EWSAttachment ewsAttachment) {
		SMApplication.handleService.validateToken(new HandleService.HandleServiceTokenCallback() {
			@Override
			public void isValid(boolean isValid) {
				// Check if write permission is needed
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
					if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},EmailActivity.PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
						return;
					}
				}
				final File attachmentFolder= CommonUtil.createFolderForAttachments(emailID);
				final String name=ewsAttachment.itemName;

				String ext=null;
				// An extension is taken only when the dot is neither first nor last: "report.PDF"
				// gives ext "pdf" and htmlAttachment "report_pdf.html", while "notes" gives
				// "notes.html".
				int i=name.lastIndexOf('.');
				if (i > 0 && i < name.length() - 1) {
					ext = name.substring(i + 1).toLowerCase();
				}
				String htmlAttachment=name;
				if (ext != null) {
					htmlAttachment=name.substring(0,i)+"_"+ext;
				}
				htmlAttachment+=".html";
				String[] children = attachmentFolder.list();
				File fileName=null;
				// The first folder entry matching either the plain name or the HTML variant is
				// opened.
				for (int j = 0; j < children.length; j++) {
					if (children[j].equals(name) || children[j].equals(htmlAttachment)) {
						fileName=new File(attachmentFolder,children[j]);
						break;
					}
				}
				if (fileName!=null) {
					SentActivity sentActivity=(SentActivity)getActivity();
					sentActivity.openAttachment(fileName,name);
				} else {
					final ProgressDialog pd=new ProgressDialog(getActivity());
					pd.setMessage("loading");
					// Not cancelable, so the user waits for the download to finish or fail.
					pd.setCancelable(false);
					pd.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The shared log buffer is cleared, filled during this download, and
							// written to the log table at the end.
							SMApplication.handleService.logsBuffer.setLength(0);
							SMApplication.handleService.logsBuffer.append("Getting file "+name+" from EWS\n");
							final File fileName=new File(attachmentFolder,name);
							// Canonical paths reject a name such as "../x" that would resolve
							// outside the email's attachment folder; the attempt is logged and
							// nothing is downloaded.
							if (!isInFolder(attachmentFolder, fileName)) {
								SMApplication.handleService.logsBuffer.append("Invalid attachment name");
								pd.dismiss();
								CommonUtil.saveLogInDB(LogsEnum.exchange,"Attachment",SMApplication.handleService.logsBuffer.toString());
								return;
							}
							EWSFileAttachment ewsFileAttachment;
							try {
								ewsFileAttachment = new EWSFileAttachment(itemID);
								ewsFileAttachment.setName(name);
								ewsFileAttachment.setId(ewsAttachment.itemID);
								// Deleting and recreating starts from an empty file before load
								// writes to that path.
								fileName.delete();
								fileName.createNewFile();

								ewsFileAttachment.load(fileName.getAbsolutePath());
								// The dialog and the opening of the file are UI work, so they are
								// posted to the main thread.
								Handler handle = new Handler(Looper.getMainLooper());
								handle.post(new Runnable() {
									@Override
									public void run() {
										// The screen was recreated meanwhile (e.g. rotated): its dialog went
										// with it, and a tap on the new screen opens the file.
										if (getActivity() == null) {
											return;
										}
										pd.dismiss();
										SentActivity sentActivity=(SentActivity)getActivity();
										sentActivity.openAttachment(fileName,name);
									}
								});
							}
							catch (IOException e) {
								SMApplication.handleService.logsBuffer.append(e.getMessage());
								pd.dismiss();
								e.printStackTrace();
								// A partly written file is removed so the cache lookup does not
								// later treat it as complete.
								fileName.delete();
							} catch (Exception e) {
								SMApplication.handleService.logsBuffer.append(e.getMessage());
								pd.dismiss();
								e.printStackTrace();
								fileName.delete();
							}
							// Reached after both success and caught failures, so every download
							// attempt that passed the path check leaves a log entry.
							CommonUtil.saveLogInDB(LogsEnum.exchange,"Attachment",SMApplication.handleService.logsBuffer.toString());
						}
					}).start();

				}
			}

			@Override
			public void notValid() {

			}
		});

	}

	/**
	 * Returns true only when the file's canonical path lies strictly inside the folder; the folder
	 * itself does not count, and an IOException while resolving gives false.
	 */
	private static boolean isInFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			// Appending the separator stops a sibling such as "attachments2" from matching a base
			// of "attachments".
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}


}
