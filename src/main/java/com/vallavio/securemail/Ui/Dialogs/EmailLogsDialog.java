/*
 * Shows a checklist of log types built from LogsEnum and, when the user taps Email, hands the
 * chosen types to a callback supplied by the caller. selectedLogs is the record of what is chosen;
 * the checkboxes only mirror it. checkboxList keeps the per-type boxes so the All row can tick or
 * untick them together. The callback must be set with setmCallback before Email is tapped,
 * otherwise the dialog just closes.
 */
package com.vallavio.securemail.Ui.Dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavio.securemail.Enums.LogsEnum;
import com.vallavio.securemail.R;

import java.util.ArrayList;

public class EmailLogsDialog extends DialogFragment {

    /**
     * Held only in this field, so it stays null unless setmCallback ran on this instance, and then
     * Email only dismisses.
     */
    private EmailLogsDialogCallback mCallback;
    private ArrayList<LogsEnum>     selectedLogs = new ArrayList<>();
    /**
     * Filled in LogsEnum order during onCreateView, so entry k belongs to LogsEnum.getFromInt(k);
     * the All row's own box is not in it.
     */
    private ArrayList<CheckBox>     checkboxList = new ArrayList<>();

    public void setmCallback(EmailLogsDialogCallback callback) {
        this.mCallback = callback;
    }

    public interface EmailLogsDialogCallback {
        void onClose(ArrayList<LogsEnum> logEnums);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_email_logs, container);

        Button cancelBtn = view.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout entriesLayout = view.findViewById(R.id.entriesLayout);
        // Starting at -1 gives count + 1 rows; with three log types, k runs -1, 0, 1, 2 and the
        // first row is All.
        final int count = LogsEnum.count();
        // Index -1 is the "All" entry, the rest map to LogsEnum values
        for(int k = -1; k < count; k++) {
            View v = inflater.inflate(R.layout.layout_logs_entry, container, false);
            TextView nameText = v.findViewById(R.id.nameText);
            if(k == -1) {
                nameText.setText("All");
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = v.findViewById(R.id.checkBox);
                        // Both branches clear selectedLogs before refilling it, so types picked
                        // one by one earlier are not added twice when All is ticked.
                        if(checkBox.isChecked()) {
                            checkBox.setChecked(false);
                            selectedLogs.clear();
                            for(CheckBox c : checkboxList) {
                                c.setChecked(false);
                            }
                        } else {
                            checkBox.setChecked(true);
                            for(CheckBox c : checkboxList) {
                                c.setChecked(true);
                            }
                            selectedLogs.clear();
                            for(int k = 0; k < count; k++) {
                                selectedLogs.add(LogsEnum.getFromInt(k));
                            }
                        }
                    }
                });
            } else {
                nameText.setText(LogsEnum.getName(k));
                final CheckBox checkBox = v.findViewById(R.id.checkBox);
                checkboxList.add(checkBox);
                // The tag carries the enum so the click listener can recover which log type the
                // tapped row stands for.
                v.setTag(LogsEnum.getFromInt(k));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final LogsEnum logsEnum = (LogsEnum) v.getTag();
                        CheckBox checkBox = v.findViewById(R.id.checkBox);
                        // The tick follows membership in selectedLogs, not the checkbox state, so
                        // a row ticked through All is unticked on its next tap.
                        if(selectedLogs.contains(logsEnum)) {
                            checkBox.setChecked(false);
                            selectedLogs.remove(logsEnum);
                        } else {
                            checkBox.setChecked(true);
                            selectedLogs.add(logsEnum);
                        }
                    }
                });
            }
            entriesLayout.addView(v);
        }

        Button emailBtn = view.findViewById(R.id.emailBtn);
        emailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection keeps the dialog open with a toast, and nothing reaches the
                // callback.
                if(selectedLogs.size() == 0) {
                    Toast.makeText(getActivity(), "Please a log that you wish to email", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(mCallback != null) {
                    // The callback receives the dialog's own selectedLogs list, not a copy.
                    mCallback.onClose(selectedLogs);
                }
                dismiss();
            }
        });

        // A transparent window background lets the inflated layout supply the dialog's visible
        // shape.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }
}
