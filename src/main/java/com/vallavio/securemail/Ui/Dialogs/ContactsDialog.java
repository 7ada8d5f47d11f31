/*
 * Full-screen dialog that looks up contacts through handleService.service.resolveName, lists the
 * matches, lets the user toggle selections and returns the chosen contacts through
 * ContactsDialogCallback when Add is pressed. A search first validates the token through
 * handleService. It then runs resolveName on a background thread and posts the new result list to
 * the UI thread. handleService must be assigned before the view is created, because a search can
 * start at once from the SEARCHINGTEXT argument.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavio.securemail.Adapters.ContactAdapter;
import com.vallavio.securemail.EWS.HandleService;
import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.R;

import java.util.ArrayList;

import microsoft.exchange.webservices.data.core.enumeration.search.ResolveNameSearchLocation;
import microsoft.exchange.webservices.data.misc.NameResolution;
import microsoft.exchange.webservices.data.misc.NameResolutionCollection;

public class ContactsDialog extends DialogFragment {

    public static final String SEARCHINGTEXT = "ContacsSEARCHINGTEXT";
    private ContactAdapter adapter;
    private ListView listView;
    public HandleService handleService;
    private EditText searchText;
    private TextView selectedText;
    private Button searchBtn;
    private ArrayList<ContactObj> contactList;
    private ArrayList<ContactObj> selectedContactList;
    private ContactsDialogCallback mCallback;

    public void setmCallback(ContactsDialogCallback mCallback) {
        this.mCallback = mCallback;
    }

    /**
     * The text stored here is put into the search field, and a search for it starts as soon as the
     * view is built.
     */
    public static ContactsDialog newInstance(String searchingText) {
        ContactsDialog cd = new ContactsDialog();
        Bundle args = new Bundle();
        args.putString(SEARCHINGTEXT, searchingText);
        cd.setArguments(args);
        return cd;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No-frame style with the Holo Light theme gives a full-screen dialog without a title.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_contacts, container);


        // Both lists are recreated with the view, so a rebuilt view starts with no results and no
        // selection.
        contactList = new ArrayList<ContactObj>();
        selectedContactList = new ArrayList<ContactObj>();

        searchText = (EditText)view.findViewById(R.id.searchText);
        selectedText = (TextView)view.findViewById(R.id.selectedText);
        searchBtn = (Button)view.findViewById(R.id.searchButton);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchForContact();
            }
        });

        Button closeBtn = (Button)view.findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Bundle args = getArguments();
        // getArguments() must not be null, as newInstance guarantees, or containsKey throws
        // NullPointerException.
        if (args.containsKey(SEARCHINGTEXT)) {
            searchText.setText(args.getString(SEARCHINGTEXT));
            searchForContact();
        }

        Button addBtn = (Button)view.findViewById(R.id.addBtn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback receives the live selectedContactList instance after the dialog has
                // been dismissed.
                dismiss();
                if (mCallback != null)
                    mCallback.onClose(selectedContactList);
            }
        });

        Button clearBtn = (Button)view.findViewById(R.id.clearBtn);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing resets both the selection list and each row's selected flag, so the
                // checkmarks and the counter stay in step.
                selectedContactList.clear();
                selectedText.setText("0 selected");
                for (ContactObj co : contactList)
                    co.selected = false;
                adapter.notifyDataSetChanged();
            }
        });

        listView = (ListView)view.findViewById(R.id.listView);
        adapter = new ContactAdapter(getActivity(), R.layout.layout_contact_ews);
        listView.setAdapter(adapter);
        if (contactList != null) {
            adapter.setArray(contactList);
            adapter.notifyDataSetChanged();
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes contactList, which is always the same list the adapter
                // holds, because both are replaced together.
                ContactObj co = contactList.get(i);
                co.selected = !co.selected;
                // The row's flag and its membership in selectedContactList are toggled together;
                // remove relies on ContactObj equality.
                if (co.selected)
                    selectedContactList.add(co);
                else if (selectedContactList.contains(co))
                    selectedContactList.remove(co);
                selectedText.setText(selectedContactList.size() + " selected");
                adapter.notifyDataSetChanged();
            }
        });
        // Back presses and touches outside do not dismiss the dialog; only Close and Add do.
        setCancelable(false);

        // A transparent window background lets the layout's own background and shape show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    private void searchForContact() {
        // The text is trimmed before it is checked, so " ab " counts as two letters and no network
        // call is made.
        if (searchText.getText().toString().trim().length() < 3) {
            Toast.makeText(getActivity(), "Please enter at least three letters", Toast.LENGTH_SHORT).show();
            return ;
        }

        // The button stays hidden while a search is pending, which prevents overlapping searches;
        // every outcome makes it visible again.
        searchBtn.setVisibility(View.INVISIBLE);

        handleService.validateToken(new HandleService.HandleServiceTokenCallback() {
            @Override
            public void isValid(boolean isValid) {
                // resolveName is a network call and so runs off the main thread, where Android
                // rejects network access.
                Thread getThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Results are gathered in a list of their own; the shown list is
                            // swapped on the UI thread, so the rows never change under the adapter.
                            final ArrayList<ContactObj> found = new ArrayList<ContactObj>();
                            // ContactsThenDirectory searches the user's contacts before the
                            // directory, and passing true asks for contact details, which supplies
                            // getContact().
                            NameResolutionCollection nameResolutions =
                                    handleService.service.resolveName(searchText.getText().toString().trim(),
                                            ResolveNameSearchLocation.ContactsThenDirectory, true);

                            if(nameResolutions != null){
                                for (NameResolution resolution : nameResolutions) {
                                    // Resolutions without a mailbox are skipped, and when no
                                    // contact details exist the address is used as the name.
                                    if (resolution != null && resolution.getMailbox() != null) {
                                        ContactObj co = new ContactObj();
                                        co.email = resolution.getMailbox().getAddress();
                                        if (resolution.getContact() != null)
                                            co.name = resolution.getContact().getDisplayName();
                                        else
                                            co.name = resolution.getMailbox().getAddress();
                                        co.selected = false;
                                        found.add(co);
                                    }
                                }

                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchBtn.setVisibility(View.VISIBLE);
                                        // The new list replaces the shown rows, even when it is
                                        // empty. selectedContactList is not cleared, so selections
                                        // from earlier searches build up until Clear is pressed.
                                        contactList = found;
                                        adapter.setArray(contactList);
                                        adapter.notifyDataSetChanged();
                                        if (contactList.size() == 0)
                                            Toast.makeText(getActivity(), "No result", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchBtn.setVisibility(View.VISIBLE);
                                        Toast.makeText(getActivity(), "The resolvename method returned a null object",
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();

                            // The error is shown only while the fragment is still attached to an
                            // activity.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        searchBtn.setVisibility(View.VISIBLE);
                                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                });
                getThread.start();
            }

            @Override
            public void notValid() {
                searchBtn.setVisibility(View.VISIBLE);
            }
        });
    }

    public void show(FragmentManager fm) {
        // The fixed TAG lets callers find this dialog in the FragmentManager.
        super.show(fm, TAG);
    }

    public static final String TAG = "ContacsDialog";

    public interface ContactsDialogCallback {
        public void onClose(ArrayList<ContactObj> contactList);
    }
}
