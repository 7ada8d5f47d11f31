/*
 * Describes one email request: subject and message text, recipients, options, attachments and file
 * lists, plus three working folders. With createFolders the constructor gives it a fresh GUID and
 * creates emailFolder/<itemID> with decrypted and encrypted subfolders; save writes the whole
 * object as JSON to an item file in that folder, and delete removes the folders again. It is also
 * Parcelable, with writeToParcel and the Parcel constructor sharing one field order.
 */
package com.vallavio.securemail.Services.Email.OBj;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.vallavio.securemail.OBJs.AttachFileObj;
import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.OBJs.SettingsObj;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class EmailRequestObj implements Parcelable {
    public File encryptedFolder;
    public File decryptedFolder;
    public File mainFolder;
    public String itemID;
    public String subject;
    public String originalMessage;
    public String modifiedMessage;
    public ArrayList<AttachFileObj> attachmentUriList;
    public ArrayList<ContactObj> recipientsToList = new ArrayList<ContactObj>();
    public ArrayList<ContactObj> recipientsCCList = new ArrayList<ContactObj>();
    public ArrayList<ContactObj> recipientsBccList = new ArrayList<ContactObj>();
    public ArrayList<SettingsObj> optionsList = new ArrayList<SettingsObj>();
    public ArrayList<EmailFileObj> encryptedFileList = new ArrayList<EmailFileObj>();
    public ArrayList<EmailFileObj> decryptedFileList = new ArrayList<EmailFileObj>();
    public String sharedID;
    public String parentID;
    public String mountID;
    public boolean saveAttachments;
    /**
     * All strings start empty rather than null; without createFolders the three folders stay null,
     * so delete and writeToParcel must not be called until they are set.
     */
    public EmailRequestObj(boolean createFolders){
        itemID = CommonUtil.generateGUIDForFiles();
        sharedID = "";
        parentID = "";
        mountID = "";
        subject = "";
        originalMessage = "";
        modifiedMessage = "";
        if(createFolders) {
            // Example: itemID abc gives emailFolder/abc, emailFolder/abc/decrypted and
            // emailFolder/abc/encrypted.
            mainFolder = new File(SMApplication.emailFolder, itemID);
            if (!mainFolder.exists()) {
                mainFolder.mkdirs();
            }
            decryptedFolder = new File(mainFolder, "decrypted");
            if (!decryptedFolder.exists()) {
                decryptedFolder.mkdirs();
            }
            encryptedFolder = new File(mainFolder, "encrypted");
            if (!encryptedFolder.exists()) {
                encryptedFolder.mkdirs();
            }
        }
    }
    /**
     * Empties each folder of the files directly inside it before removing it; the subfolders go
     * first so that mainFolder holds only its own files, such as item, by the time it is listed,
     * because File.delete removes only empty directories.
     */
    public void delete(){
        for(File f : decryptedFolder.listFiles()){
            f.delete();
        }
        decryptedFolder.delete();
        for(File f : encryptedFolder.listFiles()){
            f.delete();
        }
        encryptedFolder.delete();
        for(File f : mainFolder.listFiles()){
            f.delete();
        }
        mainFolder.delete();
    }
    public void save(){
        // The old file is deleted and recreated so the JSON fully replaces it; failures are only
        // printed, so callers get no signal that saving failed.
        File file = new File(mainFolder, "item");
        try {
            file.delete();
            file.createNewFile();
            Gson gson = new Gson();
            FileOutputStream out = new FileOutputStream(file);
            out.write(gson.toJson(this).getBytes());
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads in exactly the order writeToParcel writes; the folders are rebuilt only as paths and
     * are not created on disk.
     */
    public EmailRequestObj(Parcel in) {
        String path = in.readString();
        mainFolder = new File(path);
        path = in.readString();
        encryptedFolder = new File(path);
        path = in.readString();
        decryptedFolder = new File(path);
        itemID = in.readString();
        subject = in.readString();
        originalMessage = in.readString();
        modifiedMessage = in.readString();
        // Each list is read with the class loader of its element type, so the elements come back
        // as those types.
        attachmentUriList = in.readArrayList(AttachFileObj.class.getClassLoader());
        recipientsToList = in.readArrayList(ContactObj.class.getClassLoader());
        recipientsCCList = in.readArrayList(ContactObj.class.getClassLoader());
        recipientsBccList = in.readArrayList(ContactObj.class.getClassLoader());
        optionsList = in.readArrayList(SettingsObj.class.getClassLoader());
        encryptedFileList = in.readArrayList(EmailFileObj.class.getClassLoader());
        decryptedFileList = in.readArrayList(EmailFileObj.class.getClassLoader());
        sharedID = in.readString();
        parentID = in.readString();
        mountID = in.readString();
        saveAttachments = (in.readInt() == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // All three folders must be non-null here, since getPath is called on each.
        dest.writeString(mainFolder.getPath());
        dest.writeString(encryptedFolder.getPath());
        dest.writeString(decryptedFolder.getPath());
        dest.writeString(itemID);
        dest.writeString(subject);
        dest.writeString(originalMessage);
        dest.writeString(modifiedMessage);
        dest.writeList(attachmentUriList);
        dest.writeList(recipientsToList);
        dest.writeList(recipientsCCList);
        dest.writeList(recipientsBccList);
        dest.writeList(optionsList);
        dest.writeList(encryptedFileList);
        dest.writeList(decryptedFileList);
        dest.writeString(sharedID);
        dest.writeString(parentID);
        dest.writeString(mountID);
        // The flag travels as 1 or 0 and is the last field written, so the constructor reads it
        // last.
        dest.writeInt(saveAttachments ? 1 : 0);
    }
    public static final Parcelable.Creator<EmailRequestObj> CREATOR = new Parcelable.Creator <EmailRequestObj>() {
        @Override
        public EmailRequestObj createFromParcel(Parcel parcel) {
            return new EmailRequestObj(parcel);
        }

        @Override
        public EmailRequestObj[] newArray(int i) {
            return new EmailRequestObj[i];
        }
    };
}
