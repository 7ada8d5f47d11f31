/*
 * Shows a list of settings where each entry is drawn as a checkbox, an edit field, a delete row or
 * a radio button, depending on its setting type. An entry with a dependsField appears only while a
 * selected entry has that field name, so getCount and getItem both walk the whole list to map
 * visible positions onto settings. Checkbox and radio taps change the selected flags on entries in
 * the shared list, redraw it and fire the onChange callback. Edit fields write typed text into the
 * entry's value as it changes. All four row kinds read and modify the same objects that setArray
 * supplies.
 */
package com.vallavio.securemail.Adapters;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavio.securemail.Enums.SettingTypeEnum;
import com.vallavio.securemail.OBJs.SettingsObj;
import com.vallavio.securemail.R;
import com.vallavio.securemail.Ui.SMEditText;

import java.util.ArrayList;

public class MonitoredFilesDialogAdapter extends ArrayAdapter {
    private final Context context;
    private ArrayList<SettingsObj> values;
    int layoutResourceId;

    /**
     * Fired after every checkbox or radio tap. Edit-field changes do not fire it.
     */
    public interface MonitoredFilesDialogAdapterCallback{
        public void onChange();
    }
    private MonitoredFilesDialogAdapterCallback callback;
    public void setCallback(MonitoredFilesDialogAdapterCallback callback)
    {
        this.callback = callback;
    }
    /**
     * The given layout is used only for checkbox rows; the other three types use fixed layouts.
     */
    public MonitoredFilesDialogAdapter(Context context, int layoutResourceId) {
        super(context,layoutResourceId);
        this.context = context;
        values = new ArrayList<>();
        this.layoutResourceId = layoutResourceId;
    }

    /**
     * Replaces the backing list by reference, so taps and typing then modify the caller's own
     * SettingsObj objects.
     */
    public void setArray(ArrayList<SettingsObj> _value)
    {
        values = _value;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup
            parent)
    {
        // The row type comes from the setting at this visible position. The framework only passes
        // back a convertView built for the same type, so each branch's tag key finds its own
        // holder type.
        int type = this.getItemViewType(position);

        if (SettingTypeEnum.getFromInt(type) == SettingTypeEnum.CHECKBOX) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(this.layoutResourceId, parent, false);

                holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);

                // The listener is attached once per inflated view and reads the setting from the
                // checkbox tag when clicked. It therefore follows whichever setting the view is
                // bound to at that moment.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        SettingsObj sObj = (SettingsObj) view.getTag();
                        // Enabling an option deselects conflicting options, unless one of them is fixed
                        if (!sObj.selected && sObj.conflictField != null) {
                            // Example: conflictField {p, q}, where p is selected and not fixed and
                            // q is selected and fixed. p is deselected as it is found, a toast
                            // names q, and this setting stays unselected.
                            boolean shouldEnable = true;
                            for (SettingsObj so : values) {
                                for (String cf : sObj.conflictField) {
                                    if (so.field.equals(cf) && so.selected) {
                                        if (so.valueIsFixed) {
                                            Toast.makeText(context, sObj.name + " can not be enabled because " + so.name + " is alredy selected", Toast.LENGTH_SHORT).show();
                                            shouldEnable = false;
                                        }
                                        else
                                            so.selected = false;
                                    }
                                }
                            }
                            if (shouldEnable)
                                sObj.selected = !sObj.selected;
                        }
                        else
                            sObj.selected = !sObj.selected;

