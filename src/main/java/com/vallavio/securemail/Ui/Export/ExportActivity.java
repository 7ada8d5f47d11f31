/*
 * Shows a received file's open and export choices and carries out whichever one the user picks.
 * onCreate reads the file's Uri and display name from the intent, then setUI runs the steps in
 * order. openFile fills viewIntents with apps that can view the file. The file is then copied into
 * the cache folder as exportedFile. exportFile fills exportIntents with share targets and document
 * providers. Both lists are then handed to ExportMainFragment. When a document provider started
 * with EXPORTCODE returns a location, onActivityResult streams exportedFile into it.
 * openAttachment is a separate entry that either opens the internal viewer or offers an
 * open/export dialog that reuses exportedFile and exportIntents.
 */
package com.vallavio.securemail.Ui.Export;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import com.vallavio.securemail.R;
import com.vallavio.securemail.Ui.CheckPinActivity;
import com.vallavio.securemail.Ui.Dialogs.NoAvailAppDialog;
import com.vallavio.securemail.Ui.Dialogs.OpenAttachmentDialog;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * Activity for opening or exporting a single file.
 */
public class ExportActivity extends CheckPinActivity
{
  /**
   * Intent extra key for the display name. setUI uses that name both to name the copies and to
   * pick the MIME type.
   */
  public static String FILENAME = "FILENAME";
  /**
   * Request code that ExportDetailFragment passes when it starts an ACTION_CREATE_DOCUMENT target;
   * onActivityResult acts only on results carrying it.
   */
  public static int EXPORTCODE = 9999;
  /**
   * Cache copy that onActivityResult writes out. setUI and onExport replace it, so a result copies
   * whichever file was prepared last; while it is null, a result copies nothing.
   */
  protected File exportedFile = null;
  /**
   * Share and save targets for the exported copy. exportFile clears and rebuilds this list on
   * every call.
   */
  protected ArrayList<IntentObj> exportIntents = new ArrayList<>();
  /**
   * View targets for the file. openFile clears and rebuilds this list on every call.
   */
  protected ArrayList<IntentObj> viewIntents = new ArrayList<>();
  /**
   * Comes from EXTRA_STREAM. setUI treats its path as a local file path, so it must be set before
   * setUI runs.
   */
  protected Uri uri = null;
  protected String fileName = "";

  /**
   * Copies exportedFile into the document the user just created. It handles only EXPORTCODE with
   * RESULT_OK and a non-null returned Uri. Copy errors are printed and swallowed.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

    if (requestCode == EXPORTCODE && resultCode == Activity.RESULT_OK) {
      if (resultData != null) {
        // This local uri is the chosen document's location, not the field holding the source file.
        Uri uri = resultData.getData();

        if(exportedFile != null && uri != null) {
          try {
            FileInputStream inputStream = new FileInputStream(exportedFile);
            OutputStream fileOutputStream = getContentResolver().openOutputStream(uri);

            try {
              byte[] inbuf = new byte[8192];
              int n;
              // read returns -1 at the end and may fill only part of the buffer, so only n bytes
              // are written. For example, a 20000-byte file goes out as 8192, 8192 and 3616.
              while((n = inputStream.read(inbuf, 0, inbuf.length )) != -1) {
                fileOutputStream.write( inbuf, 0, n );
              }
              fileOutputStream.flush();
            } finally {
              inputStream.close();
              fileOutputStream.close();
            }
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

      }
    }

    // Every result, including EXPORTCODE ones, is still passed to the parent activity.
    super.onActivityResult(requestCode, resultCode, resultData);
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set first, because setUI places its fragment into R.id.mainLayout.
    setContent();

    Intent intent = getIntent();

    if (intent != null) {
      fileName = getIntent().getStringExtra(FILENAME);
      uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    // Runs only after the extras are read, since it needs both uri and fileName.
    setUI();
  }

  /**
   * Overridable layout hook. Any replacement layout must still contain R.id.mainLayout.
   */
  protected void setContent() {
    setContentView(R.layout.activity_export);
  }

