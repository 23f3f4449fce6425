package com.talmetec.tapclicks.database;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract class for the alarms
 */
public class NotificationContract {

    /**
     * The name of the content provider, or URI Authority
     *
     * <p>In general it is set equal to the application's package name
     * to ensure uniqueness</p>
     */
    public static final String AUTHORITY = "com.talmetec.tapclicks";

    /**
     * The base Content URI for the content provider which is formed
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Path appended to the base URI to get the URI associated with Notifications
     */
    public static final String PATH_NOTIFICATIONS = "notifications";

    /**
     * The class that defines the contents of the notification database for table names and column
     * names for the database
     */
    public static final class NotificationEntry implements BaseColumns {

        /**
         * The content URI that is built starting from the BASE_CONTENT_URI,
         * appending PATH_NOTIFICATIONS to it in order to work with the corresponding database table
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_NOTIFICATIONS)
                .build();

        /**
         * The table name of the alarm table
         */
        public static final String TABLE_NAME = "notifications";

        /**
         * The title of the notification
         */
        public static final String COLUMN_NOTIFICATION_NAME = "notificationName";

        /**
         * The time of the alarm
         */
        public static final String COLUMN_NOTIFICATION_TIME = "notificationTime";

        /**
         * The days on which the notification is active
         */
        public static final String COLUMN_NOTIFICATION_DAYS = "notificationDays";

        /**
         * The type of the notification
         */
        public static final String COLUMN_NOTIFICATION_TYPE = "notificationType";
    }
}