                        // Redrawing affects more than this checkbox. Selection changes decide
                        // which dependent settings getCount and getItem expose, and conflicting
                        // entries may have been cleared.
                        notifyDataSetChanged();
                        if (callback != null)
                            callback.onChange();
                    }
                });


                convertView.setTag(this.layoutResourceId, holder);
            } else {
                holder = (ViewHolder) convertView.getTag(this.layoutResourceId);
            }

            SettingsObj sObj = this.getItem(position);
            // Dependent settings get a leading space to set them apart from the setting they hang
            // under.
            if (sObj.dependsField == null)
                holder.fileName.setText(sObj.name);
            else
                holder.fileName.setText(" " + sObj.name);
            holder.checkBox.setChecked(sObj.selected);
            holder.checkBox.setTag(sObj);
            // Fixed settings show their state but cannot be toggled.
            holder.checkBox.setEnabled(!sObj.valueIsFixed);
        }
        else if (SettingTypeEnum.getFromInt(type) == SettingTypeEnum.EDITTEXT) {

            ViewHolderEdit holder;
            if (convertView == null) {
                holder = new ViewHolderEdit();
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.layout_option_edittext, parent, false);
                holder.editText = (SMEditText) convertView.findViewById(R.id.editText);

                convertView.setTag(R.layout.layout_option_edittext, holder);
            } else {
                holder = (ViewHolderEdit) convertView.getTag(R.layout.layout_option_edittext);
            }

            SettingsObj sObj = this.getItem(position);
            holder.editText.setHint(sObj.name);

            // The watcher writes typed text straight into this setting's value. A recycled view
            // drops the watcher of the setting it showed before.
            MonitoredFilesDialogAdapter.CustomTextWatcher customTextWatcher = new MonitoredFilesDialogAdapter.CustomTextWatcher();
            customTextWatcher.sObj = sObj;
            holder.editText.removeTextChangedListener(holder.textWatcher);
            holder.textWatcher = customTextWatcher;
            holder.editText.addTextChangedListener(customTextWatcher);
            holder.editText.requestFocus();
            // setText triggers the watcher, which writes the same value back. An empty value
            // clears what a recycled view still shows.
            holder.editText.setText(sObj.value);

        }
        else if (SettingTypeEnum.getFromInt(type) == SettingTypeEnum.DELETE) {

            ViewHolderDelete holder;
            if (convertView == null) {
                holder = new ViewHolderDelete();
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.layout_option_delete, parent, false);

                holder.fileName = (TextView) convertView.findViewById(R.id.fileName);

                convertView.setTag(R.layout.layout_option_delete, holder);
            } else {
                holder = (ViewHolderDelete) convertView.getTag(R.layout.layout_option_delete);
            }

            SettingsObj sObj = this.getItem(position);
            // Delete rows show the setting's value rather than its name, and this adapter attaches
            // no click handling to them.
            holder.fileName.setText(sObj.value);
        }
        else if (SettingTypeEnum.getFromInt(type) == SettingTypeEnum.RADIO) {

            ViewHolderRadio holder;
            if (convertView == null) {
                holder = new ViewHolderRadio();
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(R.layout.layout_option_radio, parent, false);

                holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.radioButton);

                holder.radioButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        SettingsObj so =  (SettingsObj)v.getTag();
                        // Deselect siblings sharing the same parent; a lone option simply toggles
                        boolean isItReallyRadioButton = false;
                        for (SettingsObj other :values)
                        {
                            // Example: settings x and y both depend on p. Tapping x sets y
                            // unselected and x selected, and tapping x again keeps it selected.
                            if (other.dependsField != null && other.dependsField.equals(so.dependsField) && ! other.field.equals(so.field)) {
                                isItReallyRadioButton = true;
                                other.selected = false;
                            }
                        }
                        if (! isItReallyRadioButton)
                            so.selected = !so.selected;
                        else
                            so.selected = true;
                        notifyDataSetChanged();
                        if (callback != null)
                            callback.onChange();
                    }
                });


                convertView.setTag(R.layout.layout_option_radio, holder);
            } else {
                holder = (ViewHolderRadio) convertView.getTag(R.layout.layout_option_radio);
            }

            SettingsObj sObj = this.getItem(position);
            holder.fileName.setText(sObj.name);
            // The checked state always comes from the setting, so the redraw after a click shows
            // the outcome of the sibling logic.
            holder.radioButton.setChecked(sObj.selected);
            holder.radioButton.setTag(sObj);
        }

        return convertView;
    }

    class ViewHolder {
        TextView fileName;
        CheckBox checkBox;
    }

    class ViewHolderEdit {
        SMEditText editText;
        CustomTextWatcher textWatcher;

    }

    class ViewHolderDelete {
        TextView fileName;

    }

    class ViewHolderRadio {
        TextView fileName;
        RadioButton radioButton;
    }

    // Counts independent settings plus dependent ones whose parent is selected
    @Override
    public int getCount() {
        // Example: A independent and selected, B depending on A, and C independent give 3. With A
        // unselected, B is hidden and the count is 2. A dependent adds one for each selected entry
        // whose field matches its dependsField.
        int count = 0;
        for (SettingsObj so : values)
        {
            if (so.dependsField == null)
                count++;
            else {
                for (SettingsObj dso : values)
                {
                    if(dso.field.equals(so.dependsField)  && dso.selected)
                        count++;
                }
            }
        }

        return count;
    }


    @Override
    public int getViewTypeCount() {
        // Four types, one per branch in getView. Each setting's type value must lie from 0 to 3
        // for the list's view recycling.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        SettingsObj so = this.getItem(position);

        // The enum's int value is the view type, and getView turns it back with
        // SettingTypeEnum.getFromInt.
        return so.settingTypeEnum.value;

    }

    // Maps a position among the visible settings back to the setting itself
    @Override
    public SettingsObj getItem(int position) {
        // Keeps the same running count as getCount and returns the first setting at which the
        // count passes position. Hidden dependents add nothing, so they are never returned. With A
        // selected, position 1 gives B; with A unselected, position 1 gives C. A position at or
        // beyond getCount yields null.
        SettingsObj selectedSO = null;

        int count = 0;
        for (SettingsObj so : values)
        {
            if (so.dependsField == null)
                count++;
            else {
                for (SettingsObj dso : values)
                {
                    if(dso.field.equals(so.dependsField)  && dso.selected)
                        count++;
                }
            }

            if (count > position)
            {
                selectedSO = so;
                break;
            }
        }
        return selectedSO;

    }

    @Override
    public long getItemId(int position) {
        // ArrayAdapter's implementation returns the position itself as the id.
        return super.getItemId(position);
    }




    /**
     * Bound to one setting through sObj, which must be set before the watcher is attached. Only
     * afterTextChanged acts, copying the whole current text into the setting's value.
     */
    class CustomTextWatcher implements TextWatcher {

        public SettingsObj sObj;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            sObj.value = s.toString();
        }
    }
}
