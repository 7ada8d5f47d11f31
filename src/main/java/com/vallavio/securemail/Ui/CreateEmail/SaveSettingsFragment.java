/*
 * Asks for a name under which the current email settings are saved and then moves on to the
 * EmailVerifyFragment review screen. The user may also skip saving or go back. A name is required
 * only for Done, which calls ea.saveSettings before moving on.
 */
package com.vallavio.securemail.Ui.CreateEmail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vallavio.securemail.R;
import com.vallavio.securemail.Ui.SMEditText;

public class SaveSettingsFragment extends Fragment {

    private SMEditText nameField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_save_settings, container, false);

        nameField = (SMEditText)rootView.findViewById(R.id.nameField);

        Button backBtn = (Button) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        Button doneBtn = (Button) rootView.findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; the text is not trimmed, so a name made only of
                // spaces is accepted.
                if (nameField.getText().toString().length() == 0) {
                    Toast.makeText(getActivity(), "Give a name for the settings", Toast.LENGTH_LONG).show();
                } else {
                    EmailActivity ea = (EmailActivity)getActivity();
                    // The settings are saved before the screen changes, so the review screen
                    // appears only after the save call returns.
                    ea.saveSettings(nameField.getText().toString());
                    moveToVerifyScreen();
                }
            }
        });

        LinearLayout skipLayout = (LinearLayout)rootView.findViewById(R.id.skipLayout);
        skipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping moves on without saving anything.
                moveToVerifyScreen();
            }
        });

        return rootView;
    }

    /**
     * Both Done and skip end here, so the review screen is shown whether or not settings were
     * saved.
     */
    private void moveToVerifyScreen() {
        EmailActivity ea = (EmailActivity)getActivity();
        ea.loadFragment(new EmailVerifyFragment(), true, "");
    }
}
