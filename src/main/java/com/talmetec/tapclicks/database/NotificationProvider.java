/*
 * Exposes the reminders table through a ContentProvider. A UriMatcher sorts each URI into either
 * the whole table or one row by id, and the SQLite work goes to the shared NotificationDBHelper
 * obtained in onCreate. Queries register the returned cursor for change notices on their URI, and
 * insert and a successful delete call notifyChange, so observers of that URI hear of the change.
 * Updates are rejected, and getType answers null.
 */
package com.talmetec.tapclicks.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The saved reminders behind NotificationContract.NotificationEntry.CONTENT_URI: query the list or
 * one row, insert (answering with the new row's URI) and delete one row, over NotificationDBHelper.
 */
public class NotificationProvider extends ContentProvider {

    /**
     * Match codes returned by MATCHER; a URI that matches neither gives NO_MATCH and every
     * operation rejects it.
     */
    private static final int NOTIFICATIONS = 100, NOTIFICATION_WITH_ID = 101;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(NotificationContract.AUTHORITY, NotificationContract.PATH_NOTIFICATIONS, NOTIFICATIONS);
        // The # wildcard matches only a numeric segment, so PATH_NOTIFICATIONS followed by 7 gives
        // NOTIFICATION_WITH_ID, while a non-numeric last segment is unknown.
        MATCHER.addURI(NotificationContract.AUTHORITY, NotificationContract.PATH_NOTIFICATIONS + "/#", NOTIFICATION_WITH_ID);
    }

    private NotificationDBHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = NotificationDBHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        switch (MATCHER.match(uri)) {
            case NOTIFICATIONS:
                break;
            case NOTIFICATION_WITH_ID:
                // For a single row the caller's selection and arguments are replaced, not
                // combined: a URI ending in 7 always queries _ID = 7 and nothing else.
                selection = NotificationContract.NotificationEntry._ID + "=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        Cursor cursor = mHelper.getReadableDatabase().query(NotificationContract.NotificationEntry.TABLE_NAME,
                projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor with the resolver so that observers of this URI are told when
        // notifyChange is called for it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        if (MATCHER.match(uri) != NOTIFICATIONS) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        long id = mHelper.getWritableDatabase().insert(NotificationContract.NotificationEntry.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure; in that case no change notice is sent and
        // the caller gets null instead of a row URI.
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row's URI is CONTENT_URI plus the row id, e.g. id 12 gives CONTENT_URI/12, which
        // matches NOTIFICATION_WITH_ID for later queries and deletes.
        return ContentUris.withAppendedId(NotificationContract.NotificationEntry.CONTENT_URI, id);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        if (MATCHER.match(uri) != NOTIFICATION_WITH_ID) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Only the id in the URI decides which row is deleted; the selection and arguments passed
        // in are ignored.
        int deleted = mHelper.getWritableDatabase().delete(NotificationContract.NotificationEntry.TABLE_NAME,
                NotificationContract.NotificationEntry._ID + "=?", new String[]{uri.getLastPathSegment()});
        // No notice is sent when nothing matched, so observers are not woken by a delete of a
        // missing id.
        if (deleted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return deleted;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("Reminders are not updated");
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }
}
