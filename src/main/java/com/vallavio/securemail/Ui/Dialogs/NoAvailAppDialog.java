package com.vallavio.securemail.Ui.Dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Tells the user that no installed app can open (or, with export set, take an export of) the
 * named file. OK, back or an outside tap closes it; nothing is reported back.
 */
public class NoAvailAppDialog extends DialogFragment {

    private static final String PARAM_FILE_NAME = "PARAM_FILE_NAME";
    private static final String PARAM_EXPORT = "PARAM_EXPORT";

    public static NoAvailAppDialog newInstance(String fileName, boolean export) {
        Bundle args = new Bundle();
        args.putString(PARAM_FILE_NAME, fileName);
        args.putBoolean(PARAM_EXPORT, export);

        NoAvailAppDialog dialog = new NoAvailAppDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String fileName = getArguments().getString(PARAM_FILE_NAME);
        boolean export = getArguments().getBoolean(PARAM_EXPORT);

        String message;
        if (export) {
            message = "There is no app available to export " + fileName + ".";
        } else {
            message = "There is no app available to open " + fileName + ".";
        }

        setCancelable(true);
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
