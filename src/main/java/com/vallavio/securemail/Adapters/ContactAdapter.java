/*
 * Binds a list of contacts to rows that show a name, an email address and a checkbox, inflating
 * the row layout given at construction through the owning Activity. The list starts empty and
 * setArray replaces it as a whole. getCount and getItem read that list directly rather than
 * ArrayAdapter's own storage, so the two always agree on what is shown.
 */
package com.vallavio.securemail.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.R;

import java.util.ArrayList;

public class ContactAdapter extends ArrayAdapter {
    private final Context context;
    private ArrayList<ContactObj> values;
    int layoutResourceId;

    public ContactAdapter(Context context, int layoutResourceId) {
        super(context,layoutResourceId);
        this.context = context;
        values = new ArrayList<>();
        this.layoutResourceId = layoutResourceId;
    }

    public void setArray(ArrayList _value)
    {
        values = _value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            // The context must be an Activity, because any other Context makes this cast throw.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(this.layoutResourceId, parent, false);

            holder.name = (TextView)convertView.findViewById(R.id.nameText);
            holder.email = (TextView)convertView.findViewById(R.id.emailText);
            holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);

            // The holder is stored under the layout resource id, which View.setTag(int, Object)
            // accepts because it is an application resource id. The else branch reads it back with
            // the same key.
            convertView.setTag(this.layoutResourceId, holder);
        } else {
            holder =(ViewHolder)convertView.getTag(this.layoutResourceId);
        }

        ContactObj co = values.get(position);
        holder.name.setText(co.name);
        holder.email.setText(co.email);
        holder.checkBox.setChecked(co.selected);
        // Tagging the checkbox with its contact lets code that holds only the checkbox find the
        // contact for that row.
        holder.checkBox.setTag(co);

        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView email;
        CheckBox checkBox;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public ContactObj getItem(int position) {
        return values.get(position);

    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }


}
