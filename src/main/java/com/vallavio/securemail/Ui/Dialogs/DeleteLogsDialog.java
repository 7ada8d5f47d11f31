/*
 * Dialog listing an All row plus one checkable row per LogsEnum value. It records the chosen
 * values in selectedLogs and passes them to DeleteLogsDialogCallback when Delete is pressed with
 * at least one chosen. Row click handlers set the checkboxes themselves and keep selectedLogs in
 * step with them.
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

public class DeleteLogsDialog extends DialogFragment {

    private DeleteLogsDialogCallback mCallback;

    public void setmCallback(DeleteLogsDialogCallback mCallback) {
        this.mCallback = mCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    /**
     * selectedLogs holds no duplicates: row clicks check membership first, and All clears the list
     * before refilling it. checkboxList holds the per-value checkboxes in enum index order,
     * without the All box.
     */
    private ArrayList<LogsEnum> selectedLogs = new ArrayList<LogsEnum>();
    private ArrayList<CheckBox> checkboxList = new ArrayList<CheckBox>();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_delete_logs, container);

        Button cancelBtn = (Button)view.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout entriesLayout = (LinearLayout)view.findViewById(R.id.entriesLayout);

        // For example, with a count of 3 the loop runs for i = -1, 0, 1 and 2 and builds four
        // rows.
        final int count = LogsEnum.count();
        // Index -1 is the "All" entry, the rest map to LogsEnum values
        for (int i = -1;i < (count);i++) {
            // The container supplies layout params, but the view is not attached here; addView
            // below attaches it.
            View v = inflater.inflate(R.layout.layout_logs_entry, container, false);

            TextView nameText = (TextView)v.findViewById(R.id.nameText);
            if (i == -1){
                nameText.setText("All");
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkBox);
                        // The All row's own checkbox decides the action: if checked, everything is
                        // cleared; if not, every value from 0 to count-1 is selected. Single-row
                        // clicks never change the All box, so it can stay checked after a row is
                        // cleared.
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false);
                            selectedLogs.clear();
                            for (CheckBox c : checkboxList)
                                c.setChecked(false);
                        } else {
                            checkBox.setChecked(true);
                            for (CheckBox c : checkboxList)
                                c.setChecked(true);
                            selectedLogs.clear();
                            for (int k = 0; k < count; k++)
                                selectedLogs.add(LogsEnum.getFromInt(k));
                        }
                    }
                });
            } else {
                nameText.setText(LogsEnum.getName(i));

                CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkBox);
                checkboxList.add(checkBox);

                // The tag carries the row's enum value, so each click handler reads which log it
                // toggles from the view itself.
                v.setTag(LogsEnum.getFromInt(i));
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LogsEnum logsEnum = (LogsEnum)v.getTag();
                        CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkBox);
                        // Membership in selectedLogs, not the checkbox state, decides whether a
                        // click selects or deselects the row.
                        if (selectedLogs.contains(logsEnum)) {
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

        Button deleteBtn = (Button)view.findViewById(R.id.deleteBtn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected, a toast is shown and the dialog stays open.
                if (selectedLogs.size() == 0)
                    Toast.makeText(getActivity(), "Please a log that you wish to delete",
                            Toast.LENGTH_SHORT).show();
                else {
                    // The callback receives the live selectedLogs list before the dialog is
                    // dismissed.
                    if (mCallback != null)
                        mCallback.onClose(selectedLogs);
                    dismiss();
                }
            }
        });

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    public interface DeleteLogsDialogCallback {
        public void onClose(ArrayList<LogsEnum> logs);
    }
}
