/*
 * Shows the entries of one log type from the Logs table in a ListView, newest first, and opens a
 * chosen entry as a text file in the internal viewer. The type comes from the "Type" argument set
 * by the parent pager. loadLogs runs when the view is created and again on each RELOADLOGS
 * broadcast, each time building a new LogCursorAdapter over a fresh cursor. A row click looks the
 * entry up again by its ID, writes its date and description to "<Title>.log" in
 * SMApplication.logsFolder and starts InternalViewerActivity on that file. deleteLogs and
 * emailLogs act on the database for a type chosen by LogFragment.
 */
package com.vallavio.securemail.Ui.Logs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavio.securemail.R;
import com.vallavio.securemail.SMApplication;
import com.vallavio.securemail.Ui.Export.InternalViewerActivity;
import com.vallavio.securemail.Ui.Logs.DBHelper.FeedEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogItemFragment extends Fragment {

    /**
     * Last cursor opened by loadLogs or emailLogs. The one from loadLogs backs mAdapter and stays
     * open while the list uses it; onDestroy closes whichever cursor is held last.
     */
    private Cursor cursor;
    private ListView listView;
    private LogCursorAdapter mAdapter;
    private TextView noEntries;
    private LinearLayout emailsLayout;
    /**
     * Shared database from SMApplication.getDb; this fragment queries and deletes through it but
     * does not close it.
     */
    private SQLiteDatabase db;
    private BroadcastReceiver reloadLogsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadLogs();
        }
    };
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_log_tab, container, false);
        noEntries = (TextView) rootView.findViewById(R.id.noEntriesView);
        listView = (ListView)rootView.findViewById(R.id.listView);
        emailsLayout = (LinearLayout)rootView.findViewById(R.id.emailsLayout);
        // Must be set before loadLogs, which queries through db.
        db = SMApplication.getDb();


        loadLogs();

        // Registered until onDestroy, so the list reloads even while this tab is not the one on
        // screen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadLogsReceiver, new IntentFilter(LogFragment.RELOADLOGS));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter != null) {
                    // CursorAdapter.getItem returns the adapter's cursor moved to this position;
                    // the text ID column, not _id, identifies the entry in the lookup below.
                    Cursor c = (Cursor)mAdapter.getItem(position);
                    String logID = c.getString(c.getColumnIndex(FeedEntry.COLUMN_NAME_ID));
                    String[] projection = {
                            FeedEntry._ID,
                            FeedEntry.COLUMN_NAME_DESCRIPTION,
                            FeedEntry.COLUMN_NAME_TITLE,
                            FeedEntry.COLUMN_NAME_DATE
                    };
                    // If several rows share an ID, only the first by ascending Date is opened.
                    Cursor cursor = db.query(
                            FeedEntry.TABLE_NAME_LOG,  // The table to query
                            projection,            // The columns to return
                            " ID = ?",             // The columns for the WHERE clause
                            new String[]{logID},            // The values for the WHERE clause
                            null,                  // don't group the rows
                            null,                  // don't filter by row groups
                            FeedEntry.COLUMN_NAME_DATE              // The sort order
                    );
                    String logDetails = null;
                    String fileName = null;
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            logDetails = "Date: " + cursor.getString(cursor.getColumnIndex(FeedEntry.COLUMN_NAME_DATE))
                                    + "\n\n" + cursor.getString(cursor.getColumnIndex(FeedEntry.COLUMN_NAME_DESCRIPTION));
                            fileName = cursor.getString(cursor.getColumnIndex(FeedEntry.COLUMN_NAME_TITLE)) +
                                    ".log";
                        }
                        cursor.close();
                    }
                    // The entry is gone from the table, e.g. deleted meanwhile: nothing to open.
                    if (fileName == null) return;

                    // The name comes from the entry's Title column, so entries with the same title
                    // share one file; an existing file is removed and written again with this
                    // entry's text.
                    File file = new File(SMApplication.logsFolder, fileName);
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        fos.write(logDetails.getBytes());
                        fos.flush();
                        fos.close();

                    } catch (FileNotFoundException e) {
                        // A write failure only prints the stack trace; the viewer is still started
                        // with the file's Uri.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The viewer receives the file Uri under EXTRA_STREAM and the bare file name
                    // under InternalViewerActivity.FILENAME.
                    Intent intent = new Intent(getActivity(), InternalViewerActivity.class);
                    intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
                    intent.putExtra(InternalViewerActivity.FILENAME, fileName);
                    startActivity(intent);
                }
            }
        });
        return rootView;
    }
    private void loadLogs() {
        // Bundle.getInt returns 0 when "Type" is missing, which selects type 0.
        int type = getArguments().getInt("Type");
        String[] projection = {
                FeedEntry._ID,
                FeedEntry.COLUMN_NAME_ID,
                FeedEntry.COLUMN_NAME_DATE,
                FeedEntry.COLUMN_NAME_TITLE
        };
        // _ID is projected because CursorAdapter requires an "_id" column, ID for the click
        // lookup, Date and Title for the row. Type is bound as text, e.g. 2 becomes "2", and
        // SQLite converts it to a number before comparing it with the integer-affinity column.
        // Newest first holds because "yyyy-MM-dd HH:mm:ss" strings sort as text in time order.
        cursor = db.query(
                FeedEntry.TABLE_NAME_LOG,  // The table to query
                projection,            // The columns to return
                " Type = ?",             // The columns for the WHERE clause
                new String[]{"" + type},            // The values for the WHERE clause
                null,                  // don't group the rows
                null,                  // don't filter by row groups
                FeedEntry.COLUMN_NAME_DATE + " DESC"              // The sort order
        );

        // With rows, a new adapter is built on this cursor and emailsLayout is shown. With none,
        // emailsLayout is hidden and noEntries is shown.
        if (cursor != null){
            if (cursor.getCount()>0) {
                noEntries.setVisibility(View.GONE);
                emailsLayout.setVisibility(View.VISIBLE);
                cursor.moveToFirst();
                // Each load with rows makes a new adapter on the new cursor, so the list shows the
                // latest query.
                mAdapter = new LogCursorAdapter(getActivity(), cursor, R.layout.layout_log_entry);
                listView.setAdapter(mAdapter);

            } else {
                emailsLayout.setVisibility(View.GONE);
                noEntries.setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so no reload broadcast reaches this
        // fragment after it is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadLogsReceiver);
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Removes every row of the given type. type is an int, so the concatenated SQL holds only a
     * number, e.g. type 1 gives "delete from Logs where Type=1". The list is not refreshed here;
     * the caller broadcasts RELOADLOGS afterwards.
     */
    public void deleteLogs(int type) {
        SMApplication.getDb().execSQL("delete from "+ FeedEntry.TABLE_NAME_LOG + " where " + FeedEntry.COLUMN_NAME_TYPE + "=" + type);
    }

    /**
     * Returns all entries of the type, newest first, each as "Date: " plus its date, a blank line,
     * its description and a blank line; with no rows the result is an empty string.
     */
    public String emailLogs(int type) {
        String[] projection = {
                FeedEntry._ID,
                FeedEntry.COLUMN_NAME_DESCRIPTION,
                FeedEntry.COLUMN_NAME_DATE
        };
        // Fetched again because LogFragment may call this on a tab whose onCreateView has not run,
        // where db is still null.
        db = SMApplication.getDb();
        cursor = db.query(
                FeedEntry.TABLE_NAME_LOG,  // The table to query
                projection,            // The columns to return
                " Type = ?",             // The columns for the WHERE clause
                new String[]{"" + type},            // The values for the WHERE clause
                null,                  // don't group the rows
                null,                  // don't filter by row groups
                FeedEntry.COLUMN_NAME_DATE + " DESC"              // The sort order
        );
        StringBuffer stringBuffer = new StringBuffer();
        if (cursor != null){
            if (cursor.getCount()>0) {
                cursor.moveToFirst();
                // The count check before moveToFirst keeps an empty cursor out of the do/while,
                // which reads a row before each advance.
                do {
                    stringBuffer.append("Date: " + cursor.getString(cursor.getColumnIndex(FeedEntry.COLUMN_NAME_DATE)) + "\n\n");
                    stringBuffer.append(cursor.getString(cursor.getColumnIndex(FeedEntry.COLUMN_NAME_DESCRIPTION)) + "\n\n");
                } while(cursor.moveToNext());
            }
            cursor.close();
        }

        return stringBuffer.toString();
    }


    /**
     * newView inflates the row layout and caches its TextViews; bindView fills in the title and
     * the reformatted date for each row.
     */
    public class LogCursorAdapter extends CursorAdapter {
        private Context mContext;
        private int layoutResourceID;

        /**
         * Only this constructor sets layoutResourceID, which newView inflates; it is the one
         * loadLogs uses.
         */
        public LogCursorAdapter(Context context, Cursor c, int resourceID) {
            super(context, c);
            mContext = context;
            layoutResourceID = resourceID;
        }

        public LogCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mContext = context;
        }

        public LogCursorAdapter(Context context, Cursor c, int resourceID, int flags) {
            super(context, c, flags);
            mContext = context;
        }

        /**
         * The two TextViews are found once and kept in a ViewHolder tag, so bindView reuses them
         * on recycled rows without searching the view tree.
         */
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(layoutResourceID, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.dateTextView = (TextView) view.findViewById(R.id.dateTextView);
            holder.titleTextView = (TextView) view.findViewById(R.id.titleTextView);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder)view.getTag();
            holder.titleTextView.setText(cursor.getString(cursor.getColumnIndex(FeedEntry.COLUMN_NAME_TITLE)));
            String dateString = cursor.getString(cursor.getColumnIndex(FeedEntry.COLUMN_NAME_DATE));
            // Expects stored dates in "yyyy-MM-dd HH:mm:ss" form, the 24-hour form saveLogInDB
            // writes. If parsing fails, the date text is not set for this row.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = null;
            try {
                date = format.parse(dateString);
            } catch (ParseException e){
                e.printStackTrace();
            }
            // Shown as month abbreviation, two-digit day and year, then the 24-hour time: the
            // stored yyyy-MM-dd HH:mm:ss form becomes MMM dd, yyyy HH:mm:ss.
            if (date!=null) {
                // All three formats use the default time zone and locale, so the clock time is
                // shown unchanged and the month name follows the device language.
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                String timeString = timeFormat.format(date);

                SimpleDateFormat dayFormat = new SimpleDateFormat("MMM dd, yyyy");
                dateString = dayFormat.format(date);
                holder.dateTextView.setText(dateString + " " + timeString);
            }
        }

        private class ViewHolder {
            TextView dateTextView;
            TextView titleTextView;
        }
    }


}
