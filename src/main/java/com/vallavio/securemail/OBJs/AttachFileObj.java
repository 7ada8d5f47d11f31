/*
 * Parcelable attachment record that adds a source URI, message and attachment ids, a size, an
 * encrypted flag and a local file name to GenericObj's name and selected flag.
 */
package com.vallavio.securemail.OBJs;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallavio.securemail.Util.CommonUtil;

public class AttachFileObj extends GenericObj implements Parcelable {
    public String uriString = null, emailItemID = null, attachmentItemID;
    public long size = 0;
    public boolean isFileEncrypted = false;
    public String localFileName = "";

    public AttachFileObj() {
    }

    public void saveItInTempFolder() {
        // Only assigns a freshly generated name; no file is written here.
        localFileName = CommonUtil.generateGUIDForFiles();
    }

    /**
     * Declared as a creator of GenericObj, yet every object it makes is an AttachFileObj.
     */
    public static final Parcelable.Creator<GenericObj> CREATOR = new Parcelable.Creator<GenericObj>() {
        public AttachFileObj createFromParcel(Parcel in) {
            return new AttachFileObj(in);
        }

        public AttachFileObj[] newArray(int size) {
            return new AttachFileObj[size];
        }
    };

    // Parcelling part
    public AttachFileObj(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, after GenericObj's own;
        // changing one side without the other shifts every later value.
        super(in);
        uriString = in.readString();
        emailItemID = in.readString();
        attachmentItemID = in.readString();
        size = in.readLong();
        isFileEncrypted = in.readInt() == 1;
        localFileName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(uriString);
        out.writeString(emailItemID);
        out.writeString(attachmentItemID);
        out.writeLong(size);
        out.writeInt(isFileEncrypted ? 1 : 0);
        out.writeString(localFileName);
    }
}
