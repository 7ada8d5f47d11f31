/*
 * Builds the share-options screen for a secure email being composed, then sends or queues the
 * email once the chosen options pass validation. Default option rows are read from the
 * ShareSettings table and copied into a Custom Settings preset. That preset sits first in the
 * spinner, and further presets are read as JSON files from the email settings folder. Taps on the
 * list toggle rows under radio-group and conflict rules, and any change reveals a prompt to save
 * the current rows as a named preset through the hosting EmailActivity. Done checks the
 * expiration, access code and view/download choices, then hands everything to EmailService or
 * stores an EmailRequestObj in the queue. The fragment casts its activity to EmailActivity and
 * reads and writes that activity's fields directly, and onResume relies on the spinner, adapter
 * and custom preset that onCreateView creates.
 */
package com.vallavio.securemail.Ui.CreateEmail;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.commonsware.cwac.richtextutils.SpannedXhtmlGenerator;
import com.google.gson.Gson;
import com.vallavio.securemail.Adapters.MonitoredFilesDialogAdapter;
import com.vallavio.securemail.Enums.SettingTypeEnum;
import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.OBJs.SettingsObj;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Services.Email.EmailService;
import com.vallavio.securemail.Services.Email.OBj.EmailRequestObj;
import com.vallavio.securemail.Ui.CreateEmail.Obj.SaveSettingObj;
import com.vallavio.securemail.Ui.SMEditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailSettingsFragment extends Fragment {

    private Spinner spinner;
    /**
     * The preset whose rows are shown now; the delete row uses its itemID as the name of the file
     * to remove.
     */
    private SaveSettingObj activeSaveSettingObj;
    /**
     * Spinner contents. loadSettings always puts customSettingsObj at index 0 and saved presets
     * after it, so spinner position 0 means the custom preset.
     */
    private ArrayList<SaveSettingObj> availSettings = new ArrayList<SaveSettingObj>();
    private ArrayAdapter<SaveSettingObj> spinnerAdapter;

    /**
     * Both arguments are ignored; each call returns a new fragment with no arguments bundle.
     */
    public static EmailSettingsFragment newInstance(int index, String title) {
        return new EmailSettingsFragment();
    }

    public EmailSettingsFragment() {
    }

    private SMEditText nameField;
    private ArrayList<SettingsObj> emailOptionsList;
    private LinearLayout promptSaveLayout;
    private LinearLayout saveLayout;
    private ListView listView;

    private MonitoredFilesDialogAdapter adapter;
    /**
     * The rows that the list, the Done checks and the activity work on. It is replaced by the
     * active preset's own list whenever the preset changes, so taps edit that preset's objects
     * directly.
     */
    public ArrayList<SettingsObj> optionsList;

    /**
     * Holds clones of the default rows built in onCreateView. The same object is re-added first by
     * every loadSettings call, so edits made under Custom Settings last for the fragment's
     * lifetime.
     */
    private SaveSettingObj customSettingsObj = new SaveSettingObj();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_email_settings, container, false);

        spinner = (Spinner) rootView.findViewById(R.id.spinner);
        spinnerAdapter = new ArrayAdapter<SaveSettingObj>(getActivity(), android.R.layout.simple_spinner_item, availSettings);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A saved preset is shown through its own row list, not a copy, so later taps
                // change the loaded preset object until loadSettings parses the files again.
                activeSaveSettingObj = availSettings.get(position);
                optionsList = activeSaveSettingObj.settingsList;

                // Position 0 is the custom preset, which gets neither a delete row nor the
                // attachment check in this branch.
                if(position != 0)
                {
                    // The delete row is appended only when the last row is not already one, so
                    // reselecting the same preset does not add a second one.
                    SettingsObj mo = optionsList.get(optionsList.size() - 1);
                    if(!mo.field.equals("delete"))
                    {
                        SettingsObj so = new SettingsObj(false, "delete", "delete", null, null, false);
                        so.value = "Delete " + activeSaveSettingObj.name;
                        so.settingTypeEnum = SettingTypeEnum.DELETE;
                        optionsList.add(so);
                    }

                    checkOptions();
                }

                adapter.setArray(optionsList);
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button backBtn = (Button) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving by Back hands the current rows to the activity without any of the Done
                // checks, so the choices carry back to the composer.
                EmailActivity ea = (EmailActivity)getActivity();
                ea.settingsList = optionsList;
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        promptSaveLayout = (LinearLayout) rootView.findViewById(R.id.promptSaveLayout);
        // The save prompt stays hidden until a row changes, either through the adapter callback or
        // a list tap.
        promptSaveLayout.setVisibility(View.GONE);
        promptSaveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLayout.setVisibility(View.VISIBLE);
            }
        });

        saveLayout = (LinearLayout) rootView.findViewById(R.id.saveLayout);
        // Tapping the save panel itself dismisses it without saving.
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveLayout.setVisibility(View.GONE);
            }
        });
        saveLayout.setVisibility(View.GONE);

        nameField = (SMEditText) rootView.findViewById(R.id.nameField);

        Button saveBtn = (Button) rootView.findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name is refused; a name of only spaces passes this length check.
                if(nameField.getText().toString().length() == 0)
                {
                    Toast.makeText(getActivity(), "Give a name for the settings", Toast.LENGTH_LONG).show();
                }
                else
                {
                    EmailActivity ea = (EmailActivity)getActivity();
                    // The rows are handed over first because saveSettings receives only the name.
                    // loadSettings then rereads the folder so the new preset shows in the spinner.
                    ea.settingsList = optionsList;

                    ea.saveSettings(nameField.getText().toString());
                    loadSettings();

                    nameField.setText("");
                    saveLayout.setVisibility(View.GONE);
                    promptSaveLayout.setVisibility(View.GONE);
                }

            }
        });

        // Default rows in a fixed order that later code depends on. Secure Body is first, which
        // checkOptions reads as index 0. The pin row is directly followed by Enter Access Code,
        // and the expiration row by its three period rows, which the Done checks read by position.
        optionsList = new ArrayList<SettingsObj>();
        SettingsObj so = new SettingsObj(false, "Secure Body", "secure_message_body", null, null, false);
        optionsList.add(so);

        // Watermark and Can Edit name each other's field key in their arrays, so enabling one
        // through a tap turns the other off, unless the other is fixed.
        so = new SettingsObj(false, "Watermark", "watermark", new String[]{"can_edit"}, null, false);
        // The stored default is looked up by a hyphenated key such as can-read, not the row's own
        // field key; with no entry or an unreadable one the row keeps its constructor values.
        checkSettingForEntry("watermark", so);
        optionsList.add(so);

        so = new SettingsObj(true, "Can View", "can_read", null, null, false);
        // Can View and Can Download are the niceToHave rows; Done requires at least one of them to
        // be selected.
        so.niceToHave = true;
        checkSettingForEntry("can-read", so);
        optionsList.add(so);

        so = new SettingsObj(false, "Can Download", "can_download", null, null, false);
        so.niceToHave = true;
        checkSettingForEntry("can-download", so);
        optionsList.add(so);

        so = new SettingsObj(false, "Can Edit", "can_edit", new String[]{"watermark"}, null, false);
        checkSettingForEntry("can-edit", so);
        optionsList.add(so);

        so = new SettingsObj(false, "Can Upload", "can_create", null, null, false);
        checkSettingForEntry("can-create", so);
        optionsList.add(so);

        so = new SettingsObj(false, "Require Login", "login_required", null, null, false);
        checkSettingForEntry("login-required", so);
        optionsList.add(so);

        so = new SettingsObj(false, "Require Access Code", "pin", null, null, true);
        checkSettingForEntry("pin-protected", so);
        optionsList.add(so);

        // The access-code entry row has no stored default. Its value is what Done requires to be
        // non-empty when Require Access Code is selected.
        so = new SettingsObj(false, "Enter Access Code", "accessCode", null, "pin", false);
        so.settingTypeEnum = SettingTypeEnum.EDITTEXT;
        optionsList.add(so);

        so = new SettingsObj(false, "Display Terms of Use", "require_terms_of_use", null, null, true);
        checkSettingForEntry("require_terms_of_use", so);
        optionsList.add(so);

        // Only Once is a RADIO row that no other row shares a parent key with, so a tap toggles it
        // rather than forcing it on.
        so = new SettingsObj(false, "Only Once", "show_terms_once", null, "require_terms_of_use", false);
        so.settingTypeEnum = SettingTypeEnum.RADIO;
        checkSettingForEntry("show_terms_once", so);
        optionsList.add(so);

        // This temporary object serves only to read the stored expiration value for the period
        // rows below.
        SettingsObj expirationSO = new SettingsObj();
        checkSettingForExpiration("expiration", expirationSO);

        // The stored expiration value is a number of seconds, and Integer.parseInt throws on
        // anything that is not an integer string. Exactly one period is selected: under a day
        // marks First Access (e.g. 3600), under a week One Day (e.g. 172800), and 604800 or more
        // One Week.
        int defaultExpValue = Integer.parseInt(expirationSO.value);
        // Done looks at the three rows after this one only when this parent row is selected.
        so = new SettingsObj(false, "Expire Link After", "expiration", null, null, true);
        optionsList.add(so);

        // The three period rows share the parent key expiration, so tapping one of them clears the
        // other two.
        so = new SettingsObj(false, "First Access", "first", new String[]{"day", "week"}, "expiration", false);
        so.settingTypeEnum = SettingTypeEnum.RADIO;
        if(defaultExpValue < 86400)
        {
            so.selected = true;
        }
        optionsList.add(so);

        so = new SettingsObj(false, "One Day", "day", new String[]{"first", "week"}, "expiration", false);
        so.settingTypeEnum = SettingTypeEnum.RADIO;
        if(defaultExpValue >= 86400 && defaultExpValue < (86400 * 7))
        {
            so.selected = true;
        }
        optionsList.add(so);

        so = new SettingsObj(false, "One Week", "week", new String[]{"first", "day"}, "expiration", false);
        so.settingTypeEnum = SettingTypeEnum.RADIO;
        so.selected = defaultExpValue >= (86400 * 7);
        optionsList.add(so);


        // Custom Settings gets clones, so when onResume switches optionsList to this preset's
        // list, taps edit the copies rather than the rows built above.
        customSettingsObj.name = "Custom Settings";
        // If a clone fails, the loop stops and the custom preset keeps only the rows copied before
        // the failure.
        try {
            for (SettingsObj setting : optionsList) {
                customSettingsObj.settingsList.add(setting.clone());
            }
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        listView = (ListView) rootView.findViewById(R.id.listView);

        // Any change the adapter reports through its callback reveals the save prompt.
        adapter = new MonitoredFilesDialogAdapter(getActivity(), R.layout.layout_option_checkbox);
        adapter.setCallback(new MonitoredFilesDialogAdapter.MonitoredFilesDialogAdapterCallback() {
            @Override
            public void onChange() {
                promptSaveLayout.setVisibility(View.VISIBLE);
            }
        });
        listView.setAdapter(adapter);

        if (optionsList != null) {
            adapter.setArray(optionsList);
            adapter.notifyDataSetChanged();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Fixed rows ignore taps entirely. Other rows follow one of three rules: radio
                // groups by shared parent key, single-choice dependent rows, or plain toggles that
                // may clear conflicting rows.
                SettingsObj mo = adapter.getItem(i);
                if(mo.field.equals("delete"))
                {
                    // Removes the saved preset file named by the active preset's itemID, reloads
                    // the folder and falls back to the custom preset at index 0.
                    File delFile = new File(SMApplication.emailSettingsFolder, activeSaveSettingObj.itemID);
                    delFile.delete();

                    loadSettings();
                    activeSaveSettingObj = availSettings.get(0);
                    optionsList = activeSaveSettingObj.settingsList;

                    checkOptions();
                    adapter.setArray(optionsList);
                    adapter.notifyDataSetChanged();
                }
                else if(!mo.valueIsFixed)
                {

                    if(mo.dependsField != null)
                    {
                        // For RADIO rows the scan clears every other row with the same parent key.
                        // If one was found, the tapped row is forced on: tapping One Day deselects
                        // First Access and One Week and selects One Day. If no other row shares
                        // the key, as with Only Once, the tap just toggles the row.
                        if(mo.settingTypeEnum == SettingTypeEnum.RADIO)
                        {
                            boolean isItReallyRadioButton = false;
                            for(SettingsObj so: optionsList)
                            {
                                if(so.dependsField != null)
                                {
                                    if(so.dependsField.equals(mo.dependsField) && !so.field.equals(mo.field))
                                    {
                                        isItReallyRadioButton = true;
                                        so.selected = false;
                                    }
                                }
                            }

                            if(!isItReallyRadioButton)
                            {
                                mo.selected = !mo.selected;
                            }
                            else
                            {
                                mo.selected = true;
                            }
                        }
                        else
                        {
                            // A non-radio dependent row, such as Enter Access Code, is always set
                            // on, and any other row with the same parent key is cleared.
                            mo.selected = true;

                            for(SettingsObj so: optionsList)
                            {
                                if(so.dependsField != null)
                                {
                                    if(so.dependsField.equals(mo.dependsField) && !so.field.equals(mo.field))
                                    {
                                        so.selected = false;
                                    }
                                }
                            }

                        }
                    }
                    else
                    {
                        boolean shouldEnable = true;
                        // Conflicts are checked only when a row is being turned on. A selected
                        // conflicting row that is fixed blocks the change with a toast, while an
                        // overridable one is switched off. For example, enabling Watermark while
                        // an overridable Can Edit is selected clears Can Edit and then selects
                        // Watermark.
                        if(!mo.selected && mo.conflictField != null)
                        {
                            for(SettingsObj so: optionsList)
                            {
                                for(String conflictField: mo.conflictField)
                                {
                                    if(so.field.equals(conflictField) && so.selected)
                                    {
                                        if(so.valueIsFixed)
                                        {
                                            Toast.makeText(getActivity(), mo.name + " can not be enabled because " + so.name + " is alredy selected", Toast.LENGTH_SHORT).show();
                                            shouldEnable = false;
                                        }
                                        else
                                        {
                                            so.selected = false;
                                        }

                                    }
                                }

                            }
                        }

                        if(shouldEnable)
                        {
                            mo.selected = !mo.selected;
                        }
                    }

                    // Any accepted tap counts as a change and reveals the save prompt.
                    adapter.notifyDataSetChanged();
                    promptSaveLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        Button doneBtn = (Button) rootView.findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // First check, the expiration period. With the expiration row selected, the three
                // rows right after it (First Access, One Day, One Week) are read by position and
                // any selected one passes. With expiration unselected the check passes. If
                // expiration is selected but no period is, checkStatus stays false and the final
                // toast asks for a period.
                boolean checkStatus = false;
                for(int i = 0; i < optionsList.size(); i++)
                {
                    SettingsObj so = optionsList.get(i);
                    if(so.field.equals("expiration"))
                    {
                        if(so.selected)
                        {
                            so = optionsList.get(++i);
                            if(so.selected)
                            {
                                checkStatus = true;
                                break;
                            }

                            so = optionsList.get(++i);
                            if(so.selected)
                            {
                                checkStatus = true;
                                break;
                            }

                            so = optionsList.get(++i);
                            if(so.selected)
                            {
                                checkStatus = true;
                                break;
                            }
                        }
                        else
                        {
                            checkStatus = true;
                        }
                    }
                }

                if(checkStatus)
                {
                    // Second check, the access code. When the pin row is selected, the row right
                    // after it must hold a non-empty value. An unselected pin sets checkStatus to
                    // true, and if no pin row exists the result of the first check stands.
                    for(int i = 0; i < optionsList.size(); i++)
                    {
                        SettingsObj so = optionsList.get(i);
                        if(so.field.equals("pin"))
                        {
                            if(so.selected)
                            {
                                so = optionsList.get(++i);
                                if(so.value.length() == 0)
                                {
                                    checkStatus = false;
                                    break;
                                }
                            }
                            else
                            {
                                checkStatus = true;
                            }
                        }
                    }

                    if(!checkStatus)
                    {
                        Toast.makeText(getActivity(), "Please enter the access code", Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Third check: at least one niceToHave row must be selected. The loop stops at
                    // the first selected one; when none is selected it gathers every niceToHave
                    // name for the toast, e.g. Can View, Can Download.
                    boolean checkOptional = false;
                    StringBuffer optionalFields = new StringBuffer();

                    SettingsObj so;
                    for(int i = 0; i < optionsList.size(); i++)
                    {
                        so = optionsList.get(i);
                        if(so.niceToHave && so.selected)
                        {
                            checkOptional = true;
                            break;
                        }
                        else if(so.niceToHave)
                        {
                            if(optionalFields.length() != 0)
                            {
                                optionalFields.append(", ");
                            }
                            optionalFields.append(so.name);
                        }
                    }

                    if(!checkOptional)
                    {
                        Toast.makeText(getActivity(), "You need to enable one of the following options: " + optionalFields.toString(), Toast.LENGTH_LONG).show();
                        return;
                    }

                    EmailActivity ea = (EmailActivity)getActivity();

                    ea.settingsList = optionsList;

                    // The composed message is converted to an XHTML string before it is sent or
                    // queued.
                    SpannedXhtmlGenerator xg = new SpannedXhtmlGenerator();
                    String message = xg.toXhtml(ea.message);

                    // When email is not paused, the data goes straight to EmailService as intent
                    // extras. Otherwise it is stored as an EmailRequestObj and the user is told it
                    // was queued.
                    if(!SMApplication.emailIsPaused)
                    {
                        Intent service = new Intent(getActivity(), EmailService.class);
                        service.putParcelableArrayListExtra("PARAM_ATTACHMENTS", ea.attachmentUriList);
                        service.putParcelableArrayListExtra("PARAM_CONTACTS_TO", ea.recipientsToList);
                        service.putParcelableArrayListExtra("PARAM_CONTACTS_CC", ea.recipientsCCList);
                        service.putParcelableArrayListExtra("PARAM_CONTACTS_BCC", ea.recipientsBccList);
                        service.putParcelableArrayListExtra("PARAM_OPTIONS", ea.settingsList);
                        service.putExtra("PARAM_SAVE_ATTACHMENTS", ea.saveAttachments);
                        service.putExtra("PARAM_MESSAGE", message);
                        service.putExtra("PARAM_SUBJECT", ea.subjet);

                        getActivity().startService(service);
                    }
                    else
                    {
                        EmailRequestObj erObj = new EmailRequestObj(true);
                        erObj.attachmentUriList = ea.attachmentUriList;
                        erObj.recipientsToList = ea.recipientsToList;
                        erObj.recipientsCCList = ea.recipientsCCList;
                        erObj.recipientsBccList = ea.recipientsBccList;
                        erObj.optionsList = ea.settingsList;
                        erObj.saveAttachments = ea.saveAttachments;
                        erObj.subject = ea.subjet;
                        erObj.originalMessage = message;
                        erObj.save();
                        Toast.makeText(getActivity(), "Email is added in the queue", Toast.LENGTH_SHORT).show();
                    }

                    //Adding contacts
                    for(ContactObj co: ea.recipientsToList)
                    {
                        // Each To, CC and BCC recipient is appended to the shared contact list
                        // unless a contact with an equal email string is already there. The
                        // comparison is case-sensitive, so an address in different case adds a
                        // second entry.
                        boolean addContact = true;
                        for(ContactObj cc: SMApplication.handleService.emailContacts)
                        {
                            if(cc.email.equals(co.email))
                            {
                                addContact = false;
                                break;
                            }
                        }

                        if(addContact)
                        {
                            SMApplication.handleService.emailContacts.add(co);
                        }
                    }

                    for(ContactObj co: ea.recipientsCCList)
                    {
                        boolean addContact = true;
                        for(ContactObj cc: SMApplication.handleService.emailContacts)
                        {
                            if(cc.email.equals(co.email))
                            {
                                addContact = false;
                                break;
                            }
                        }

                        if(addContact)
                        {
                            SMApplication.handleService.emailContacts.add(co);
                        }
                    }

                    for(ContactObj co: ea.recipientsBccList)
                    {
                        boolean addContact = true;
                        for(ContactObj cc: SMApplication.handleService.emailContacts)
                        {
                            if(cc.email.equals(co.email))
                            {
                                addContact = false;
                                break;
                            }
                        }

                        if(addContact)
                        {
                            SMApplication.handleService.emailContacts.add(co);
                        }
                    }

                    // Removes from the front until at most 50 remain, so the earliest entries are
                    // dropped and the recipients just appended are kept; the list is then saved.
                    while(SMApplication.handleService.emailContacts.size() > 50)
                    {
                        SMApplication.handleService.emailContacts.remove(0);
                    }

                    SMApplication.handleService.saveContactsList();

                    // RESULT_OK tells the caller the email was sent or queued before the activity
                    // closes.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
                else
                {
                    // Reached when the expiration row is selected but none of its three periods
                    // is.
                    Toast.makeText(getActivity(), "Please select an expiration period", Toast.LENGTH_LONG).show();
                }



            }
        });



        return rootView;
    }

    /**
     * Looks up the stored default for one boolean option by its key and applies it to the row. The
     * first matching row's Value column is parsed as JSON: value sets selected, and can-override
     * false makes the row fixed. With no row, bad JSON or no value key the row keeps its
     * constructor values. If only can-override is missing, selected is applied but valueIsFixed
     * stays as it was.
     */
    private void checkSettingForEntry(String entry, SettingsObj settingsObj)
    {
        SQLiteDatabase db = SMApplication.getDb();

        String[] projection = {
                "_id",
                "Field",
                "Value"
        };

        String selection = "Field=?";
        String[] selectionArgs = { entry };

        Cursor cursor = db.query("ShareSettings", projection, selection, selectionArgs, null, null, null);
        JSONObject settingObj = null;
        if(cursor != null)
        {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                try {
                    settingObj = new JSONObject(cursor.getString(cursor.getColumnIndex("Value")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        if(settingObj != null)
        {
            try {
                settingsObj.selected = settingObj.getBoolean("value");
                settingsObj.valueIsFixed = !settingObj.getBoolean("can-override");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same lookup as checkSettingForEntry, but value is read as a string so the caller can parse
     * the expiration seconds. A missing entry leaves settingsObj.value as the no-argument
     * constructor set it.
     */
    private void checkSettingForExpiration(String entry, SettingsObj settingsObj)
    {
        SQLiteDatabase db = SMApplication.getDb();

        String[] projection = {
                "_id",
                "Field",
                "Value"
        };

        String selection = "Field=?";
        String[] selectionArgs = { entry };

        Cursor cursor = db.query("ShareSettings", projection, selection, selectionArgs, null, null, null);
        JSONObject settingObj = null;
        if(cursor != null)
        {
            if(cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                try {
                    settingObj = new JSONObject(cursor.getString(cursor.getColumnIndex("Value")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        if(settingObj != null)
        {
            try {
                settingsObj.value = settingObj.getString("value");
                settingsObj.valueIsFixed = !settingObj.getBoolean("can-override");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        loadSettings();
        activeSaveSettingObj = availSettings.get(0);
        optionsList = activeSaveSettingObj.settingsList;

        checkOptions();
        spinner.setSelection(0);
        adapter.setArray(optionsList);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the spinner list: the custom preset first, then one entry for each file in the
     * settings folder. Each file is read fully in 1024-byte chunks and parsed by Gson as a
     * SaveSettingObj. Files that fail to open or read are logged and skipped, as is a null parse
     * result.
     */
    private void loadSettings()
    {
        availSettings.clear();
        availSettings.add(customSettingsObj);

        Gson g = new Gson();

        String[] settings = SMApplication.emailSettingsFolder.list();
        for(int i = 0; i < settings.length; i++)
        {
            File settingEntry = new File(SMApplication.emailSettingsFolder, settings[i]);

            SaveSettingObj saveSettingObj = null;

            FileInputStream fis;
            try {
                fis = new FileInputStream(settingEntry);
                StringBuffer fileContent = new StringBuffer("");

                byte[] buffer = new byte[1024];

                int n;
                while ((n = fis.read(buffer)) != -1)
                {
                    fileContent.append(new String(buffer, 0, n));
                }
                fis.close();

                saveSettingObj = g.fromJson(fileContent.toString(), SaveSettingObj.class);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(saveSettingObj != null)
            {
                availSettings.add(saveSettingObj);
            }
        }

        // The spinner adapter wraps availSettings itself, so this notify is enough to show the
        // rebuilt list.
        spinnerAdapter.notifyDataSetChanged();
    }

    // Without attachments the secure body option is forced on
    private void checkOptions()
    {
        EmailActivity ea = (EmailActivity)getActivity();

        if(!ea.hasAttachments)
        {
            // Secure Body is added first in onCreateView, so index 0 addresses it in the custom
            // preset. Once fixed, the row stays fixed for as long as this list is used, and list
            // taps on it are ignored.
            SettingsObj so = optionsList.get(0);
            so.selected = true;
            so.valueIsFixed = true;
        }
    }
}
