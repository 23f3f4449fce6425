/*
 * Static helpers with no shared state. They cover time text and link extraction, toolbar and span
 * fonts taken from TapClicksApp's typefaces, and keyboard hiding. They also cover Parcel byte
 * round-trips, turning alarm cursors into models, extension lookup and the daily leads
 * notification.
 */
package com.talmetec.tapclicks;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.talmetec.tapclicks.activity.LoginActivity;
import com.talmetec.tapclicks.custom_views.CustomTypefaceSpan;
import com.talmetec.tapclicks.models.NotificationModel;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the screens, the alarms and the daily job.
 */
public class Utils {

    private static final Pattern LINK = Pattern.compile("https?://[^\\s\"'<>]+");
    private static final String LEADS_CHANNEL = "leads";
    /**
     * One fixed id, used both for the notification and as the PendingIntent request code, so each
     * new leads notification replaces the previous one rather than stacking.
     */
    private static final int LEADS_NOTIFICATION_ID = 1;

    /**
     * Milliseconds as minutes and seconds, e.g. 83000 gives "1:23".
     */
    public static String milliSecondsToTimer(long milliseconds) {
        // Whole seconds only, and minutes never wrap into hours, so 3723000 gives "62:03" and 999
        // gives "0:00".
        long seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Every http(s) address in a plain URL or in HTML such as {@code <source src="...">}, in order;
     * none for a text such as "Not recorded".
     */
    public static String[] extractLinks(String text) {
        ArrayList<String> links = new ArrayList<>();
        if (text != null) {
            Matcher matcher = LINK.matcher(text);
            while (matcher.find()) {
                links.add(matcher.group());
            }
        }
        // Always returns an array, never null; it is empty for null text or when nothing matches.
        return links.toArray(new String[0]);
    }

    public static void changeToolbarFont(Toolbar toolbar, int type) {
        // Only direct TextView children get the face, so text views nested deeper, or created
        // after this call, keep their own.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View view = toolbar.getChildAt(i);
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(TapClicksApp.getInstance().getTypeFace(type));
            }
        }
    }

    public static CharSequence getSpannableFont(String text, int type) {
        SpannableString spannable = new SpannableString(text);
        // One span over the whole text carries the typeface, for places such as action bar titles
        // that take a CharSequence but no Typeface.
        spannable.setSpan(new CustomTypefaceSpan(TapClicksApp.getInstance().getTypeFace(type)), 0,
                spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, a fresh view stands in so getWindowToken still has a receiver.
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The bytes follow the Parcel layout of the running platform, so they are meant to be read
     * back by unmarshall on the same device, not kept as a lasting format.
     */
    public static byte[] marshall(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        byte[] bytes = parcel.marshall();
        // recycle hands the Parcel back to the pool, so the bytes are copied out first and the
        // parcel is not touched afterwards.
        parcel.recycle();
        return bytes;
    }

    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end of the data, so it is rewound before the
        // creator reads it.
        parcel.setDataPosition(0);
        T result = creator.createFromParcel(parcel);
        parcel.recycle();
        return result;
    }

    public static ArrayList<NotificationModel> buildAlarmList(Cursor cursor) {
        ArrayList<NotificationModel> alarms = new ArrayList<>();
        if (cursor != null) {
            // Reads from the cursor's current position to the end and leaves it open; closing
            // stays with the caller. A null cursor gives an empty list.
            while (cursor.moveToNext()) {
                alarms.add(NotificationModel.fromCursor(cursor));
            }
        }
        return alarms;
    }

    /**
     * The file extension of the address, lower case ("mp3"), or "" when it has none.
     */
    public static String getMimeType(Context context, Uri uri) {
        String extension;
        // Content addresses carry no usable extension in their text, so the resolver's MIME type
        // is mapped back to one; other addresses take it from the URL string.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }
        // A null from either lookup, for an unknown type or no extension, becomes "".
        return extension == null ? "" : extension.toLowerCase(Locale.US);
    }

    /**
     * Tells the user how many leads came in yesterday; a tap opens the app.
     */
    public static void sendNotification(Context context, int count) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are needed from Android O on; creating one that already exists leaves it as
            // it is, so this can run on every call.
            manager.createNotificationChannel(new NotificationChannel(LEADS_CHANNEL, "Daily leads", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fixed request code with FLAG_UPDATE_CURRENT keeps reusing one PendingIntent and
        // updates it, rather than making a new one each day.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, LEADS_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // count both picks the plural form and fills in the number, so 1 and 5 read differently;
        // auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LEADS_CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getResources().getQuantityString(R.plurals.text_yesterday_leads, count, count))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(LEADS_NOTIFICATION_ID, builder.build());
    }
}
