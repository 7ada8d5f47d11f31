/*
 * Shows the progress of an email being sent, driven by local "EmailStatus" broadcasts while the
 * dialog is started. The receiver updates a status line and a progress bar, shows the Hide button
 * once encryption is reported, and closes the dialog at the end. Hide and Pause also close it, and
 * Pause first asks EmailService to pause. Each of these closings sends a "SendDialogDismissed"
 * broadcast while the dialog is still attached to an activity.
 */
package com.vallavio.securemail.Ui.Dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Services.Email.EmailService;

public class SendEmailDialog extends DialogFragment {
    public static final String TAG               = "SendEmailDialog";

    /**
     * Extra keys read from the status intents; the receiver tests each one with hasExtra, so for
     * ENCRYPTION and END only their presence matters.
     */
    public static final String STATUS_ACTION     = "STATUS_ACTION";
    public static final String STATUS_PROGRESS   = "STATUS_PROGRESS";
    public static final String STATUS_ENCRYPTION = "STATUS_ENCRYPTION";
    public static final String STATUS_END        = "STATUS_END";
    public static final String STATUS_RELOAD     = "STATUS_RELOAD";

    public static final String STATUS_ITEM_ID    = "STATUS_ITEM_ID";

    private TextView           actionText;
    private LinearLayout       progressLayout;
    private ProgressBar        progressBar;
    private Button             hideBtn;
    private Button             pauseBtn;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_send_email_progress, container);

        actionText = view.findViewById(R.id.actionText);
        actionText.setText("");

        progressLayout = view.findViewById(R.id.progressLayout);
        // The progress row stays hidden until the first STATUS_PROGRESS extra arrives.
        progressLayout.setVisibility(View.INVISIBLE);

        progressBar = view.findViewById(R.id.progressBar);

        hideBtn = view.findViewById(R.id.hideBtn);
        hideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forceToDismiss(true);
            }
        });
        // Hide stays hidden until a STATUS_ENCRYPTION extra arrives.
        hideBtn.setVisibility(View.INVISIBLE);

        pauseBtn = view.findViewById(R.id.pauseBtn);
        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared pause flag is set before the service is started with the
                // PAUSE_SERVICE extra.
                SMApplication.emailIsPaused = true;
                Intent intent = new Intent(getActivity(), EmailService.class);
                intent.putExtra(EmailService.PAUSE_SERVICE, true);
                getActivity().startService(intent);
                forceToDismiss(true);
            }
        });

        // Not cancelable, so back presses and outside taps cannot close it while sending.
        setCancelable(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    /**
     * Registered each time the dialog is shown again and unregistered in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        startListening();
    }

    private void startListening() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mEmailStatus,
                new IntentFilter("EmailStatus"));
    }

    public void stopListening() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mEmailStatus);
    }

    private BroadcastReceiver mEmailStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One intent can carry several extras, and they are applied in this order. An intent
            // with both ACTION and PROGRESS ends with the progress row visible, and STATUS_END
            // closes the dialog after any other updates.
            if(intent.hasExtra(STATUS_ACTION)) {
                // A new action text hides the progress row until the next STATUS_PROGRESS value
                // arrives.
                actionText.setText(intent.getStringExtra(STATUS_ACTION));
                progressLayout.setVisibility(View.INVISIBLE);
            }
            if(intent.hasExtra(STATUS_PROGRESS)) {
                progressLayout.setVisibility(View.VISIBLE);
                progressBar.setProgress(intent.getIntExtra(STATUS_PROGRESS,0));
            }
            if(intent.hasExtra(STATUS_ENCRYPTION)) {
                hideBtn.setVisibility(View.VISIBLE);
            }
            if(intent.hasExtra(STATUS_END)) {
                forceToDismiss(true);
            }
        }
    };

    public void forceToDismiss(boolean broadcast) {
        // The dismissal broadcast needs an attached activity for LocalBroadcastManager; with
        // broadcast false, only dismiss runs.
        if(getActivity() != null && broadcast) {
            Intent intent = new Intent("SendDialogDismissed");
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        dismiss();
    }

    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, TAG);
    }

    /**
     * Pairs with the registration in onStart, so status updates stop once the dialog is no
     * longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopListening();
    }
}
