package com.vallavio.securemail.Network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.vallavio.securemail.SMApplication;

/**
 * Modal progress dialog. It is not cancellable, so removeAlert is the only way to close it.
 */
public class SMProgressDialog {
    ProgressDialog alertDialog;

    public SMProgressDialog(String message, Activity main){
        Context mcontext = SMApplication.getAppContext();
        // Prefers the given Activity as context and falls back to the application context. A
        // dialog on the application context has no window to show in, so show skips it.
        if (main != null) {
            alertDialog = new ProgressDialog(main);
            alertDialog.setOwnerActivity(main);
        }
        else {
            alertDialog = new ProgressDialog(mcontext);
        }
        // The title is fixed.
        alertDialog.setTitle("Secure Mail");
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);

    }

    public void show(){if (alertDialog.getOwnerActivity() != null) alertDialog.show();}

    public void removeAlert() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }
}
