/*
 * Shows the stored sent messages that carry a share header, and pulls new ones from the Exchange
 * Sent Items folder one page at a time. After the token check, a sync runs on a background thread.
 * It asks the server for one page of items holding the X-vallavio-shareid internet header. It
 * inserts unknown items into the SentBox table or rewrites the attachment columns of known ones.
 * hideSyncingLayout then reloads the list on the main thread. The fields offset, newOffset,
 * hasMoreEntries and loading carry paging state between scrolling, refresh and loadEmails, while
 * SMApplication static fields keep scroll position and offset across pause and resume.
 */
package com.vallavio.securemail.Ui.SentItems;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

public class SentFragment extends Fragment {	

	private LinearLayout noEmailsLayout;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listView;	
	private EmailCursorAdapter mAdapter;
	private Cursor cursor;
	private SQLiteDatabase db;	
	private boolean selectedHasAttachments = false;

	private String selectedEmailID = null;
	private String options = null;		
	private Gson gson = new Gson();
	/**
	 * Number of items asked of the server per sync; it is also the smallest row limit loadEmails
	 * uses.
	 */
	private int pageSize = 10;
	/**
	 * Server-side start index for the next findItems call; pull-to-refresh resets it to 0, and
	 * refresh moves it to newOffset.
	 */
	private int offset = 0;
	/**
	 * Set from the server's isMoreAvailable; while it is false, refresh does nothing, so scrolling
	 * past the end starts no sync.
	 */
	private boolean hasMoreEntries = false;
	/**
	 * Row limit for the local query and start of the next page; after a sync it holds the server's
	 * next page offset, or the total count when no page follows.
	 */
	private int newOffset = pageSize;
	/**
	 * Its integer half, 2, is how close to the last row the scroll must come before the next page
	 * is asked for.
	 */
	private int visibleThreshold = 5;
	/**
	 * True while a page load is pending; it starts true so no paging happens until the first
	 * loadEmails finishes and clears it.
	 */
	private boolean loading = true;
	/**
	 * Whether the last local query found rows; onResume starts a full reload when it is false.
	 */
	private boolean hasData = false;
	private String tempSyncState = null; 
	/**
	 * Built on the sync thread before each search, then read by SearchWithFilter for both the
	 * filter's property set and the name match.
	 */
	private ExtendedPropertyDefinition xNCCHeader;
	
	/**
	 * Created with the fragment, so posted callbacks run on the looper of the thread that
	 * constructed it.
	 */
	private Handler reloadHandler = new Handler();
	private Runnable reloadRunnable = new Runnable() {			
		
		@Override
		public void run() {
			refresh();			
		}
	};
	
	/**
	 * Loads the next page. The scroll spot is saved first, so hideSyncingLayout can put the list
	 * back after the adapter is replaced. Then offset moves to newOffset and a sync starts. While
	 * a load is running it retries one second later; with no more entries it does nothing.
	 */
	private void refresh() {
		if (!loading) {
			if (hasMoreEntries) {
				
				if (mAdapter != null && mAdapter.getCount() > 0) {
					int index = listView.getFirstVisiblePosition();
					View v = listView.getChildAt(0);
					// Pixel gap between the first visible row and the list padding; it is negative
					// when that row is partly scrolled off, and setSelectionFromTop restores it
					// exactly.
					int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

					SMApplication.sentSelectedPosition = index;
					SMApplication.sentTop = top;
					SMApplication.sentOffset = newOffset;
				}
				
				// Cleared so a later onResume starts no full reload unless the local list is
				// empty.
				SMApplication.shouldRefreshSentList = false;
				// Set before the sync so onScroll cannot ask for a second page while this one
				// runs.
				loading = true;
				offset = newOffset;		    							    				    								    				  							
				searchEWSForNewEmails();
			}					
		}
		else {			
			reloadHandler.postDelayed(reloadRunnable, 1000);
		}
	} 
	
