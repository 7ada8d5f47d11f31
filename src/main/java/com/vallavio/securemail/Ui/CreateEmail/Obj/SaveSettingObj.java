/*
 * Holds a named set of SettingsObj values with a generated id. It moves between components as a
 * Parcelable and is written by save() as Gson JSON to a file named by itemID in
 * SMApplication.emailSettingsFolder.
 */
package com.vallavio.securemail.Ui.CreateEmail.Obj;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.vallavio.securemail.OBJs.SettingsObj;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Util.CommonUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SaveSettingObj implements Parcelable {

    public String itemID;
    public String name;
    public ArrayList<SettingsObj> settingsList = new ArrayList<SettingsObj>();

    public SaveSettingObj() {
        // A new instance gets a fresh id, which also becomes its file name in save().
        itemID = CommonUtil.generateGUIDForFiles();
        name = "";
    }

    /**
     * Fields are read in the order writeToParcel writes them (id, name, list); changing either
     * order breaks the round trip.
     */
    public SaveSettingObj(Parcel in) {
        itemID = in.readString();
        name = in.readString();
        settingsList = in.readArrayList(SettingsObj.class.getClassLoader()); 
    }

    public void save()
    {
        File file = new File(SMApplication.emailSettingsFolder, itemID);
        try {
            // Deleting first means an older file with the same id is replaced. Any failure is only
            // printed, so the caller gets no signal.
            file.delete();
            file.createNewFile();

            Gson gson = new Gson();
            FileOutputStream fos = new FileOutputStream(file);
            // Gson serializes this object's fields to JSON, and getBytes encodes it with the
            // platform default charset.
            fos.write(gson.toJson(this).getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // toString returns the user-given name, which is empty for a newly built object.
        return name;
    }

    public static final Parcelable.Creator<SaveSettingObj> CREATOR
            = new Parcelable.Creator<SaveSettingObj>() {
        public SaveSettingObj createFromParcel(Parcel in) {
            return new SaveSettingObj(in);
        }

        public SaveSettingObj[] newArray(int size) {
            return new SaveSettingObj[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(itemID);
        out.writeString(name);
        out.writeList(settingsList);
    }
}
