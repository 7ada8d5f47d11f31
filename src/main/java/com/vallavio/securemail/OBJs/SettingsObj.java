/*
 * Setting entry built on GenericObj. It holds a field key, a value, conflicting fields, a field it
 * depends on and a dependants flag, with a type that defaults to CHECKBOX.
 */
package com.vallavio.securemail.OBJs;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallavio.securemail.Enums.SettingTypeEnum;

public class SettingsObj extends GenericObj implements Parcelable, Cloneable {
    public String value = "";
    public String field = "";
    public boolean valueIsFixed = false;
    public boolean niceToHave = false;
    public String[] conflictField = null;
    public String dependsField = null;
    public boolean hasDependants = false;
    public SettingTypeEnum settingTypeEnum;

    public SettingsObj() {
        settingTypeEnum = SettingTypeEnum.CHECKBOX;
    }

    public SettingsObj(boolean _selected, String _name, String _field, String[] _conflictField, String _dependFields, boolean _hasDependants) {
        selected = _selected;
        name = _name;
        field = _field;
        conflictField = _conflictField;
        valueIsFixed = false;
        niceToHave = false;
        dependsField = _dependFields;
        hasDependants = _hasDependants;
        settingTypeEnum = SettingTypeEnum.CHECKBOX;
    }

    public static final Parcelable.Creator<SettingsObj> CREATOR = new Parcelable.Creator<SettingsObj>() {
        public SettingsObj createFromParcel(Parcel in) {
            return new SettingsObj(in);
        }

        public SettingsObj[] newArray(int size) {
            return new SettingsObj[size];
        }
    };

    // Parcelling part
    public SettingsObj(Parcel in) {
        // Only field, dependsField, value, hasDependants and conflictField travel with
        // GenericObj's pair. After unparcelling, valueIsFixed and niceToHave are false and
        // settingTypeEnum is null, because this constructor sets none of them.
        super(in);
        field = in.readString();
        dependsField = in.readString();
        value = in.readString();
        hasDependants = in.readInt() == 1;
        // A null array written by writeStringArray comes back as null.
        conflictField = in.createStringArray();
    }

    @Override
    public SettingsObj clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy, so the clone shares the conflictField array with the
        // original.
        return (SettingsObj) super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the Parcel constructor's read order.
        super.writeToParcel(out, flags);
        out.writeString(field);
        out.writeString(dependsField);
        out.writeString(value);
        out.writeInt(hasDependants ? 1 : 0);
        out.writeStringArray(conflictField);
    }
}