  protected void setUI() {

    File file = new File(uri.getPath());

    // Builds viewIntents before the main fragment is created with it below.
    openFile(file, fileName);

    // The copy stays in the app's own storage; other apps get it through the FileProvider.
    File exportFolder = new File(getCacheDir(), "sm_attachments");
    if (!exportFolder.exists()) {
      exportFolder.mkdirs();
    }

    // baseName drops any directory parts, so a name like "docs/report.pdf" lands as report.pdf
    // directly inside sm_attachments.
    exportedFile = new File(exportFolder, baseName(fileName));
    try {

      // Removing the file first discards a copy left by an earlier file with the same name.
      exportedFile.delete();
      exportedFile.createNewFile();

      FileInputStream inputStream = new FileInputStream(file);
      FileOutputStream fileOutputStream = new FileOutputStream(exportedFile);

      byte[] inbuf = new byte[8192];
      int n;
      while((n = inputStream.read(inbuf, 0, inbuf.length )) != -1) {
        fileOutputStream.write( inbuf, 0, n );
      }
      fileOutputStream.flush();
      fileOutputStream.close();

      // Runs only when the copy succeeded. If the copy throws, exportIntents keeps its previous
      // contents, which are empty on a first run, so the export option shows the no-app dialog.
      exportFile(exportedFile, fileName);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Runs whether or not the copy succeeded. The fragment receives both lists through its
    // arguments.
    getSupportFragmentManager().beginTransaction()
            .replace(R.id.mainLayout, ExportMainFragment.newInstance(exportIntents, viewIntents, fileName))
            .commit();
  }

  /**
   * Launches separate dialog for apps matching files intent filter (only if unable to be opened internally), or opens with {@link InternalViewerActivity}
   *
   * @param file The actual file
   * @param name The name of the file
   */
  public void openAttachment(final File file, final String name) {
    // The extension test ignores case, so "Photo.JPG" goes to the internal viewer while
    // "report.pdf" gets the open/export dialog.
    boolean useInternalViewer = false;

    if(name.toLowerCase().endsWith(".jpeg") ||
            name.toLowerCase().endsWith(".png") ||
            name.toLowerCase().endsWith(".bmp") ||
            name.toLowerCase().endsWith(".jpg") ||
            name.toLowerCase().endsWith(".tiff") ||
            name.toLowerCase().endsWith(".gif") ||
            name.toLowerCase().endsWith(".txt") ||
            name.toLowerCase().endsWith(".html") ||
            name.toLowerCase().endsWith(".php")) {
      useInternalViewer = true;
    }

    if(!useInternalViewer) {
      OpenAttachmentDialog oad = new OpenAttachmentDialog();
      oad.setmCallback(new OpenAttachmentDialog.OpenAttachmentDialogCallback() {
        public void onOpen() {
          // Open file with app that is registered to open it.
          Uri contentUri = FileProvider.getUriForFile(ExportActivity.this, "com.vallavio.securemail.fileprovider", file);
          // Grants read access on the content Uri to this app's own package.
          ExportActivity.this.grantUriPermission("com.vallavio.securemail", contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setDataAndType(contentUri, CommonUtil.getFileMimeType(name));
          // setFlags replaces all flags, leaving only the read grant that lets the target app open
          // the content Uri.
          intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

          try {
            startActivity(intent);
          } catch (Exception e) {
            // Any launch failure, such as no app handling the MIME type, shows the no-app dialog
            // in its open mode (false).
            NoAvailAppDialog noAvailAppDialog = NoAvailAppDialog.newInstance(name, false);
            noAvailAppDialog.show(ExportActivity.this.getSupportFragmentManager(), "");
          }
        }

        // Repeats setUI's copy for this file and name. Because it replaces exportedFile, a later
        // save result writes this attachment.
        public void onExport() {

          File exportFolder = new File(getCacheDir(), "sm_attachments");
          if (!exportFolder.exists()) {
            exportFolder.mkdirs();
          }

          exportedFile = new File(exportFolder, baseName(name));
          try {

            exportedFile.delete();
            exportedFile.createNewFile();

            FileInputStream inputStream = new FileInputStream(file);
            FileOutputStream fileOutputStream = new FileOutputStream(exportedFile);

            byte[] inbuf = new byte[8192];
            int n;
            while((n = inputStream.read(inbuf, 0, inbuf.length )) != -1) {
              fileOutputStream.write( inbuf, 0, n );
            }
            fileOutputStream.flush();
            fileOutputStream.close();

            exportFile(exportedFile, name);
            // The list also holds document providers, so it is empty only when there is no share
            // target and no provider either.
            if (exportIntents.size() > 0) getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, ExportDetailFragment.newInstance(exportIntents, true, name)).addToBackStack("export").commit();
            else NoAvailAppDialog.newInstance(name, true).show(getSupportFragmentManager(), "");
          } catch (FileNotFoundException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      });
      oad.show(getSupportFragmentManager());
    } else {
      // Open up internal viewer
      Intent intent = new Intent(ExportActivity.this, InternalViewerActivity.class);
      // The internal viewer gets a plain file Uri because it runs inside this app, so no
      // FileProvider grant is involved.
      intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
      intent.putExtra(InternalViewerActivity.FILENAME, name);
      startActivity(Intent.createChooser(intent, "Open file"));
    }
  }

  /**
   * Copies the file next to itself under the given name if needed and collects
   * the apps that can view it.
   *
   * @param file The actual file
   * @param name The name of the file
   */
  protected void openFile(File file, String name) {

    // The file is copied to a sibling carrying the display name only when its own name differs.
    // For example, file /x/tmp1 with name "report.pdf" yields /x/report.pdf, so viewing apps see
    // the real name; a matching name is shared as is.
    File parentFolder = file.getParentFile();
    final File openFile = new File(parentFolder, baseName(name));

    Uri contentUri;
    if(openFile.getAbsolutePath().equals(file.getAbsolutePath())) {
      contentUri = FileProvider.getUriForFile(this, "com.vallavio.securemail.fileprovider", file);
    } else {
      try {

        openFile.delete();
        openFile.createNewFile();

        FileInputStream inputStream = new FileInputStream(file);
        FileOutputStream fileOutputStream = new FileOutputStream(openFile);

        byte[] inbuf = new byte[8192];
        int n;
        while((n = inputStream.read(inbuf, 0, inbuf.length )) != -1) {
          fileOutputStream.write( inbuf, 0, n );
        }
        fileOutputStream.flush();
        fileOutputStream.close();

      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      // The Uri is built even when the copy above threw.
      contentUri = FileProvider.getUriForFile(this, "com.vallavio.securemail.fileprovider", openFile);
    }

    PackageManager pm = this.getPackageManager();

    viewIntents.clear();

    // Initial intent for querying the possible matching apps
    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
    viewIntent.setDataAndType(contentUri, CommonUtil.getFileMimeType(name));
    viewIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
    viewIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // Flags 0 return every activity that matches the action, data and type.
    List<ResolveInfo> resInfo = pm.queryIntentActivities(viewIntent, 0);

    // Create actual intents from the list of apps
    for (int i = 0; i < resInfo.size(); i++) {
      ResolveInfo ri = resInfo.get(i);
      String packageName = ri.activityInfo.packageName;

      // Skips this app's own activities so it never offers itself.
      if(!packageName.equals("com.vallavio.securemail")) {
        Intent appIntent = new Intent(Intent.ACTION_VIEW);
        appIntent.setDataAndType(contentUri, CommonUtil.getFileMimeType(name));
        appIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        appIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        appIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));

        // Wrap the intent with the app's icon and label
        IntentObj intentObj = new IntentObj();
        intentObj.intent = appIntent;
        intentObj.appName = ri.loadLabel(pm).toString();
        // Falls back to the application icon when the activity's icon is null.
        if (ri.loadIcon(pm) != null) {
          intentObj.appIcon = (ri.loadIcon(pm));
        } else {
          intentObj.appIcon = (ri.activityInfo.applicationInfo.loadIcon(pm));
        }

        viewIntents.add(intentObj);
      }
    }

    if(viewIntents.size() > 0) {
      // Sorted by label; see sortArray.
      sortArray(viewIntents);
    }
  }

  /**
   * Export the file to other apps
   *
   * @param file The actual file
   * @param name The name of the file
   */
  protected void exportFile(File file, String name) {
    // getUriForFile throws IllegalArgumentException for files outside the paths configured for
    // this provider authority.
    Uri uri = FileProvider.getUriForFile(this, "com.vallavio.securemail.fileprovider", file);

    PackageManager pm = this.getPackageManager();

    exportIntents.clear();

    // Initial intent for querying the possible matching apps
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
    sendIntent.setDataAndType(uri, CommonUtil.getFileMimeType(name));
    sendIntent.putExtra(Intent.EXTRA_TITLE, name);

    List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);

    // Create actual intents from the list of apps
    for (int i = 0; i < resInfo.size(); i++) {
      ResolveInfo ri = resInfo.get(i);
      String packageName = ri.activityInfo.packageName;

      if(!packageName.equals("com.vallavio.securemail")) {
        Intent appIntent = new Intent(Intent.ACTION_SEND);
        appIntent.putExtra(Intent.EXTRA_STREAM, uri);
        appIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {""});
        appIntent.putExtra(Intent.EXTRA_TITLE, name);
        appIntent.setDataAndType(uri, CommonUtil.getFileMimeType(name));
        // Only the per-app intents carry the read grant. The query intent above exists just to
        // find matching apps.
        appIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        appIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));

        // Wrap the intent with the app's icon and label
        IntentObj intentObj = new IntentObj();
        intentObj.intent = appIntent;
        intentObj.appName = ri.loadLabel(pm).toString();
        if (ri.loadIcon(pm) != null) {
          intentObj.appIcon = (ri.loadIcon(pm));
        } else {
          intentObj.appIcon = (ri.activityInfo.applicationInfo.loadIcon(pm));
        }

        exportIntents.add(intentObj);
      }
    }

    // Share targets are sorted before any document provider is inserted, so providers never mix
    // into the alphabetical order.
    if(exportIntents.size() > 0) {
      sortArray(exportIntents);
    }

    // These intents carry no file. The chosen provider returns a new document Uri, and
    // onActivityResult copies the bytes into it.
    Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
    saveIntent.setType("*/*");

    resInfo = pm.queryIntentActivities(saveIntent, 0);

    // Document providers go in front of the sorted share targets
    for (int i = 0; i < resInfo.size(); i++) {
      ResolveInfo ri = resInfo.get(i);
      String packageName = ri.activityInfo.packageName;
        Intent appIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        appIntent.setType("*/*");
        appIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
        appIntent.putExtra(Intent.EXTRA_TITLE, name);

        // Wrap the intent with the app's icon and label
        IntentObj intentObj = new IntentObj();
        intentObj.intent = appIntent;
        intentObj.appName = ri.loadLabel(pm).toString();
        if (ri.loadIcon(pm) != null) {
          intentObj.appIcon = (ri.loadIcon(pm));
        } else {
          intentObj.appIcon = (ri.activityInfo.applicationInfo.loadIcon(pm));
        }

        // Each provider goes to index 0, so providers end up ahead of the share targets in reverse
        // query order. For example, queried A then B gives B, A, then the shares.
        exportIntents.add(0, intentObj);
    }
  }

  /**
   * Returns the last path component of the given file name.
   *
   * @param name The name of the file
   */
  private static String baseName(String name) {
    // For example, "dir/a.txt" gives "a.txt", and a bare name comes back unchanged.
    return new File(name).getName();
  }

  /**
   * Sorts the elements to alphabetize them
   *
   * @param inputArray The array that needs sorted
   */
  private void sortArray(ArrayList<IntentObj> inputArray){
    Collections.sort(inputArray, new Comparator<IntentObj>(){
      public int compare(IntentObj o1, IntentObj o2){
        // String.compareTo is case-sensitive, so uppercase labels sort first. For example, "Zoom"
        // comes before "drive".
        return o1.appName.compareTo(o2.appName);
      }
    });
  }
}
