/*
 * Base Parcelable that holds a name and a selected flag. Subclasses call super.writeToParcel first
 * and super(in) first, so their fields follow these two in the parcel.
 */
package com.vallavio.securemail.OBJs;

import android.os.Parcel;
import android.os.Parcelable;

public class GenericObj implements Parcelable {
    public String name = "";
    public boolean selected = true;

    public GenericObj() {
        name = "";
        selected = true;
    }

    public static final Parcelable.Creator<GenericObj> CREATOR = new Parcelable.Creator<GenericObj>() {
        public GenericObj createFromParcel(Parcel in) {
            return new GenericObj(in);
        }

        public GenericObj[] newArray(int size) {
            return new GenericObj[size];
        }
    };

    // Parcelling part
    public GenericObj(Parcel in) {
        name = in.readString();
        // Any positive int reads as selected, while writeToParcel writes only 1 or 0.
        selected = in.readInt() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(selected ? 1 : 0);
    }
}
