/*
 * Hosts the email compose screen in R.id.mainLayout and turns a file shared through an ACTION_SEND
 * intent into an attachment for a new email. When pinIsConnect runs, it either handles the share
 * through fileActionIsSend or shows an empty EmailCreateFragment tagged "email". fileActionIsSend
 * resolves the stream Uri to a readable file, copying content into SMApplication.attachmentsFolder
 * when needed, and may pause for a storage permission that onRequestPermissionsResult resumes.
 * onObtainFile then checks the file on a background thread and posts back to load the fragment.
 * askPermissionForSharing links these steps and decides when the intent is cleared.
 */
package com.vallavio.securemail.Ui.CreateEmail;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.TextUtils;
import android.widget.Toast;

import com.vallavio.securemail.Nativelib.NccClientAndroid;
import com.vallavio.securemail.OBJs.AttachFileObj;
import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.OBJs.SettingsObj;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.BaseEmailActivity;
import com.vallavio.securemail.Ui.CreateEmail.Obj.SaveSettingObj;
import com.vallavio.securemail.Util.CommonUtil;
import com.vallavio.securemail.Util.ObjFromUri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class EmailActivity extends BaseEmailActivity {
	public static int CODE = 11111;
	public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1002;
	public ArrayList<AttachFileObj> attachmentUriList = new ArrayList<>();
	public  ArrayList<ContactObj> recipientsToList = new ArrayList<>();
	public  ArrayList<ContactObj> recipientsCCList = new ArrayList<>();
	public  ArrayList<ContactObj> recipientsBccList = new ArrayList<>();
	public  ArrayList<SettingsObj> settingsList = new ArrayList<>();

	public Spannable message;
	public boolean saveAttachments;
	public boolean hasAttachments;
	public String subjet;
	/**
	 * When false, onBackPressed skips the draft checks and goes straight to the default back
	 * behaviour.
	 */
	protected boolean checkBackButton = true;
	/**
	 * Set when a storage permission request was raised while handling a shared file, so the result
	 * handler retries the share and pinIsConnect keeps the intent.
	 */
	private boolean askPermissionForSharing;

	/**
	 * For a general request only a toast reports the outcome; for a share request a grant retries
	 * fileActionIsSend, and grant or denial both clear the intent so the share is not handled
	 * twice. An empty grantResults array (a cancelled request) is ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
		if (grantResults.length > 0) {
			if (!askPermissionForSharing) {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, getString(R.string.grand_external_storage), Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(this, getString(R.string.access_external_storage), Toast.LENGTH_SHORT).show();
			} else {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					super.setIntent(null);
					Toast.makeText(this, getString(R.string.grand_external_storage_share), Toast.LENGTH_SHORT).show();
					return;
				}
				fileActionIsSend();
				super.setIntent(null);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls in pinIsConnect and fileActionIsSend see
		// a share that arrives while the activity already exists.
		super.setIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email);

	}
	/**
	 * For the "email" tag an existing EmailCreateFragment is reused instead of sf, and only sf's
	 * arguments are handed to it, so a draft in progress keeps its content when a shared file
	 * arrives. The back stack grows only when a new fragment is placed and addToBack is true.
	 */
	public void loadFragment(Fragment sf, boolean addToBack, String tag) {
		FragmentTransaction fTransaction = getSupportFragmentManager().beginTransaction();
		if(tag.equals("email")){
			EmailCreateFragment ecf = (EmailCreateFragment)getSupportFragmentManager().findFragmentByTag(tag);
			if(ecf!=null){
				fTransaction.replace(R.id.mainLayout,ecf, tag);
					if(sf.getArguments()!=null){
						ecf.loadAttachmentFromArgument(sf.getArguments());
					}
			}else{
				if(addToBack){
					fTransaction.addToBackStack(tag);
				}
				fTransaction.replace(R.id.mainLayout, sf,tag);
			}
		}else{
		if(addToBack){
			fTransaction.addToBackStack(tag);
		}
		fTransaction.replace(R.id.mainLayout, sf,tag);
		}
		// commit throws IllegalStateException once the activity state has been saved; the
		// exception is printed and the transaction dropped.
		try {
			fTransaction.commit();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Hands the current settingsList reference and the given name to a SaveSettingObj, which
	 * persists them itself.
	 */
	public void saveSettings(String name){
		SaveSettingObj saveSettingObj = new SaveSettingObj();
		saveSettingObj.settingsList = settingsList;
		saveSettingObj.name = name;
		saveSettingObj.save();
	}

	@Override
	protected void pinIsConnect() {
		askPermissionForSharing = false;
		if (this.getIntent() != null && !TextUtils.isEmpty(this.getIntent().getAction()) && this.getIntent().getAction().equals(Intent.ACTION_SEND)) {
			fileActionIsSend();
		} else {
			// An empty compose fragment is added only when the manager holds none, so fragments
			// restored after recreation are kept.
			if (getSupportFragmentManager().getFragments() == null || getSupportFragmentManager().getFragments().size() == 0) {
				loadFragment(new EmailCreateFragment(), false, "email");
			}
		}
		// After a permission request the intent must survive until onRequestPermissionsResult
		// retries it; otherwise it is cleared so the same share is not processed again.
		if (!askPermissionForSharing) setIntent(null);
	}

	/**
	 * Called from the worker thread in onObtainFile and posts to the main looper, because fragment
	 * transactions must run on the UI thread.
	 */
	private void attachmentIsObtained(final File file, final boolean isEncrypted) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Bundle args = new Bundle();
				args.putString(EmailCreateFragment.PARAM_SHARED_ATTACHMENT_PATH, file.getAbsolutePath());
				args.putBoolean(EmailCreateFragment.PARAM_SHARED_ATTACHMENT_ENCRYPTED, isEncrypted);
				EmailCreateFragment emailCreateFragment = new EmailCreateFragment();
				emailCreateFragment.setArguments(args);
				loadFragment(emailCreateFragment, false, "email");
			}
		});
	}

	private void onObtainFile(final File file) {
		new Thread(new Runnable()
		{
			public void run()
			{
				// A non-empty comment from the native library is taken to mean the file is already
				// encrypted; the call runs off the main thread.
				String comment = NccClientAndroid.getFileComment(file.getPath());
				attachmentIsObtained(file, !TextUtils.isEmpty(comment));
			}
		}).start();
	}

	private void fileActionIsSend(){
		if(this.getIntent() != null && !TextUtils.isEmpty(this.getIntent().getAction()) && this.getIntent().getAction().equals(Intent.ACTION_SEND)){
			Uri uri = this.getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
			if(uri == null){
				Toast.makeText(this, getString(R.string.file_is_not_accessible), Toast.LENGTH_SHORT).show();
				return;
			}
			final ObjFromUri objFromUri = CommonUtil.getRealPathFromUri(this, uri);
			if (objFromUri == null) {
				Toast.makeText(this, getString(R.string.file_is_not_accessible), Toast.LENGTH_SHORT).show();
				return;
			}
			String path = objFromUri.path;
			// Without a resolved path the Uri's own path is used, which may not name an existing
			// file; that case goes to the copy branch below.
			if (path == null) {
				path = uri.getPath();
			}
			File file = new File(path);
			// Checked before the existence test, so a path inside the app's data folder is
			// rejected even when it exists.
			if (isInPrivateFolder(file)) {
				Toast.makeText(this, getString(R.string.file_is_not_accessible), Toast.LENGTH_SHORT).show();
				return;
			}
			if (!file.exists()) {
				try {
					String filename = objFromUri.fileName;
					// Example: a file Uri ending in /docs/report.pdf gives report.pdf, and a
					// content path /external/files/42 gives 42 after the last slash.
					if (filename == null) {
						if (uri.getScheme().equals("file")) {
							filename = uri.getLastPathSegment();
						} else {
							filename = uri.getPath();
							int cut = filename.lastIndexOf('/');
							if (cut != -1) {
								filename = filename.substring(cut + 1);
							}
						}
					}
					// getName keeps only the last segment, so ../x becomes x and the copy lands
					// directly in attachmentsFolder. Empty, "." and ".." names end in the catch
					// below and then the not-accessible toast.
					filename = new File(filename).getName();
					if (filename.isEmpty() || filename.equals(".") || filename.equals("..")) {
						throw new FileNotFoundException(filename);
					}
					InputStream is = this.getContentResolver().openInputStream(uri);
					if (is != null) {
						// On Android 6 and later the copy waits for storage permission, and
						// onRequestPermissionsResult calls this method again.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							askPermissionForSharing = true;
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
							return;
						}
						// Any existing file with the same name is replaced by the copy.
						file = new File(SMApplication.attachmentsFolder, filename);

						file.delete();
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int read;
						while ((read = is.read(buffer)) > 0) {
							fos.write(buffer, 0, read);
						}
						fos.close();
						is.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// Also reached after a caught exception or a null stream, where file still points
				// at the missing original.
				if (!file.exists()) {
					Toast.makeText(this, getString(R.string.file_is_not_accessible), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// An existing but unreadable file gets one storage permission request on Android 6 and
			// later; otherwise it is reported as inaccessible.
			if (!file.canRead()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					askPermissionForSharing = true;
					requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
				} else {
					Toast.makeText(this, getString(R.string.file_is_not_accessible), Toast.LENGTH_SHORT).show();
				}
				return;
			}
			onObtainFile(file);
		}
	}

	/**
	 * True when file resolves inside this app's own data folder (or cannot be resolved), so a shared
	 * Uri cannot attach the app's private files to a mail.
	 */
	private boolean isInPrivateFolder(File file) {
		try {
			return file.getCanonicalPath().startsWith(new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	@Override
	public void onBackPressed(){
		if(!checkBackButton){
			super.onBackPressed();
		}else {
			EmailCreateFragment emailCreateFragment;
			// Counts content fragments, skipping null slots and dialogs. More than one means a
			// screen sits above the compose fragment, so default back pops it. Example: compose
			// plus an open DialogFragment gives 2 - 1 = 1, so the draft checks run.
			int count = 0;
			List<Fragment> items = getSupportFragmentManager().getFragments();
			if (items != null) {
				count = getSupportFragmentManager().getFragments().size();
				for (Fragment fragment : items) {
					if (fragment == null || fragment instanceof DialogFragment) {
						count = count - 1;
					}
				}
				if (count > 1) {
					super.onBackPressed();
				} else {
					// The single remaining fragment is taken to be the compose fragment; back is
					// blocked while an attachment loads.
					emailCreateFragment = (EmailCreateFragment) getSupportFragmentManager().findFragmentById(R.id.mainLayout);
					if (emailCreateFragment.loadingAttachment) {
						Toast.makeText(this, "Please wait to finish loading the attachment", Toast.LENGTH_SHORT).show();
					} else {
						if (emailCreateFragment.haveWeMadeChangesToEmail()) {

							AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
							alertDialog.setTitle("Warning");
							alertDialog.setMessage("If you proceed, this email will be discarded. Do you wish to continue?");
							alertDialog.setIcon(R.mipmap.ic_launcher);
							alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Confirming discards the draft: attachments added in this
									// session are deleted and the activity finishes as cancelled.
									emailCreateFragment.deleteNewAttachments();//Delete the uploaded attachments
									setResult(RESULT_CANCELED);
									finish();
								}
							});
							alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();

								}
							});

							alertDialog.show();
						} else {
							// An unchanged draft needs no confirmation, but its new attachments
							// are still deleted before leaving.
							emailCreateFragment.deleteNewAttachments();//Delete the uploaded attachments
							super.onBackPressed();
						}
					}
				}
			}else{
				super.onBackPressed();
			}
		}
	}
}
