/*
 * Turns a JSON audit record into an encrypted file and uploads it to an audit server. send() first
 * calls saveActionToFile, which writes the record as plaintext to a file named audit in
 * SMApplication.auditFolder, asks the native library for a password, builds an encryption comment
 * addressed to the server key, encrypts into a file named after the record's Action.OperationID
 * and deletes the plaintext. sendAuditFile then posts that file on a new background thread, with
 * account fields read from SMApplication.keyStorage.secureMap, and deletes it afterwards. demo
 * builds a sample record in the layout the class expects.
 */
package com.vallavio.securemail.Audit;

import android.os.Build;
import android.util.Log;

import com.vallavio.securemail.Nativelib.NccClientAndroid;
import com.vallavio.securemail.Network.SMMultipartConnection;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Storage.FolderPolicy;
import com.vallavio.securemail.Storage.NccKey;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendAudit {

    private static final String URL_DEFAULT_AUDIT_SERVER = "https://api.audit-server.example/3.0/auditing/upload/";
    /**
     * The record to send; it must contain an "Action" object with a string "OperationID", or
     * saveActionToFile hits a JSONException and returns null, so nothing is sent.
     */
    private JSONObject auditText;


    public SendAudit(JSONObject msg){
        this.auditText = msg;
    }

    /**
     * Builds a sample record with fixed item, location, volume and policy identifiers, the current
     * time and a fresh OperationID, then sends it through a new SendAudit. Account and identity
     * values come from secureMap; if one is missing, put with a null value leaves that key out of
     * the object.
     */
    private void demo(){
        try {
            JSONObject root = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("FileSize", "126604");
            jsonObject.put("DstItemID", "{C19365C7-99E9-42A8-9438-37678FD3AC12}");
            jsonObject.put("SrcPolicyID", "{00000000-0000-0000-0000-000000000000}");
            jsonObject.put("IsDirectory", false);
            jsonObject.put("DstLocationID", "{CEE193E4-5B4A-41B2-82A0-A32BE7747E01}");
            jsonObject.put("SrcName", "Dummy.png.zip");
            jsonObject.put("DstName", "Dummy.png.zip");
            jsonObject.put("SrcLocationID", "{CEE193E4-5B4A-41B2-82A0-A32BE7747E01}");
            jsonObject.put("SrcItemID", "{C19365C7-99E9-42A8-9438-37678FD3AC12}");
            jsonObject.put("OperationSucceeded", true);
            jsonObject.put("DstPolicyID", "{00000000-0000-0000-0000-000000000000}");
            JSONArray firstItem = new JSONArray();
            firstItem.put(jsonObject);

            root.put("Items", firstItem);

            Date currentDate = new Date();
            String pattern = "yyyy'-'MM'-'dd'T'HH':'mm':'ss'Z'";
            String dateStr = CommonUtil.getDate(currentDate, pattern);
            root.put("DateTime", dateStr);

            JSONObject action = new JSONObject();
            action.put("Name", "FileOpen");
            // This GUID becomes the name of the encrypted file that saveActionToFile writes.
            String guid = CommonUtil.generateGUID();
            action.put("OperationID", guid);
            root.put("Action", action);


            JSONObject user = new JSONObject();
            user.put("Account", SMApplication.keyStorage.secureMap.get("KEY_DEVICE_ID"));
            user.put("app-version", "1.5.0.4");
            user.put("os-version", "Android " +  Build.VERSION.SDK_INT);
            user.put("platform", CommonUtil.getDeviceName());
            user.put("validation_server", "0");
            root.put("User", user);

            JSONObject version = new JSONObject();
            version.put("Major", "2");
            version.put("Minor", "0");
            root.put("Version", version);

            JSONObject identities = new JSONObject();
            identities.put("IdentityID", SMApplication.keyStorage.secureMap.get("KEY_IDENTITY_ID"));
            identities.put("FriendlyName", SMApplication.keyStorage.secureMap.get("KEY_FRIENDLY_NAME"));
            JSONArray firstIdentity = new JSONArray();
            firstIdentity.put(identities);
            root.put("Identities", firstIdentity);

            JSONObject locations = new JSONObject();
            locations.put("PolicyID", "{00000000-0000-0000-0000-000000000000}");
            locations.put("LocationID", "{CEE193E4-5B4A-41B2-82A0-A32BE7747E01}");
            locations.put("VolumeID", "1");
            locations.put("Path", "/");
            JSONArray firstLocation = new JSONArray();
            firstLocation.put(locations);
            root.put("Locations", firstLocation);

            JSONObject volumes = new JSONObject();
            volumes.put("Type", "/DropBox/");
            volumes.put("SymbolicLink", "");
            volumes.put("VolumeID", "1");
            JSONArray firstVolume = new JSONArray();
            firstVolume.put(volumes);
            root.put("Volumes", firstVolume);

            JSONObject policies = new JSONObject();
            policies.put("OperatorIdentityID", SMApplication.keyStorage.secureMap.get("KEY_IDENTITY_ID"));
            policies.put("PolicyID", "{00000000-0000-0000-0000-000000000000}");
            JSONArray firstPolicies = new JSONArray();
            firstPolicies.put(policies);
            root.put("Policies", firstPolicies);


            // The whole record, account values included, is written to the debug log.
            Log.d("Audit", root.toString());


            SendAudit sa = new SendAudit(root);
            sa.send();

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Encryption runs on the calling thread and only the upload moves to a background thread; when
     * saveActionToFile returns null, nothing is uploaded.
     */
    public void send(){
        File encryptedFile = saveActionToFile();
        if(encryptedFile != null){
            sendAuditFile(encryptedFile);
        }
    }

    /**
     * Returns at once, without waiting for the upload. IOExceptions are only printed, and the
     * finally block deletes the file whether or not the upload worked, so a failed upload is not
     * retried.
     */
    public void sendAuditFile(final File zipFile){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String charset = "UTF-8";
                    // The hash is computed from the same file that is attached below, so the
                    // hashsum field and the uploaded content match.
                    String hashsum = CommonUtil.calculateMD5(zipFile);

                    Map<String, String> postParams = new HashMap<>();
                    postParams.put("authtoken", SMApplication.keyStorage.secureMap.get("KEY_AUTH_TOKEN"));
                    postParams.put("computername", "Android - " + CommonUtil.getDeviceName());
                    postParams.put("email", SMApplication.keyStorage.secureMap.get("KEY_EMAIL"));
                    postParams.put("validation_server", "0");
                    postParams.put("hashsum", hashsum);

                    // The default URL is used only when the setting is absent (null); an empty
                    // string is used as it is.
                    String auditUrl = SMApplication.keyStorage.secureMap.get("KEY_AUDIT_SERVER_URL");
                    if(auditUrl == null) {
                        auditUrl = URL_DEFAULT_AUDIT_SERVER;
                    }

                    SMMultipartConnection smMultipartConnection =
                            new SMMultipartConnection(auditUrl,charset);

                    // HashMap iteration order is unspecified, so the form fields may be written in
                    // any order, but each one always comes before the file part.
                    Set<String> keys = postParams.keySet();
                    for (String key : keys)
                    {
                        smMultipartConnection.addFormField(key, postParams.get(key));
                    }

                    smMultipartConnection.addFilePart("file", zipFile );
                    smMultipartConnection.finish();

                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    zipFile.delete();
                }

            }

        }).start();
    }


    /**
     * Builds the comment with the server key as the only recipient, passing null, an empty string
     * and the generated password to FolderPolicy.buildComment. Returns null when getServerKey
     * returns null or when XML building throws; that null is then passed straight to encryptFile.
     */
    private String buildComment(String password) {


        FolderPolicy policy = new FolderPolicy("empty");
        String comment = null;
        try {

            NccKey serverKey = NccClientAndroid.getServerKey();
            if (serverKey != null) {
                List<NccKey> recipientsKeys = new ArrayList<>();
                recipientsKeys.add(serverKey);
                comment = policy.buildComment(null, recipientsKeys, "", password);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
       return comment;
    }

    /**
     * Returns the encrypted file, or null on an IO or JSON error. The plaintext always goes to the
     * same name, audit, so each call overwrites the previous one. The output name comes from the
     * OperationID, so records sharing an ID map to the same file.
     */
    public File saveActionToFile(){
        try {
            File auditFile = new File(SMApplication.auditFolder, "audit");
            FileOutputStream fileOutputStream = new FileOutputStream(auditFile);
            // getBytes() uses the platform default charset, which on Android is UTF-8.
            fileOutputStream.write(auditText.toString().getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();


            String key = CommonUtil.generateGUID();
            String innerPassword = CommonUtil.generateGUID();

            // The two fresh GUIDs are passed as the key and entropy arguments with algorithm
            // version 1. Each file therefore gets its own password, which reaches the server only
            // through the comment.
            String password = NccClientAndroid.generatePassword(key, innerPassword, 1);

            JSONObject json = auditText.getJSONObject("Action");
            String opID = json.getString("OperationID");

            String comment = buildComment(password);
            File zipFile  = new File(SMApplication.auditFolder, opID);

            // Any earlier file with this OperationID name is removed first, so the encryption
            // writes a new file.
            if (zipFile.exists()) {
                zipFile.delete();
            }

            // Both trailing flags are false, for keeping the original with the folder and for
            // permanent deletion. The plaintext is deleted explicitly on the next step.
            NccClientAndroid.encryptFile(auditFile.getPath(),
                    zipFile.getPath(),
                    comment, password, false, false);

            auditFile.delete();

            return zipFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

}