	/**
	 * Builds the view and hooks up pull-to-refresh and scroll paging, then shows what the database
	 * already holds before any sync.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {				
		View rootView = inflater.inflate(R.layout.fragment_sent, container, false);								

		noEmailsLayout= (LinearLayout) rootView.findViewById(R.id.noEmailsLayout);
		listView =  (ListView) rootView.findViewById(R.id.listView);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
		// Pull-to-refresh restarts from the first server item without checking loading; an
		// overlapping page sync waits on the class lock.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				offset = 0;				
				searchEWSForNewEmails();
				// Clear data
				SMApplication.sentSelectedPosition = -1;
				// A saved position of -1 tells hideSyncingLayout not to scroll back, so the list
				// stays at the top after a pull.
				SMApplication.sentTop = -1;
				SMApplication.sentOffset = offset;				
			}
		});

		// Get Database
		db = SMApplication.getDb();
		offset = 0;

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
	           
			}			
			
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {	   
	        
	        	// Swipe-to-refresh is enabled only when item 0 is first and its top edge is not
	        	// above the list.
	        	int topRowVerticalPosition = 
	        	        (listView == null || listView.getChildCount() == 0)?
	        	            0 : listView.getChildAt(0).getTop();
	        	    swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
	            
	            // Example: with 10 rows, first visible 4 and 4 visible, 4 + 4 + 2 = 10 reaches the
	            // total, so the next page is asked for; an empty list (total 0) never pages.
	            if ((firstVisibleItem + visibleItemCount + (visibleThreshold / 2)) >= totalItemCount && totalItemCount != 0) {
	                if (!loading) {     
	                	// A retry already posted by refresh is dropped so the same page is not
	                	// requested twice.
	                	reloadHandler.removeCallbacks(reloadRunnable);	                	
	                	refresh();	                    
	                }	               
	            }
	        }
	    });
		
		// Load view for first time
		loadEmails();		
		
		return rootView;
	}

	/**
	 * Checks the Exchange token first. On isValid a new thread runs one sync from the current
	 * offset; on notValid the list is just reloaded from the database.
	 */
	private void searchEWSForNewEmails() {		
		SMApplication.handleService.validateToken(new HandleService.HandleServiceTokenCallback() {

			@Override
			public void isValid(boolean validated) {
				Thread getEmailsThread = new Thread(new Runnable() {

					@Override
					public void run() {						
						// One sync at a time: a pull, a page or a new screen started while another sync
						// runs waits for it, as they share the offsets and the stored rows.
						synchronized (SentFragment.class) {
							try {														
								// The spinner is a view, so it is switched on through the main
								// looper from this worker thread.
								new Handler(Looper.getMainLooper()).post(new Runnable() {

									@Override
									public void run() {									
										swipeRefreshLayout.setRefreshing(true);
									}
								});
							
								// Makes reply, forward and preview refuse to open while rows may
								// change; hideSyncingLayout clears it.
								SMApplication.isEmailSyncing = true;
								// Empties the shared log buffer, so the text saved to the log
								// table after this sync starts from nothing.
								SMApplication.handleService.logsBuffer.setLength(0);			
							
								// The header is looked up as a string in the internet headers set;
								// only items carrying it pass the Exists filter.
								xNCCHeader = new ExtendedPropertyDefinition(DefaultExtendedPropertySet.InternetHeaders, "X-vallavio-shareid", MapiPropertyType.String);					
								SearchFilter.Exists customPropFilter = new SearchFilter.Exists(xNCCHeader);
							
								SearchWithFilter(SMApplication.handleService.service, WellKnownFolderName.SentItems, customPropFilter);
							
							} catch (Exception e) {							
								// A failure still ends in hideSyncingLayout, which stops the
								// spinner and, through loadEmails, clears loading.
								e.printStackTrace();
								hideSyncingLayout();		
							}
						}
					}
				});
				
				getEmailsThread.start();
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
	 * Fetches one page of the folder, newest first, limited to items matching the filter, and
	 * copies each shared item into SentBox. It then saves the sync state and the log, and reloads
	 * the list.
	 */
	private void SearchWithFilter(ExchangeService service, WellKnownFolderName folder, SearchFilter filter) {
		// Example: offset 20 with pageSize 10 asks for matching items 21 to 30.
		ItemView view = new ItemView(pageSize);		

		// Reduce to basic properties defined
		view.setOffset(offset);
		PropertyDefinition mSubject = ItemSchema.Subject;
		// Each schema definition gets its XML element name as its name. These are the library's
		// shared static definitions, so the change stays for the rest of the process.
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
				

		// The search returns only the ID, the subject and the share header; full fields are loaded
		// later, one item at a time.
		view.setPropertySet(new PropertySet(BasePropertySet.IdOnly,mSubject,xNCCHeader));
		view.setTraversal(ItemTraversal.Shallow);
		
		try {											 			
			view.getOrderBy().add(ItemSchema.DateTimeReceived, SortDirection.Descending);			
			FindItemsResults<Item> results = service.findItems(folder, filter, view);						
			// Example: with 23 matching items, offset 0 returns 10 with more available, so
			// newOffset takes the server's next page offset, 10. At offset 20 the last 3 come back
			// and newOffset becomes the total, 23, which becomes the local row limit.
			hasMoreEntries = results.isMoreAvailable();
			if (hasMoreEntries) {
				newOffset = results.getNextPageOffset();
			}
			else {
				newOffset = results.getTotalCount();
			}
						
			for (Item item : results.getItems()) {			
			    Log.d("item","Subject "  + item.getSubject());
			    ExtendedPropertyCollection properties = item.getExtendedProperties();
			    // Each returned extended property is logged, but only the share header decides
			    // what is stored.
			    for (ExtendedProperty property : properties) {
			    	Log.d("property", property.getPropertyDefinition().getName() + " value= " +property.getValue().toString());
			    	if (property.getPropertyDefinition().getName().equals("X-vallavio-shareid")) {
			    		
			    		String sharedID = property.getValue().toString();						
						// The share ID keys SentBox rows; an empty result means this message is
						// not stored yet.
						Cursor c = db.rawQuery("Select 1 from SentBox where ID =?", new String[] {sharedID});
						if (c != null) {
							c.moveToFirst();
							if (c.getCount() == 0) {
							
								// One extra server call per new item fetches the body, recipients,
								// attachments, date and read flag that the search left out.
								item.load(new PropertySet(BasePropertySet.IdOnly,
																	mSubject,
																	mBody,
																	mAttachments,
																	mToRecipients, 
																	mCcRecipients, 
																	mBCcRecipients, 
																	mDateTimeReceived,
																	mIsRead));

								//---------------- Copy basic properties
								EmailMessage email = (EmailMessage)item;

								// Each recipient list becomes one comma-separated string of
								// addresses; an empty collection gives an empty string.
								StringBuffer recipientsTo = new StringBuffer();
								StringBuffer recipientsCC = new StringBuffer();
								StringBuffer recipientsBcc = new StringBuffer();

								EmailAddressCollection toAddress = email.getToRecipients();
								for (EmailAddress ea : toAddress) {
									if (recipientsTo.length() > 0) {
										recipientsTo.append(", ");
									}
									recipientsTo.append(ea.getAddress());
								}

								EmailAddressCollection ccAddress = email.getCcRecipients();
								for (EmailAddress ea : ccAddress) {
									if (recipientsCC.length() > 0) {
										recipientsCC.append(", ");
									}
									recipientsCC.append(ea.getAddress());
								}

								EmailAddressCollection bccAddress = email.getBccRecipients();
								for (EmailAddress ea : bccAddress) {
									if (recipientsBcc.length() > 0) {
										recipientsBcc.append(", ");
									}							
									recipientsBcc.append(ea.getAddress());
								}

								// Process attachments								
								StringBuffer attachments = new StringBuffer();
								// Names and IDs are joined in the same order, so the nth name
								// matches the nth ID.
								StringBuffer attachmentsID = new StringBuffer();
								
								AttachmentCollection attachmentCollection = item.getAttachments();
								for (Attachment attachment : attachmentCollection) {
									if (attachments.length() > 0) {
										attachments.append(", ");
									}
									attachments.append(attachment.getName());
									if (attachmentsID.length() > 0) {
										attachmentsID.append(", ");
									}
									attachmentsID.append(attachment.getId());
								}			

								ContentValues values = new ContentValues();
								// SQLite's datetime() parses this pattern, and loadEmails relies
								// on that to sort by Date.
								SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								String itemID = item.getId().getUniqueId();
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
								// shows on the next load.
								values.put("Status", 1);
								values.put("Date",  format.format(item.getDateTimeReceived()));
								SMApplication.getDb().insert("SentBox", null, values);
							}
							else {									
								// For a stored row only ItemID and the attachment columns are
								// written; subject, body and recipients keep their stored values.
								item.load(new PropertySet(BasePropertySet.IdOnly,
										mSubject,
										mBody,
										mAttachments,
										mToRecipients, 
										mCcRecipients, 
										mBCcRecipients, 
										mDateTimeReceived,
										mIsRead));

								//---------------- Copy basic properties
								EmailMessage email = (EmailMessage)item;
																									
								AttachmentCollection attachmentCollection = item.getAttachments();
								StringBuffer attachments = new StringBuffer();
								StringBuffer attachmentsID = new StringBuffer();
								for (Attachment attachment : attachmentCollection) {
									if (attachments.length() > 0) {
										attachments.append(", ");
									}
									attachments.append(attachment.getName());
									if (attachmentsID.length() > 0) {
										attachmentsID.append(", ");
									}
									attachmentsID.append(attachment.getId());														
									
									ContentValues values = new ContentValues();
									SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									String itemID = item.getId().getUniqueId();
									values.put("ItemID", itemID);
									values.put("Attachments", attachments.toString());
									values.put("AttachmentsID", attachmentsID.toString());
									// Runs once per attachment, each time with the lists joined so
									// far, so the last pass holds them all; with no attachments
									// the row is left as it was.
									SMApplication.getDb().update("SentBox", values, "ID=?", new String[] {sharedID});
								}		
							}	
							c.close();
						}
			    	}
			    } 
			}

			// Whatever tempSyncState holds becomes the shared sent sync state and is written to
			// preferences; commit writes before returning.
			SMApplication.sentSyncState = tempSyncState;

			SharedPreferences pref = SMApplication.getAppContext().getSharedPreferences("PREF_LOCATION", android.content.Context.MODE_PRIVATE);
			Editor editor = pref.edit();
			editor.putString("PREF_SENT_SYNC_STATE", SMApplication.sentSyncState);										
			editor.commit(); 			
			
			// The list is reloaded before the log is saved; any exception above skips both, and
			// the catch still reloads.
			hideSyncingLayout();		      
			CommonUtil.saveLogInDB(LogsEnum.exchange, "Sent Messages", SMApplication.handleService.logsBuffer.toString());
			
		} catch (Exception e) {
			Log.d("Error", String.valueOf(e.getMessage()));
			hideSyncingLayout();		
		}       
	}		

	/**
	 * Marks the sync finished, then on the main thread stops the spinner and re-queries the
	 * database. When a position was saved, it also scrolls back to it, because loadEmails has put
	 * a new adapter on the list.
	 */
	private void hideSyncingLayout() {
		SMApplication.isEmailSyncing = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
				loadEmails();

				if (SMApplication.sentSelectedPosition != -1) {									
					listView.setSelectionFromTop(SMApplication.sentSelectedPosition, SMApplication.sentTop);
				}
			}
		});
	}

	/**
	 * Returns false, after a toast, when sending is not allowed; the message depends on whether
	 * the secure mail policy is off.
	 */
	private boolean checkIfWeCanSendEmail() {
		boolean success = true;
		if (!SMApplication.canSendEmail) {
			if (!SMApplication.policyEnabledForSecureMail) {
				Toast.makeText(getActivity(), "Secure mail is disabled for this organization", Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(getActivity(), getString(R.string.can_not_send_email_error), Toast.LENGTH_LONG).show();
			}
			success = false;
		}
		
		return success;
	}

	/**
	 * Opens SentActivity on the SentBox row with type 1; it is refused while a sync runs or when
	 * sending is not allowed.
	 */
	private void replyEmailWithID(String emailID) {
		if (SMApplication.isEmailSyncing) {
			Toast.makeText(getActivity(), "Please wait for the sync process to finish", Toast.LENGTH_SHORT).show();
		}
		else {
			if (checkIfWeCanSendEmail()) {
				Intent intent = new Intent(getActivity(), SentActivity.class);
				intent.putExtra("PARAM_EMAIL_ID", emailID);
				intent.putExtra("PARAM_EMAIL_TYPE", 1);
				intent.putExtra("PARAM_EMAIL_TABLE", "SentBox");
				startActivity(intent);
			}			
		}
	}

	/**
	 * Same as reply, but with type 2.
	 */
	private void forwardEmailWithID(String emailID) {
		if (SMApplication.isEmailSyncing) {
			Toast.makeText(getActivity(), "Please wait for the sync process to finish", Toast.LENGTH_SHORT).show();
		}
		else {
			if (checkIfWeCanSendEmail()) {
				Intent intent = new Intent(getActivity(), SentActivity.class);
				intent.putExtra("PARAM_EMAIL_ID", emailID);
				intent.putExtra("PARAM_EMAIL_TYPE", 2);
				intent.putExtra("PARAM_EMAIL_TABLE", "SentBox");
				startActivity(intent);
			}
		}
	}

	/**
	 * Type 0; only the sync check applies, and send permission is not checked.
	 */
	private void previewEmailWithID(String emailID) {
		if (SMApplication.isEmailSyncing) {
			Toast.makeText(getActivity(), "Please wait for the sync process to finish", Toast.LENGTH_SHORT).show();
		}
		else {
			Intent intent = new Intent(getActivity(), SentActivity.class);
			intent.putExtra("PARAM_EMAIL_ID", emailID);
			intent.putExtra("PARAM_EMAIL_TYPE", 0);
			intent.putExtra("PARAM_EMAIL_TABLE", "SentBox");
			startActivity(intent);
		}
	}	

	/**
	 * Re-reads the newest newOffset rows with Status 1 and builds a new adapter, or shows the
	 * empty layout when none exist. Finishing clears loading, which lets onScroll ask for the next
	 * page.
	 */
	private void loadEmails() {
		// datetime(Date) normalises the stored text so the ORDER BY sorts by time.
		String[] projection = {"_id", "ID", "Date", "datetime(Date) as unixdate", "Status", "Body", "Attachments", "RecipientsTo", "RecipientsCC", "RecipientsBcc", "Subject"};						
		
		// A zero limit, set by onResume or left by an empty server folder, becomes pageSize so the
		// query still returns a first page.
		if (newOffset == 0) {
			newOffset = pageSize;
		}
		
		// The rows shown so far are replaced below, so their cursor is closed.
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}

		// The limit is passed as text, for example 23 after the last page above, so the shown list
		// grows with each page.
		cursor = db.query("SentBox", 
				projection, 
				"Status = ?", 
				new String[] {"1"},
				null, null, 				
				"unixdate DESC",
				""+newOffset);				

		if (cursor != null) {
			hasData = cursor.getCount() > 0;
			if (cursor.getCount() > 0 ) {
				noEmailsLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				cursor.moveToFirst();
				// A new adapter on every load resets the list's scroll, which hideSyncingLayout
				// restores afterwards.
				mAdapter = new EmailCursorAdapter(getActivity(), cursor, R.layout.layout_email_entry, R.layout.layout_email_entry_no_attachments);
				listView.setAdapter(mAdapter);

				mAdapter.setCallback(new EmailCursorAdapter.EmailCursorAdapterCallback() {					

					@Override
					public void replyEmail(String emailID) {
						replyEmailWithID(emailID);						
					}

					@Override
					public void forwardEmail(String emailID) {
						forwardEmailWithID(emailID);						
					}

					@Override
					public void previewEmail(String emailID) {
						previewEmailWithID(emailID);						
					}
				});
			}
			else {
				// With no rows the cursor never reaches an adapter, so it is closed here and the
				// field cleared for onDestroy.
				cursor.close();
				cursor = null;
				listView.setVisibility(View.GONE);
				noEmailsLayout.setVisibility(View.VISIBLE);
			}
		}

		loading = false;
	}	

	/**
	 * Coming back restores the offset saved on pause. When a refresh was requested or the list was
	 * empty, the paging flags are reset, so refresh runs 200 ms later and syncs from the first
	 * item.
	 */
	@Override
	public void onResume() {
		super.onResume();		

		// Reload changes from database
		offset = SMApplication.sentOffset;
		if (SMApplication.shouldRefreshSentList || !hasData) {
			hasMoreEntries = true;					
			loading = false;
			newOffset = 0;
			
			reloadHandler.postDelayed(reloadRunnable, 200);			
		}
	}	

	/**
	 * Drops any pending reload, marks syncing off and stops the spinner; a sync thread already
	 * running still finishes. The scroll spot and offset are saved for onResume and
	 * hideSyncingLayout.
	 */
	@Override
	public void onPause() {        
		super.onPause();		
		
		reloadHandler.removeCallbacks(reloadRunnable);	                	
		
		SMApplication.isEmailSyncing = false;				
		swipeRefreshLayout.setRefreshing(false);		
		if (mAdapter != null && mAdapter.getCount() > 0) {
			int index = listView.getFirstVisiblePosition();
	        View v = listView.getChildAt(0);
	        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());	        

	        SMApplication.sentSelectedPosition = index;
	        SMApplication.sentTop = top;	        
	        SMApplication.sentOffset = offset;			
		}
	}	

	/**
	 * Releases the cursor of the last query, which the adapter uses until then.
	 */
	@Override
	public void onDestroy() {		
		super.onDestroy();
		// Clean objects
		if (cursor != null) {
			cursor.close();
		}
	}
}
