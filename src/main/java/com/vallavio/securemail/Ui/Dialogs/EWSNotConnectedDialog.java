/*
 * Builds a two-button AlertDialog each time the fragment creates its dialog. The host must call
 * setmCallback before the user taps Connect; a fragment the system re-creates starts with no
 * callback until it is set again. With no callback, Connect only closes the dialog. show adds the
 * fragment under the fixed TAG, so the host can find it again by that tag.
 */
package com.vallavio.securemail.Ui.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * Tells the user that no Exchange account is connected, so no secure mail can be sent yet.
 * Connect calls the callback, which opens the Exchange server screen; Cancel only closes.
 */
public class EWSNotConnectedDialog extends DialogFragment {

    public static final String TAG = "EWSNotConnectedDialog";

    /**
     * Kept in a field, not in the arguments Bundle, so it does not survive the fragment being
     * re-created.
     */
    private EWSNotConnectedDialogCallback mCallback;

    public void setmCallback(EWSNotConnectedDialogCallback callback) {
        this.mCallback = callback;
    }

    public interface EWSNotConnectedDialogCallback {
        void onConnect();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Exchange Server")
                .setMessage("Your Exchange account is not connected. Connect it to send secure mail.")
                .setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a callback the tap still closes the dialog, so Connect then acts
                        // like Cancel.
                        if (mCallback != null) {
                            mCallback.onConnect();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void show(FragmentManager fragmentManager) {
        // Uses a plain show, which throws if the host has already saved its state, unlike
        // MessageDialogFragment.show.
        super.show(fragmentManager, TAG);
    }
}
