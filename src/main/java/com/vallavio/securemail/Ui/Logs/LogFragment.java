/*
 * Hosts the log screen: a ViewPager with one LogItemFragment tab per LogsEnum position, where tab
 * i is created with "Type" set to i. deleteLogs and emailAllLogs open a selection dialog. When it
 * closes, each chosen LogsEnum value serves both as pager position and as log type, so the
 * matching tab fragment is fetched and asked to delete or collect its rows. After deletion a local
 * RELOADLOGS broadcast makes every registered tab query again.
 */
package com.vallavio.securemail.Ui.Logs;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.vallavio.securemail.Enums.LogsEnum;
import com.vallavio.securemail.R;
import com.vallavio.securemail.Ui.Dialogs.DeleteLogsDialog;
import com.vallavio.securemail.Ui.Dialogs.EmailLogsDialog;
import com.vallavio.securemail.Ui.MainActivity;
import com.vallavio.securemail.Util.CommonUtil;

import java.util.ArrayList;

public class LogFragment extends Fragment {



    /**
     * Local broadcast action; LogItemFragment registers for it and reloads its list on each
     * receipt.
     */
    public static final String RELOADLOGS = "RELOADLOGS";

    private DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_log_list, container, false);
        // The child fragment manager ties the tab fragments to this fragment's lifecycle rather
        // than the activity's.
        mDemoCollectionPagerAdapter = new DemoCollectionPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);
        return rootView;
    }

    public void deleteLogs() {

        DeleteLogsDialog deleteLogsDialog = new DeleteLogsDialog();
        deleteLogsDialog.setmCallback(new DeleteLogsDialog.DeleteLogsDialogCallback() {
            @Override
            public void onClose(ArrayList<LogsEnum> selectedLogs) {
                for (LogsEnum logsEnum : selectedLogs) {
                    int indx = logsEnum.value;
                    // instantiateItem returns the fragment already held for that position or
                    // creates one through getItem, which only builds LogItemFragments. deleteLogs
                    // reads the database through SMApplication.getDb, so it works even if that
                    // tab's view was never created.
                    LogItemFragment fragment = (LogItemFragment)mDemoCollectionPagerAdapter.instantiateItem(mViewPager, indx);
                    fragment.deleteLogs(indx);
                }

                // Sent once after all deletes, so each tab requeries a single time however many
                // types were selected.
                Intent intent = new Intent(RELOADLOGS);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });
        deleteLogsDialog.show(getActivity().getSupportFragmentManager(), "");

    }

    public void emailAllLogs(){

        EmailLogsDialog emailLogsDialog = new EmailLogsDialog();
        emailLogsDialog.setmCallback(new EmailLogsDialog.EmailLogsDialogCallback() {
            @Override
            public void onClose(ArrayList<LogsEnum> selectedLogs) {
                StringBuffer stringBuffer = new StringBuffer();

                for (LogsEnum logsEnum : selectedLogs) {
                    int indx = logsEnum.value;
                    LogItemFragment fragment = (LogItemFragment)mDemoCollectionPagerAdapter.instantiateItem(mViewPager, indx);
                    // Returns an empty string for a type with no rows, so such a type adds no
                    // header. With types 0 and 2 selected and only 2 holding rows, the text is
                    // "Type: " plus the name of 2, two newlines, then its entries.
                    String log = fragment.emailLogs(indx);
                    if (log.length()>0) {
                        stringBuffer.append("Type: " + LogsEnum.getName(indx) + "\n\n" + log);
                    }
                }

                // Nothing is emailed when every selected type was empty or none was selected; a
                // toast says so instead.
                if (stringBuffer.toString().length()>0) {
                    CommonUtil.emailLog(getActivity(), stringBuffer.toString());
                } else {
                    Toast.makeText(getActivity(), "There are no logs available", Toast.LENGTH_SHORT).show();
                }
            }
        });
        emailLogsDialog.show(getActivity().getSupportFragmentManager(), "");

    }
    public class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {

        final ArrayList<String> titles;
        public DemoCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
            // Titles are built once, so the page count stays LogsEnum.count() for the adapter's
            // lifetime and page i is titled with LogsEnum name i in upper case.
            titles = new ArrayList<>();
            for (int i = 0; i < LogsEnum.count(); i++) {
                titles.add(LogsEnum.getName(i).toUpperCase());
            }
        }

        /**
         * Left empty so saved fragment state is not restored; after recreation each tab comes
         * fresh from getItem and loads from the database.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Fragment getItem(int i) {
            LogItemFragment fragment = new LogItemFragment();
            Bundle args = new Bundle();
            args.putInt("Type", i);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

    }



    @Override
    public void onResume() {
        // Assumes the host is MainActivity; the log buttons are shown while this fragment is
        // resumed and hidden again in onPause.
        super.onResume();
        ((MainActivity)getActivity()).toggleLogButtons(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity)getActivity()).toggleLogButtons(false);
    }

}
