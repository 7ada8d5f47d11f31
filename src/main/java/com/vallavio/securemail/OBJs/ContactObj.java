/*
 * Parcelable contact that holds an email on top of GenericObj's name and selected flag.
 */
package com.vallavio.securemail.OBJs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * GenericObj is not Serializable, so Java serialization keeps only email; name and selected come
 * back from GenericObj's no-argument constructor as "" and true.
 */
public class ContactObj extends GenericObj implements Parcelable, Serializable {
    public String email;

    public ContactObj() {

        name = "";
    }

    public ContactObj(String _name, String _email) {

        name = _name;
        email = _email;
        // Contacts built with a name and email start unselected, unlike the default constructor,
        // which keeps GenericObj's true.
        selected = false;
    }

    public static final Parcelable.Creator<ContactObj> CREATOR = new Parcelable.Creator<ContactObj>() {
        public ContactObj createFromParcel(Parcel in) {
            return new ContactObj(in);
        }

        public ContactObj[] newArray(int size) {
            return new ContactObj[size];
        }
    };

    // Parcelling part
    public ContactObj(Parcel in) {
        super(in);
        email = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(email);
    }
}
