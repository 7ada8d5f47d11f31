/*
 * Shows a read-only review of the email being composed, reading its subject, message, attachments
 * and To recipients from the hosting EmailActivity. On send it either hands the email to
 * EmailService through an Intent or, while SMApplication.emailIsPaused is set, saves it as an
 * EmailRequestObj queue entry. After either path it merges the To, CC and Bcc recipients into the
 * shared handleService.emailContacts list without duplicate addresses, trims and saves that list,
 * and finishes the activity with RESULT_OK. The host must be an EmailActivity whose fields are
 * filled before this view is created.
 */
package com.vallavio.securemail.Ui.CreateEmail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.richtextutils.SpannedXhtmlGenerator;
import com.vallavio.securemail.OBJs.ContactObj;
import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Services.Email.EmailService;
import com.vallavio.securemail.Services.Email.OBj.EmailRequestObj;
import com.viewpagerindicator.CirclePageIndicator;

public class EmailVerifyFragment extends Fragment {
    public static String TAG_FRAGMENT = "EmailVerifyFragment";

    private ViewPager attachmentsPager;

    public static EmailVerifyFragment newInstance(
            int index, String title) {
        return new EmailVerifyFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_email_verify, container, false);

        Button backBtn = (Button) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack returns to the previous compose step; none of the
                // activity's email fields are changed.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });


        // The cast requires the host to be an EmailActivity, or it throws ClassCastException; it
        // is final so the adapter below can read its lists.
        final EmailActivity ea = (EmailActivity)getActivity();
        attachmentsPager = (ViewPager) rootView.findViewById(R.id.attachmentsPager);
        // The child fragment manager is used because the pages are fragments nested inside this
        // one; count and items are read live from ea.attachmentUriList, so page N shows the URI at
        // index N.
        attachmentsPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return AttachmentFileFragment.newInstance(ea.attachmentUriList.get(position));
            }

            @Override public int getCount() {
                return ea.attachmentUriList.size();
            }

            // Forces the pager to rebuild its pages whenever the data set changes
            @Override public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        });
        // With an empty attachment list the pager simply shows no pages.
        attachmentsPager.getAdapter().notifyDataSetChanged();

        CirclePageIndicator indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        // The indicator draws one dot per pager page, and snap mode moves the dot only when a page
        // settles instead of following the drag.
        indicator.setViewPager(attachmentsPager);
        indicator.setSnap(true);


        TextView subject = (TextView) rootView.findViewById(R.id.subjectTextView);
        subject.setText(ea.subjet);

        TextView message = (TextView) rootView.findViewById(R.id.messageTextView);
        SpannedXhtmlGenerator xg = new SpannedXhtmlGenerator();
        // ea.message is styled text; turning it into XHTML and parsing it back with Html.fromHtml
        // shows the same markup that the send button produces.
        message.setText(android.text.Html.fromHtml(xg.toXhtml(ea.message)));

        LinearLayout recipientsToLayout = (LinearLayout)rootView.findViewById(R.id.recipientsToLayout);
        // Only To recipients are listed here, although CC and Bcc recipients are still sent.
        for (ContactObj co : ea.recipientsToList) {
            // Inflating with a null parent drops the XML layout params, so the params below set
            // full width, wrapped height and a 5 pixel bottom gap.
            View v = inflater.inflate(R.layout.contact_layout, null);

            TextView name = (TextView)v.findViewById(R.id.name);
            name.setText(co.name);

            TextView email = (TextView)v.findViewById(R.id.value);
            email.setText(co.email);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0,0,0,5);
            recipientsToLayout.addView(v, param);
        }

        ImageButton sendBtn = (ImageButton)rootView.findViewById(R.id.sendBtn);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is fetched again at click time rather than reusing the one captured
                // while the view was built.
                EmailActivity ea = (EmailActivity)getActivity();
                SpannedXhtmlGenerator xg = new SpannedXhtmlGenerator();
                // This XHTML string is the message body for both the service path and the queue
                // path.
                String message = xg.toXhtml(ea.message);
                // When email is not paused the service starts at once; otherwise the request is
                // stored for later and the user is told that it was queued.
                if (SMApplication.emailIsPaused == false) {

                    // The extras use PARAM_* keys; putParcelableArrayListExtra needs ArrayLists of
                    // Parcelable items, which the compiler enforces for each list.
                    Intent intent = new Intent(getActivity(), EmailService.class);
                    intent.putParcelableArrayListExtra("PARAM_ATTACHMENTS", ea.attachmentUriList);
                    intent.putParcelableArrayListExtra("PARAM_CONTACTS_TO", ea.recipientsToList);
                    intent.putParcelableArrayListExtra("PARAM_CONTACTS_CC", ea.recipientsCCList);
                    intent.putParcelableArrayListExtra("PARAM_CONTACTS_BCC", ea.recipientsBccList);
                    intent.putParcelableArrayListExtra("PARAM_OPTIONS", ea.settingsList);
                    intent.putExtra("PARAM_SAVE_ATTACHMENTS", ea.saveAttachments);
                    intent.putExtra("PARAM_MESSAGE", message);
                    intent.putExtra("PARAM_SUBJECT", ea.subjet);
                    getActivity().startService(intent);
                } else {
                    // The queue entry carries the same data as the Intent extras, with the XHTML
                    // body stored as originalMessage.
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
                // A recipient is added only if no stored contact has exactly the same email
                // string, and the check is case-sensitive. Each added contact is also matched
                // against later ones, so an address in both To and CC enters once. For example,
                // stored [a@x] and To [a@x, b@x] append only b@x.
                for (ContactObj co : ea.recipientsToList) {
                    boolean addContact = true;
                    for (ContactObj cc : SMApplication.handleService.emailContacts) {
                        if (cc.email.equals(co.email)) {
                            addContact = false;
                            break;
                        }
                    }
                    if (addContact)
                        SMApplication.handleService.emailContacts.add(co);
                }
                // CC recipients follow the same duplicate rule and are appended after the To
                // recipients.
                for (ContactObj co : ea.recipientsCCList) {
                    boolean addContact = true;
                    for (ContactObj cc : SMApplication.handleService.emailContacts) {
                        if (cc.email.equals(co.email)) {
                            addContact = false;
                            break;
                        }
                    }
                    if (addContact)
                        SMApplication.handleService.emailContacts.add(co);
                }
                // Bcc recipients follow the same rule and are appended last, so they count as the
                // newest.
                for (ContactObj co : ea.recipientsBccList) {
                    boolean addContact = true;
                    for (ContactObj cc : SMApplication.handleService.emailContacts) {
                        if (cc.email.equals(co.email)) {
                            addContact = false;
                            break;
                        }
                    }
                    if (addContact)
                        SMApplication.handleService.emailContacts.add(co);
                }
                // Keep only the 50 most recently added contacts
                while (SMApplication.handleService.emailContacts.size() > 50)
                    SMApplication.handleService.emailContacts.remove(0);
                // This runs on both send paths, so contacts are kept even when the email is only
                // queued. For example, 48 stored plus 5 new gives 53, and the trim above drops the
                // three oldest from the front.
                SMApplication.handleService.saveContactsList();

                // RESULT_OK tells the caller that the email was sent or queued, and finish closes
                // the whole compose activity, not only this fragment.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });

        return rootView;
    }
}
