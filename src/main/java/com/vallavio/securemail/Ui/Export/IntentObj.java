/*
 * Bundles one launch target: its explicit intent, label and icon. It is Parcelable so lists of
 * targets can travel in fragment arguments. The icon is written as its Bitmap and rebuilt as a
 * BitmapDrawable on read.
 */
package com.vallavio.securemail.Ui.Export;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/*
 * Container to pass view/export intent params between fragments/activity
 */
public class IntentObj implements Parcelable {
  public Intent intent;
  public String appName;
  public Drawable appIcon;

  public IntentObj () {
    // Do Nothing
  }

  /**
   * Fields are read in the same order writeToParcel writes them: intent, label, then bitmap.
   */
  public IntentObj(Parcel in) {
    intent = in.readParcelable(getClass().getClassLoader());
    appName = in.readString();
    Bitmap bitmap = in.readParcelable(getClass().getClassLoader());
    appIcon = new BitmapDrawable(bitmap);
  }

  @Override
  public int describeContents() {
    // Returns 0 because no file descriptors are written.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeParcelable(intent, flags);
    out.writeString(appName);
    // The cast requires appIcon to be a BitmapDrawable at write time, since only its Bitmap is
    // parceled.
    Bitmap bitmap = ((BitmapDrawable)appIcon).getBitmap();
    out.writeParcelable(bitmap, flags);
  }

  public static final Parcelable.Creator<IntentObj> CREATOR
          = new Parcelable.Creator<IntentObj>() {
    public IntentObj createFromParcel(Parcel in) {
      return new IntentObj(in);
    }

    public IntentObj[] newArray(int size) {
      return new IntentObj[size];
    }
  };
}
