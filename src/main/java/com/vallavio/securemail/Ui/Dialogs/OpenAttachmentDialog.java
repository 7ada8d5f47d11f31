/*
 * Offers two choices for an attachment, Open or Export, and reports the tap to a callback set
 * through setmCallback. Each row dismisses the dialog before calling back. With no callback set, a
 * tap only closes the dialog.
 */
package com.vallavio.securemail.Ui.Dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.vallavio.securemail.R;

public class OpenAttachmentDialog extends DialogFragment {

    public static final String TAG = "OpenAttachmentDialog";

    private OpenAttachmentDialogCallback mCallback;

    public void setmCallback(OpenAttachmentDialogCallback callback) {
        this.mCallback = callback;
    }

    public interface OpenAttachmentDialogCallback {
        void onOpen();
        void onExport();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_open_attachment, container);

        LinearLayout openLayout = view.findViewById(R.id.openLayout);
        openLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(mCallback != null) {
                    mCallback.onOpen();
                }
            }
        });

        LinearLayout exportLayout = view.findViewById(R.id.exportLayout);
        exportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if(mCallback != null) {
                    mCallback.onExport();
                }
            }
        });

        // Back or an outside tap can close this dialog, and then neither callback method is
        // called.
        setCancelable(true);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    public void show(FragmentManager fragmentManager) {
        // The fixed TAG lets the shown fragment be found again through
        // FragmentManager.findFragmentByTag.
        super.show(fragmentManager, TAG);
    }
}
