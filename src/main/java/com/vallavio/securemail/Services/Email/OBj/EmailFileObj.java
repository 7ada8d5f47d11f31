/*
 * Parcelable record of one email file: its local copy, server path, upload and parent IDs,
 * transfer progress and size, and an encryption flag, written to and rebuilt from a Parcel in one
 * fixed field order.
 */
package com.vallavio.securemail.Services.Email.OBj;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class EmailFileObj implements Parcelable{
    public File localFile = null;
    public String serverPath = "";
    public String uploadID = "";
    public String parentID = "";
    public long transferred = 0;
    public long fileSize = 0;
    public boolean isFileEncrypted = false;
    public EmailFileObj() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * made to the other.
     */
    public EmailFileObj(Parcel in) {
        String localPath = in.readString();
        // An empty string marks a missing local file, so a File whose path is empty also comes
        // back as null.
        if(localPath.length() != 0){
            localFile = new File(localPath);
        }else{
            localFile = null;
        }
        serverPath = in.readString();
        uploadID = in.readString();
        parentID = in.readString();
        transferred = in.readLong();
        fileSize = in.readLong();
        // The flag travels as 1 or 0.
        isFileEncrypted = (in.readInt() == 1);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if(localFile != null){
            dest.writeString(localFile.getPath());
        }else{
            dest.writeString("");
        }
        dest.writeString(serverPath);
        dest.writeString(uploadID);
        dest.writeString(parentID);
        dest.writeLong(transferred);
        dest.writeLong(fileSize);
        dest.writeInt(isFileEncrypted ? 1 : 0);
    }
    public static final Parcelable.Creator<EmailFileObj> CREATOR = new Parcelable.Creator <EmailFileObj>() {
        @Override
        public EmailFileObj createFromParcel(Parcel parcel) {
            return new EmailFileObj(parcel);
        }

        @Override
        public EmailFileObj[] newArray(int i) {
            return new EmailFileObj[i];
        }
    };
}
