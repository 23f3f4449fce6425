package com.talmetec.tapclicks.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talmetec.tapclicks.Utils;
import com.talmetec.tapclicks.models.NotificationModel;

import java.util.ArrayList;

/**
 * Notification DB helper class
 */

public class NotificationDBHelper extends SQLiteOpenHelper {


    private static final String DATABASE_NAME = "tapclicks.db";
    /**
     * Raising this version makes SQLiteOpenHelper call onUpgrade, which drops the table and every
     * stored notification.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * Created lazily by getInstance, which is synchronized so concurrent first callers still share
     * one helper.
     */
    private static NotificationDBHelper sInstance;

    public NotificationDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Get the singleton instance of the database helper
     * @param context the app's context
     * @return the helper that will be used
     */
    public static synchronized NotificationDBHelper getInstance(Context context) {

        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new NotificationDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // _ID autoincrements and ids are never reused; time and type are integers, name and days
        // are text, and no column accepts null.
        final String SQL_CREATE_TABLE = "CREATE TABLE " +
                NotificationContract.NotificationEntry.TABLE_NAME + " (" +
                NotificationContract.NotificationEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_NAME + " TEXT NOT NULL, " +
                NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_DAYS + " TEXT NOT NULL, " +
                NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_TIME + " INTEGER NOT NULL, " +
                NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_TYPE + " INTEGER NOT NULL); ";

        sqLiteDatabase.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase,
                          int oldVersion, int newVersion) {

        // Just delete the table and create a new one when upgrading the database
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + NotificationContract.NotificationEntry.TABLE_NAME);
        // Any version change, up or down the chain, discards all rows and recreates an empty
        // table; oldVersion and newVersion are ignored.
        onCreate(sqLiteDatabase);
    }

    /**
     * Reads every row with no filter and no ORDER BY, so the list order is whatever SQLite
     * returns.
     */
    public ArrayList<NotificationModel> getAlarms() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(
                    NotificationContract.NotificationEntry.TABLE_NAME,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            // The list is fully built before the finally block runs, so the cursor is still open
            // while it is read.
            return Utils.buildAlarmList(cursor);
        } finally {
            // The cursor stays null if query throws, so the close is guarded.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
