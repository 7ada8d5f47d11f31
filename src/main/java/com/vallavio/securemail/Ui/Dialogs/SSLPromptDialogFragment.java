package com.vallavio.securemail.Ui.Dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * Tells that a page's certificate failed. The title and the message (which names the reason)
 * come from the caller. Exactly one callback method runs: onOkay for OK,
 * onCancel for Cancel or back. The WebView waits until one of them is called.
 */
public class SSLPromptDialogFragment extends DialogFragment {

    public static final String TAG = "SSLPromptDialogFragment";

    private static final String PARAM_TITLE = "PARAM_TITLE";
    private static final String PARAM_MESSAGE = "PARAM_MESSAGE";

    private DialogCallback mCallback;

    public static SSLPromptDialogFragment newInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_MESSAGE, message);

        SSLPromptDialogFragment fragment = new SSLPromptDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setmCallback(DialogCallback callback) {
        this.mCallback = callback;
    }

    public interface DialogCallback {
        void onOkay();
        void onCancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(PARAM_TITLE))
                .setMessage(getArguments().getString(PARAM_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.onOkay();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.onCancel();
                        }
                    }
                })
                .create();
        // An outside tap does nothing; back still cancels, see onCancel below.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Back closes the dialog as a refusal.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onCancel();
        }
    }

    /**
     * Shown under the fixed TAG. The certificate error can come while the page loads behind a
     * saved state, where a plain show would throw; the dialog is then added anyway.
     */
    public void show(FragmentManager fragmentManager) {
        fragmentManager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
    }
}
