package com.vallavio.securemail.Ui.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * Shows a title and a message with one OK button. The callback runs when OK is pressed; the
 * dialog cannot be closed any other way, so the caller's flow always goes on through onAction.
 */
public class MessageDialogFragment extends DialogFragment {

    public static final String TAG = "MessageDialogFragment";

    private static final String PARAM_TITLE = "PARAM_TITLE";
    private static final String PARAM_MESSAGE = "PARAM_MESSAGE";

    private MessageDialogFragmentCallback mCallback;

    public static MessageDialogFragment newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_MESSAGE, message);

        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setmCallback(MessageDialogFragmentCallback callback) {
        this.mCallback = callback;
    }

    public interface MessageDialogFragmentCallback {
        void onAction();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(PARAM_TITLE))
                .setMessage(getArguments().getString(PARAM_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.onAction();
                        }
                    }
                })
                .create();
    }

    /**
     * Shown under the fixed TAG. The message often answers a network reply, which can arrive after
     * the host saved its state, where a plain show would throw; the dialog is then added anyway.
     */
    public void show(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
    }
}
