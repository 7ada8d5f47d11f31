/*
 * Builds a fixed list of sharing options for an outgoing email, lets the user toggle them in a
 * list, and returns the list through OptionsDialogCallback once it passes two checks. onCreateView
 * rebuilds optionsList with defaults each time. onResume then copies the selected flags from any
 * list passed to newInstance onto entries with the same field. Accept requires a period whenever
 * expiration is on, and at least one niceToHave entry (Can View or Can Download) to be on. The
 * dialog is not cancelable, so the user closes it through Accept or Cancel.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.vallavio.securemail.Adapters.MonitoredFilesDialogAdapter;
import com.vallavio.securemail.OBJs.SettingsObj;
import com.vallavio.securemail.R;

import java.util.ArrayList;

public class OptionsDialog extends DialogFragment {

    public static final String TAG               = "OptionsDialog";

    public static final String PARAM_ATTACHMENTS = "PARAM_ATTACHMENTS";

    public static final  String PARAM_OPTIONS_OBJ  = "PARAM_OPTIONS_OBJ";

    private OptionsDialogCallback callback;

    private ListView                 listView;
    private MonitoredFilesDialogAdapter adapter;
    /**
     * Public and replaced on every onCreateView; the list handed to onAccept is this same
     * instance.
     */
    public ArrayList<SettingsObj> optionsList;

    /**
     * Earlier choices, null when the one-argument factory was used; only the field and selected
     * values of its entries are read.
     */
    private ArrayList<SettingsObj> emailOptionsList;

    public static OptionsDialog newInstance(boolean hasAttachments) {
        Bundle args = new Bundle();
        args.putBoolean(PARAM_ATTACHMENTS, hasAttachments);

        OptionsDialog fragment = new OptionsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The options travel through the arguments Bundle as a Parcelable list.
     */
    public static OptionsDialog newInstance(ArrayList<SettingsObj> options, boolean hasAttachments) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(PARAM_OPTIONS_OBJ, options);
        args.putBoolean(PARAM_ATTACHMENTS, hasAttachments);

        OptionsDialog fragment = new OptionsDialog();
        fragment.setArguments(args);
        return fragment;
    }

    public interface OptionsDialogCallback {
        void onAccept(ArrayList<SettingsObj> optionsList);
    }

    public void setCallback(OptionsDialogCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_options, container);

        boolean hasAttachments = false;
        // Expects arguments set by one of the newInstance factories; both factories put
        // PARAM_ATTACHMENTS.
        Bundle args = getArguments();
        if(args.containsKey(PARAM_ATTACHMENTS)) {
            hasAttachments = args.getBoolean(PARAM_ATTACHMENTS);
        }
        if(args.containsKey(PARAM_OPTIONS_OBJ)) {
            emailOptionsList = args.getParcelableArrayList(PARAM_OPTIONS_OBJ);
        }

        optionsList = new ArrayList<>();
        final SettingsObj so = new SettingsObj(false, "Secure Body", "secure_message_body", null, null, false);
        // Without attachments, Secure Body starts selected and is marked valueIsFixed.
        if(hasAttachments == false) {
            so.selected = true;
            so.valueIsFixed = true;
        }

        optionsList.add(so);
        optionsList.add(new SettingsObj(false, "Watermark", "watermark", new String[]{"can_edit"}, null, false));
        SettingsObj canView = new SettingsObj(true, "Can View", "can_read", null, null, false);
        canView.niceToHave = true;
        optionsList.add(canView);
        SettingsObj canDownload = new SettingsObj(false, "Can Download", "can_download", null, null, false);
        canDownload.niceToHave = true;
        optionsList.add(canDownload);
        optionsList.add(new SettingsObj(false, "Can Edit", "can_edit", new String[]{"watermark"}, null, false));
        optionsList.add(new SettingsObj(false, "Can Upload", "can_create", null, null, false));
        optionsList.add(new SettingsObj(false, "Require Login", "login_required",null, null, false));
        optionsList.add(new SettingsObj(false, "Display Terms of use", "require_terms_of_use", null, null, true));
        // Only Once passes "require_terms_of_use" as its fifth constructor argument, and the three
        // periods below pass "expiration".
        optionsList.add(new SettingsObj(false, "Only Once", "show_terms_once", null, "require_terms_of_use", false));
        optionsList.add(new SettingsObj(false, "Expire Link After", "expiration", null, null, true));
        // The three period entries must stay directly after Expire Link After and in this order,
        // because the Accept check reads the three positions after it; each one lists the other
        // two in its array argument.
        optionsList.add(new SettingsObj(false, "First Access", "first", new String[]{"day", "week"}, "expiration", false));
        optionsList.add(new SettingsObj(false, "One Day", "day", new String[]{"first", "week"}, "expiration", false));
        optionsList.add(new SettingsObj(false, "One Week", "week", new String[]{"first", "day"}, "expiration", false));



        Button acceptBtn = view.findViewById(R.id.acceptBtn);
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checkStatus = false;
                // When expiration is enabled, one of the three following periods must be selected
                for(int k = 0; k < optionsList.size(); k++) {
                    SettingsObj so = optionsList.get(k);
                    if(so.field.equals("expiration")) {
                        if(so.selected == true) {
                            k++;
                            SettingsObj firstAccess = optionsList.get(k);
                            if(firstAccess.selected) {
                                checkStatus = true;
                                break;
                            }
                            k++;
                            SettingsObj oneDay = optionsList.get(k);
                            if(oneDay.selected) {
                                checkStatus = true;
                                break;
                            }
                            k++;
                            SettingsObj oneWeek = optionsList.get(k);
                            if(oneWeek.selected) {
                                checkStatus = true;
                                break;
                            }
                        } else {
                            checkStatus = true;
                        }
                    }
                }
                if(!checkStatus) {
                    Toast.makeText(getActivity(), "Please select an expiration period", Toast.LENGTH_LONG).show();
                } else {
                    boolean checkOptional = false;
                    StringBuffer optionalFields = new StringBuffer();
                    // The loop stops at the first selected niceToHave entry. The gathered names
                    // are shown only when none is selected, and then every niceToHave name has
                    // been appended, e.g. "Can View, Can Download".
                    for(SettingsObj s : optionsList) {
                        if(s.niceToHave && s.selected){
                            checkOptional = true;
                            break;
                        }
                        if(s.niceToHave) {
                            if(optionalFields.length() != 0) {
                                optionalFields.append(", ");
                            }
                            optionalFields.append(s.name);
                        }
                    }
                    if(!checkOptional) {
                        Toast.makeText(getActivity(), "You need to enable one of the following options: " + optionalFields.toString(), Toast.LENGTH_LONG).show();
                    } else {
                        dismiss();
                        if (callback != null) {
                            callback.onAccept(optionsList);
                        }
                    }
                }
            }
        });

        Button cancelBtn = view.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        listView = view.findViewById(R.id.listView);
        adapter = new MonitoredFilesDialogAdapter(getActivity(), R.layout.layout_option_checkbox);
        listView.setAdapter(adapter);
        if(optionsList != null) {
            // The adapter gets the same list instance, so flipping selected on an entry and
            // calling notifyDataSetChanged redraws that row.
            adapter.setArray(optionsList);
            adapter.notifyDataSetChanged();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes optionsList directly; this matches the rows because the
                // adapter was given that list in the same order.
                SettingsObj mo = optionsList.get(i);
                mo.selected = !mo.selected;
                adapter.notifyDataSetChanged();
            }
        });

        // Back presses and outside taps do nothing, so the user has to choose Accept or Cancel.
        setCancelable(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    public void show(FragmentManager fragmentManager) {
        super.show(fragmentManager, TAG);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so the saved choices overwrite the fresh defaults, and saved
        // entries whose field matches nothing in optionsList are ignored. For example, a saved
        // "day" entry with selected true turns on One Day.
        if(emailOptionsList != null) {
            for(SettingsObj se : emailOptionsList) {
                SettingsObj so = null;
                for(SettingsObj ss : optionsList) {
                    if(ss.field.equals(se.field)) {
                        so = ss;
                        break;
                    }
                }
                if(so != null) {
                    so.selected = se.selected;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
}
