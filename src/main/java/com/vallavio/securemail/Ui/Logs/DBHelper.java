/*
 * Defines and maintains the local SQLite schema: four tables holding log entries, sent emails,
 * inbox emails and key/value share settings. Table and column names are kept as constants in the
 * nested FeedEntry, so query code such as LogItemFragment uses the same names. SQLiteOpenHelper
 * calls onCreate when the database file has no schema yet, and onUpgrade or onDowngrade when the
 * stored version differs from DATABASE_VERSION. Both of those paths drop all four tables and run
 * the same CREATE statements again, so any version change discards every stored row.
 */
package com.vallavio.securemail.Ui.Logs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DBHelper extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 8;
    public static final String DATABASE_NAME = "securemail.db";

    /**
     * Each type string starts with a space because it is appended directly after a column name.
     * INT and INTEGER both give a column INTEGER affinity in SQLite, so Type in the log table and
     * Status in the email tables behave alike despite the different spellings.
     */
    private static final String INT_TYPE = " INT";
    private static final String TEXT_TYPE = " TEXT";
    private static final String TEXT_INT = " INTEGER";
    /**
     * Goes only between column definitions; the last column of each table is followed directly by
     * the closing parenthesis, since a trailing comma is a syntax error.
     */
    private static final String COMMA_SEP = ",";
    /**
     * _ID is INTEGER PRIMARY KEY, so SQLite fills it with the row id when an insert omits it. ID
     * is a separate text key that LogItemFragment matches when a row is opened, Type selects which
     * log tab shows the row, and Date is compared as text for sorting.
     */
    private static final String SQL_CREATE_TABLE_LOG =
            "CREATE TABLE IF NOT EXISTS " + FeedEntry.TABLE_NAME_LOG + " (" +
                    FeedEntry._ID + " INTEGER PRIMARY KEY," +
                    FeedEntry.COLUMN_NAME_ID + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_DATE + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_TYPE + INT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_DESCRIPTION + TEXT_TYPE +
                    " )";

    /**
     * IF EXISTS lets the drop run during an upgrade even when the stored database never had this
     * table.
     */
    private static final String SQL_DELETE_TABLE_LOG =
            "DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME_LOG;

    /**
     * Columns declared DEFAULT '' hold an empty string when an insert leaves them out; ID, Date
     * and Status have no default and hold NULL in that case.
     */
    private static final String SQL_CREATE_TABLE_SEND_EMAIL =
            "CREATE TABLE IF NOT EXISTS " + FeedEntry.TABLE_NAME_SEND_EMAILS + " (" +
                    FeedEntry._ID + " INTEGER PRIMARY KEY," +
                    FeedEntry.COLUMN_NAME_ID + TEXT_TYPE  + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_ITEM_ID + TEXT_TYPE  + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_DATE + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_STATUS + TEXT_INT + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_SUBJECT + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_BODY + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_RECIPIENTS_TO + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_RECIPIENTS_CC + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_RECIPIENTS_BCC + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_ATTACHMENTS + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_ATTACHMENTS_ID + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_OPTIONS + TEXT_TYPE + " DEFAULT '' " +
                    " )";

    /**
     * Same column list as the sent-emails table but kept as a separate string, so a column change
     * has to be made in both and DATABASE_VERSION raised for existing databases to get it.
     */
    private static final String SQL_CREATE_TABLE_INBOX_EMAIL =
            "CREATE TABLE IF NOT EXISTS " + FeedEntry.TABLE_NAME_INBOX_EMAILS + " (" +
                    FeedEntry._ID + " INTEGER PRIMARY KEY," +
                    FeedEntry.COLUMN_NAME_ID + TEXT_TYPE  + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_ITEM_ID + TEXT_TYPE  + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_DATE + TEXT_TYPE + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_STATUS + TEXT_INT + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_SUBJECT + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_BODY + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_RECIPIENTS_TO + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_RECIPIENTS_CC + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_RECIPIENTS_BCC + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_ATTACHMENTS + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_ATTACHMENTS_ID + TEXT_TYPE + " DEFAULT '' " + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_EMAIL_OPTIONS + TEXT_TYPE + " DEFAULT '' " +
                    " )";

    private static final String SQL_DELETE_TABLE_SEND_EMAIL =
            "DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME_SEND_EMAILS;

    private static final String SQL_DELETE_TABLE_INBOX_EMAIL =
            "DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME_INBOX_EMAILS;

    /**
     * Rows are Field/Value text pairs; Field has no UNIQUE constraint here, so keeping one row per
     * field is up to the code that writes this table.
     */
    private static final String SQL_CREATE_TABLE_SHARE_SETTINGS =
            "CREATE TABLE IF NOT EXISTS " + FeedEntry.TABLE_NAME_SHARE_SETTINGS + " (" +
                    FeedEntry._ID + " INTEGER PRIMARY KEY," +
                    FeedEntry.COLUMN_NAME_FIELD + TEXT_TYPE  + COMMA_SEP +
                    FeedEntry.COLUMN_NAME_VALUE + TEXT_TYPE  +
                    " )";

    private static final String SQL_DELETE_TABLE_SHARE_SETTINGS =
            "DROP TABLE IF EXISTS " + FeedEntry.TABLE_NAME_SHARE_SETTINGS;


    /**
     * A null CursorFactory selects the default cursors. Nothing is opened here; SQLiteOpenHelper
     * opens the file, and runs onCreate or onUpgrade, on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the file has no schema yet; IF NOT EXISTS in each statement also makes it harmless
     * on tables that are already there.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_LOG);
        db.execSQL(SQL_CREATE_TABLE_SEND_EMAIL);
        db.execSQL(SQL_CREATE_TABLE_INBOX_EMAIL);
        db.execSQL(SQL_CREATE_TABLE_SHARE_SETTINGS);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard all tables and their data, then recreate them
        db.execSQL(SQL_DELETE_TABLE_LOG);
        db.execSQL(SQL_DELETE_TABLE_SEND_EMAIL);
        db.execSQL(SQL_DELETE_TABLE_INBOX_EMAIL);
        db.execSQL(SQL_DELETE_TABLE_SHARE_SETTINGS);

        // The drops must come first: CREATE TABLE IF NOT EXISTS does nothing when the table
        // exists, so without them each old table would keep its old columns.
        db.execSQL(SQL_CREATE_TABLE_LOG);
        db.execSQL(SQL_CREATE_TABLE_SEND_EMAIL);
        db.execSQL(SQL_CREATE_TABLE_INBOX_EMAIL);
        db.execSQL(SQL_CREATE_TABLE_SHARE_SETTINGS);
    }
    /**
     * The base SQLiteOpenHelper throws on a downgrade; sending it to onUpgrade rebuilds the schema
     * instead, so a lower DATABASE_VERSION can open a newer file at the cost of all its rows.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /* Inner class that defines the table contents */
    public static abstract class FeedEntry implements BaseColumns {
        public static final String TABLE_NAME_LOG = "Logs";
        public static final String TABLE_NAME_SEND_EMAILS = "SentBox";
        public static final String TABLE_NAME_INBOX_EMAILS = "Inbox";
        public static final String TABLE_NAME_SHARE_SETTINGS = "ShareSettings";

        /**
         * Column names are shared across tables, so ID, Date and Status name a column in each
         * table that declares them. _ID, from BaseColumns, is the "_id" column that CursorAdapter
         * needs in every cursor it is given, which is why the log queries project it.
         */
        public static final String COLUMN_NAME_ID = "ID";
        public static final String COLUMN_NAME_DATE = "Date";
        public static final String COLUMN_NAME_TYPE = "Type";
        public static final String COLUMN_NAME_TITLE = "Title";
        public static final String COLUMN_NAME_DESCRIPTION = "Description";
        public static final String COLUMN_NAME_EMAIL_ITEM_ID = "ItemID";
        public static final String COLUMN_NAME_STATUS = "Status";
        public static final String COLUMN_NAME_EMAIL_SUBJECT = "Subject";
        public static final String COLUMN_NAME_EMAIL_BODY = "Body";
        public static final String COLUMN_NAME_EMAIL_RECIPIENTS_TO = "RecipientsTo";
        public static final String COLUMN_NAME_EMAIL_RECIPIENTS_CC = "RecipientsCC";
        public static final String COLUMN_NAME_EMAIL_RECIPIENTS_BCC = "RecipientsBcc";
        public static final String COLUMN_NAME_EMAIL_ATTACHMENTS = "Attachments";
        public static final String COLUMN_NAME_EMAIL_ATTACHMENTS_ID = "AttachmentsID";
        public static final String COLUMN_NAME_EMAIL_OPTIONS = "Options";
        public static final String COLUMN_NAME_FIELD = "Field";
        public static final String COLUMN_NAME_VALUE = "Value";

    }
}
