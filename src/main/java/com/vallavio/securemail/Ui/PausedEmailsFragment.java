/*
 * Shows the queue of outgoing emails held by EmailService and lets the user pause or resume
 * sending and remove queued items. While online, the list comes from the service through
 * "EmailStatus" local broadcasts; while paused, it is read directly from per-email folders on
 * disk. Progress broadcasts name the item being sent, which is kept in workingItem, shown in the
 * sending panel and left out of the queue list. The receiver is registered only between onResume
 * and onPause, and each resume reloads the list, so updates missed in between are recovered.
 */
package com.vallavio.securemail.Ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Services.Email.EmailService;
import com.vallavio.securemail.Services.Email.OBj.EmailRequestObj;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PausedEmailsFragment extends Fragment {
    public PausedEmailsFragment() {
    }

    /**
     * Shared by reference with the adapter through setArray, so removals here change the rows once
     * notifyDataSetChanged runs.
     */
    private ArrayList<EmailRequestObj> emailsList = new ArrayList<EmailRequestObj>();
    private Gson gson = new Gson();
    private ListView listView;
    private LinearLayout emailLayout;
    private EmailArrayAdapter adapter;
    private LinearLayout noEmailsLayout;

    private LinearLayout sendingLayout;
    private LinearLayout queueLayout;
    private TextView queueText;
    private TextView subjectText;
    private TextView actionText;
    private ProgressBar progressBar;

    private Switch onlineModeSwitch;

    /**
     * itemID of the email currently being sent, or null when none. It decides whether the sending
     * panel is visible.
     */
    private String workingItem = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_paused_emails, container, false);

        listView = (ListView) rootView.findViewById(R.id.listView);

        adapter = new EmailArrayAdapter(getActivity(), R.layout.layout_paused_email_entry);
        listView.setAdapter(adapter);

        emailLayout = (LinearLayout) rootView.findViewById(R.id.emailLayout);
        noEmailsLayout = (LinearLayout) rootView.findViewById(R.id.noEmailsLayout);
        sendingLayout = (LinearLayout) rootView.findViewById(R.id.sendingLayout);
        queueLayout = (LinearLayout) rootView.findViewById(R.id.queueLayout);
        queueText = (TextView) rootView.findViewById(R.id.queueText);
        subjectText = (TextView) rootView.findViewById(R.id.subjectText);
        actionText = (TextView) rootView.findViewById(R.id.actionText);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        onlineModeSwitch = (Switch) rootView.findViewById(R.id.onlineModeSwitch);
        // The switch shows "online", which is the inverse of the paused flag.
        onlineModeSwitch.setChecked(!SMApplication.emailIsPaused);
        onlineModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is toggled rather than read from isChecked, and its new value picks
                // which command the service receives.
                SMApplication.emailIsPaused = !SMApplication.emailIsPaused;

                if(!SMApplication.emailIsPaused){

                    // Resuming starts the service with no extras; the fresh list arrives later by
                    // broadcast.
                    Intent intent = new Intent(getActivity(), EmailService.class);
                    getActivity().startService(intent);
                } else {
                    Intent intent = new Intent(getActivity(), EmailService.class);
                    // Pausing sends PAUSE_SERVICE, then drops the working item and reloads the
                    // queue from disk.
                    intent.putExtra(EmailService.PAUSE_SERVICE,true);
                    getActivity().startService(intent);

                    workingItem = null;
                    sendingLayout.setVisibility(View.GONE);
                    loadEmails();
                }

            }
        });

        // Stays hidden until a STATUS_ITEM_ID broadcast or check() names an item in progress.
        sendingLayout.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so the receiver is active only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mEmailStatus);
    }

    @Override
    public void onResume() {
        super.onResume();

        loadEmails();

        // Listens for "EmailStatus" broadcasts carrying the progress, end, reload, item-ID and
        // list extras handled in mEmailStatus.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mEmailStatus,new IntentFilter("EmailStatus"));
    }

    /**
     * Online: asks the service for the list, and the answer arrives later in mEmailStatus. Paused:
     * each subfolder of emailFolder holds an "item" file with the email as JSON. Entries whose
     * file is missing, unreadable or malformed are skipped.
     */
    private void loadEmails(){
        if(!SMApplication.emailIsPaused){
            Intent intent = new Intent(getActivity(), EmailService.class);
            intent.putExtra(EmailService.GET_EMAILS_LIST,"");
            getActivity().startService(intent);
        } else {
            emailsList.clear();

            // Each entry name is treated as a folder, and only its "item" file is read.
            String [] emails = SMApplication.emailFolder.list();
            for(int i = 0; i < emails.length; i++){
                File emailItem = new File(SMApplication.emailFolder,emails[i]);
                File file = new File(emailItem,"item");

                EmailRequestObj emailRequestObj = null;
                try {
                    FileInputStream fis = new FileInputStream(file);
                    ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int iRead;

                    // Copies the file into memory in 1 KB chunks, then parses the complete text
                    // with Gson as an EmailRequestObj.
                    while ((iRead = fis.read(buffer)) != -1) {
                        fileContent.write(buffer, 0, iRead);
                    }
                    fis.close();
                    emailRequestObj = gson.fromJson(fileContent.toString(),EmailRequestObj.class);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                if(emailRequestObj != null){
                    emailsList.add(emailRequestObj);
                }
            }
            // check() applies the working item and updates the views, just as it does for a list
            // received from the service.
            check();
        }
    }

    /**
     * Moves the in-progress email out of the list into the sending panel, then picks between the
     * empty view and the queue. Example: 3 emails with the working one among them leave 2 rows and
     * "2 emails in queue".
     */
    private void check (){
        // Only the first match is removed, and the break stops iteration over the list that was
        // just modified.
        if(workingItem != null)
            for(int i = 0; i < emailsList.size(); i++){
                EmailRequestObj email = emailsList.get(i);
                if(email.itemID.equals(workingItem)){
                    subjectText.setText(email.subject);
                    sendingLayout.setVisibility(View.VISIBLE);

                    emailsList.remove(email);
                    break;
                }
            }

        // The empty view appears only when nothing is queued and nothing is being sent. A lone
        // in-progress email keeps the queue view with "0 emails in queue".
        if(emailsList.size() <= 0 && workingItem == null) {
            adapter.setArray(emailsList);
            adapter.notifyDataSetChanged();

            emailLayout.setVisibility(View.GONE);
            noEmailsLayout.setVisibility(View.VISIBLE);
        } else {
            emailLayout.setVisibility(View.VISIBLE);
            noEmailsLayout.setVisibility(View.GONE);

            queueText.setText(emailsList.size() + " emails in queue");
            adapter.setArray(emailsList);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The extras are checked in this order within one intent, so a broadcast that carries several
     * of them applies each in turn.
     */
    private BroadcastReceiver mEmailStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.hasExtra("STATUS_ACTION")){
                actionText.setText(intent.getStringExtra("STATUS_ACTION"));
                // Status updates reveal the sending panel only while an item is known to be in
                // progress.
                if(workingItem != null) sendingLayout.setVisibility(View.VISIBLE);
            }

            if(intent.hasExtra("STATUS_PROGRESS")){
                progressBar.setProgress(intent.getIntExtra("STATUS_PROGRESS",0));
                if(workingItem != null) sendingLayout.setVisibility(View.VISIBLE);
            }

            // At the end of a send, the panel is cleared and the list is reloaded.
            if(intent.hasExtra("STATUS_END")){
                workingItem = null;
                sendingLayout.setVisibility(View.GONE);

                loadEmails();
            }

            if(intent.hasExtra("STATUS_RELOAD")){
                loadEmails();
            }

            if(intent.hasExtra("STATUS_ITEM_ID")){
                String item = intent.getStringExtra("STATUS_ITEM_ID");

                // A new item ID is looked up in the current list; a repeated ID only triggers a
                // reload.
                if(!item.equals(workingItem)) {
                    workingItem = item;

                    Log.d("email itemID ", workingItem);

                    EmailRequestObj workingEmail = null;
                    for(EmailRequestObj erObj : emailsList){
                        if(erObj.itemID.equals(workingItem)) {
                            workingEmail = erObj;
                            break;
                        }
                    }

                    // If the item is not in the list yet, the list is reloaded, and check() moves
                    // the item into the panel when the list is rebuilt.
                    if (workingEmail == null) {
                        loadEmails();
                    } else {
                        Log.d("email subject ", workingEmail.subject);

                        subjectText.setText(workingEmail.subject);
                        sendingLayout.setVisibility(View.VISIBLE);

                        // Removed here so the queue count excludes the email being sent.
                        emailsList.remove(workingEmail);
                        adapter.setArray(emailsList);
                        adapter.notifyDataSetChanged();

                        queueText.setText(emailsList.size() + " emails in queue");
                    }
                } else {
                    loadEmails();
                }
            }

            if(intent.hasExtra(EmailService.GET_EMAILS_LIST)){
                ArrayList<EmailRequestObj> eoList = intent.getParcelableArrayListExtra(EmailService.GET_EMAILS_LIST);
                // The received list replaces the local one, and check() then hands it to the
                // adapter.
                emailsList = eoList;

                check();
            }
        }
    };

    /**
     * Bypasses ArrayAdapter's own storage: the count and the items come from the list passed to
     * setArray.
     */
    public class EmailArrayAdapter extends ArrayAdapter<EmailRequestObj> {
        private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        private ArrayList<EmailRequestObj> values = new ArrayList<>();

        /**
         * Stores the reference without copying, so callers must call notifyDataSetChanged
         * afterwards.
         */
        public void setArray(ArrayList _value){
            values = _value;
        }

        public EmailArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public View getView(int position,  View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are recycled, and the ViewHolder cached in the tag avoids repeated findViewById
            // calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_paused_email_entry, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.itemView = (TextView) convertView.findViewById(R.id.subject_entry);
                viewHolder.removeBtn = (ImageButton)convertView.findViewById(R.id.removeBtn);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            EmailRequestObj item = getItem(position);
            if (item != null) {
                viewHolder.itemView.setText(item.subject);
                Date date = new Date(item.mainFolder.lastModified());


                    // The item is kept on the button's tag, so a recycled row's button acts on the
                    // item the row currently shows.
                    viewHolder.removeBtn.setTag(item);
                    viewHolder.removeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EmailRequestObj item = (EmailRequestObj)v.getTag();

                            // Removal is left to the service through REMOVE_ITEM_ID; the list held
                            // here is not changed.
                            Intent intent = new Intent(getActivity(), EmailService.class);
                            intent.putExtra(EmailService.REMOVE_ITEM_ID,item.itemID);
                            getActivity().startService(intent);
                        }
                    });
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public EmailRequestObj getItem(int position) {
            // Throws IndexOutOfBoundsException for a position outside the list given to setArray.
            return values.get(position);
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        public class ViewHolder {
            private TextView itemView;
            private ImageButton removeBtn;
        }
    }
}
