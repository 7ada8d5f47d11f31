/*
 * Downloads a template zip from the URL saved under KEY_PREF_TEMPLATE, which
 * ValidateTokenService.getPolicy stores before starting this service. The zip is written into a
 * folder named after the organization identity, then unpacked into a resource subfolder. The code
 * then checks that both email body HTML files exist and records the result in
 * SMApplication.templateFolderDoesExist. Success and I/O errors both end with a local
 * "TemplatesStatus" broadcast, and I/O errors are also logged to the Logs table. The resource
 * folder is kept both in SMApplication.resourceFile and in preferences.
 */
package com.vallavio.securemail.Services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.vallavio.securemail.Enums.LogsEnum;
import com.vallavio.securemail.Network.SMNetworkConnection;
import com.vallavio.securemail.Network.SMNetworkConnectionCallback;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TemplateService extends IntentService {

    public TemplateService(String name) {
        super(name);
    }

    /**
     * Android creates services through a public no-argument constructor, so this one supplies the
     * worker name itself.
     */
    public TemplateService() { super("TemplateService");}

    @Override
    protected void onHandleIntent(final Intent intent) {
        final SharedPreferences mSharedPreferences = getSharedPreferences("PREF_LOCATION", MODE_PRIVATE);
        final File root = new File(SMApplication.rootFile, SMApplication.resourceFolder);
        final String orgIdentityID = SMApplication.keyStorage.secureMap.get("KEY_ORG_IDENTITY_ID");

        // An empty stored URL means no template is configured, so nothing is downloaded and no
        // status broadcast is sent.
        if (mSharedPreferences.getString("KEY_PREF_TEMPLATE", "").length() != 0) {
            URL url = CommonUtil.convertStringToUrl(mSharedPreferences.getString("KEY_PREF_TEMPLATE", ""));

            SMNetworkConnection sn = new SMNetworkConnection(url, "", null, "GET");
            sn.setmCallback(new SMNetworkConnectionCallback() {
                @Override
                public void connectionFinished(int tag, byte[] response) {
                    try {
                        // Save the downloaded template zip under the organization's folder
                        File zipFolder = new File(root, orgIdentityID);
                        if (!zipFolder.exists()) {
                            zipFolder.mkdirs();
                        }
                        File zipFile = new File(zipFolder, SMApplication.resourcesZip);

                        // Deleting any earlier zip means the new download fully replaces the old
                        // archive.
                        if (zipFile.exists()) {
                            zipFile.delete();
                        }

                        zipFile.createNewFile();

                        FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
                        // The whole response body is written at once, so the zip on disk is
                        // exactly the downloaded bytes.
                        fileOutputStream.write(response);
                        fileOutputStream.flush();
                        fileOutputStream.close();

                        File resourceFile = new File(zipFolder, SMApplication.resourceName);
                        resourceFile.mkdirs();
                        // The folder must be published here before the existence check below,
                        // which resolves the HTML files against SMApplication.resourceFile rather
                        // than the local variable; it is also persisted so a later run can find
                        // it.
                        SMApplication.resourceFile = resourceFile;

                        SharedPreferences.Editor editor = getSharedPreferences("PREF_LOCATION", MODE_PRIVATE).edit();
                        editor.putString("KEY_PREF_RESOURCE_FILE", resourceFile.getAbsolutePath());
                        editor.apply();

                        // Now unzip the zip folder
                        InputStream is = new FileInputStream(zipFile);
                        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
                        ZipEntry ze;
                        byte[] buffer = new byte[1024];
                        // The trailing separator keeps a sibling folder from passing the prefix
                        // test: with "/a/res/" as the prefix, "/a/resX/f.html" fails, while
                        // "/a/res/sub/f.html" passes.
                        String resourcePath = resourceFile.getCanonicalPath() + File.separator;

                        while ((ze = zis.getNextEntry()) != null) {
                            String filename = ze.getName();

                            // Directory entries are not created here; the folders an entry needs
                            // are made when its file is written.
                            if (!ze.isDirectory()) {
                                File outFile = new File(resourceFile, filename);

                                // Skip entries that would be written outside the resource folder
                                if (!outFile.getCanonicalPath().startsWith(resourcePath)) {
                                    zis.closeEntry();
                                    continue;
                                }

                                // An entry inside a subfolder needs its parent folders first.
                                outFile.getParentFile().mkdirs();
                                FileOutputStream fout = new FileOutputStream(outFile);

                                int count;

                                // Each entry is copied in 1024-byte chunks until read returns -1
                                // at the end of that entry.
                                while ((count = zis.read(buffer)) != -1) {
                                    fout.write(buffer, 0, count);
                                }

                                fout.close();
                                zis.closeEntry();
                            }
                        }

                        zis.close();

                        // The flag is true only when both files exist: a missing file without
                        // attachments gives false at once, and otherwise the result depends on
                        // "email_body.html".
                        String fileName = "email_body_without_attachments.html";
                        boolean bothFilesExist = false;


                        if (!new File(SMApplication.resourceFile, fileName).exists()){
                            bothFilesExist = false;
                        }
                        else {
                            fileName  = "email_body.html";
                            bothFilesExist = new File(SMApplication.resourceFile, fileName).exists();
                        }
                        SMApplication.templateFolderDoesExist = bothFilesExist;
                        // The intent carries no extras, so the outcome is conveyed only through
                        // the static flag set above.
                        LocalBroadcastManager.getInstance(TemplateService.this).sendBroadcast(new Intent("TemplatesStatus"));

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        logFailure(e.getMessage());
                        SMApplication.templateFolderDoesExist = false;
                        LocalBroadcastManager.getInstance(TemplateService.this).sendBroadcast(new Intent("TemplatesStatus"));

                    } catch (IOException e) {
                        e.printStackTrace();
                        logFailure(e.getMessage());
                        SMApplication.templateFolderDoesExist = false;
                        LocalBroadcastManager.getInstance(TemplateService.this).sendBroadcast(new Intent("TemplatesStatus"));
                    }
                }

                @Override
                public void connectionFailed(int tag, int statusCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Inserts one row into the Logs table with a random UUID key, the message, the server log type
     * and the current time formatted by Date.toString().
     */
    private void logFailure(String message) {
        UUID uid = UUID.randomUUID();

        ContentValues log = new ContentValues();
        log.put("ID", uid.toString());
        log.put("Description", message);
        log.put("Type", LogsEnum.server.value);
        log.put("Date", new Date().toString());
        SMApplication.getDb().insert("Logs", null, log);
    }

}
