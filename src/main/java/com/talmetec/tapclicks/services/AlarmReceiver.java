package com.talmetec.tapclicks.services;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.SparseBooleanArray;

import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.Utils;
import com.talmetec.tapclicks.activity.LoginActivity;
import com.talmetec.tapclicks.models.NotificationModel;

import java.util.Calendar;

/**
 * Posts a reminder notification when an alarm fires, then schedules the next occurrence of the
 * same reminder.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Extra key shared by setFirstAlarm, setReminderAlarm and onReceive. The model travels as
     * marshalled bytes, so the system holding the alarm never has to unparcel the app's own class.
     */
    private static final String ALARM_EXTRA = "alarm_extra";


    @Override
    public void onReceive(Context context, Intent intent) {

        // Retrieve the notification model from the intent
        NotificationModel notificationModel = Utils.unmarshall(intent
                .getByteArrayExtra(ALARM_EXTRA), NotificationModel.CREATOR);

        // Get the model id
        int id = notificationModel.getId();

        // Prepare NotificationManager to issue notification
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Prepare notification intent
        Intent notificationIntent = new Intent(context, LoginActivity.class);
        // The model id is used as the request code below, so each reminder keeps its own tap
        // intent. FLAG_UPDATE_CURRENT refreshes that intent when the same id comes back.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Prepare pending intent
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the actual notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "chan");
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle("Reminder");
        builder.setContentText("This is a reminder you set up");
        builder.setVibrate(new long[]{1000, 500, 1000, 500, 1000, 500});
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // Every reminder posts under id 0, so a newer notification replaces one that is still
        // shown.
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later the builder's "chan" id must name an existing channel or
                // nothing is shown. Creating the same channel again on each alarm is allowed.
                NotificationChannel chan = new NotificationChannel("chan", "User created notifications", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(chan);
            }
            // Show the notification
            notificationManager.notify(0, builder.build());
        }

        // setExact fires only once. The next alarm is therefore scheduled on each delivery;
        // without this the reminder stops after its first firing.
        setReminderAlarm(context, notificationModel);
    }


    /**
     * Schedules the stored time unchanged. The model id is the request code, so a later call with
     * the same id replaces the pending alarm's payload rather than adding a second alarm.
     */
    public static void setFirstAlarm(Context context,
                                     NotificationModel notificationModel) {
        // Setup intent
        Intent alarmReceiver = new Intent().setClass(context, AlarmReceiver.class);
        alarmReceiver.putExtra(ALARM_EXTRA, Utils.marshall(notificationModel));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                notificationModel.getId(), alarmReceiver,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Setup alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, notificationModel.getTime(),
                    pendingIntent);
        }

    }

    /**
     * Advances the model's time to its next occurrence, then schedules it under the same request
     * code. This replaces any pending alarm for that id.
     */
    public static void setReminderAlarm(Context context,
                                        NotificationModel notificationModel) {
        // Update the time for the next alarm
        notificationModel.setTime(getTimeForNextAlarm(notificationModel).getTimeInMillis());

        // Setup intent
        Intent alarmReceiver = new Intent().setClass(context, AlarmReceiver.class);
        alarmReceiver.putExtra(ALARM_EXTRA, Utils.marshall(notificationModel));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                notificationModel.getId(), alarmReceiver,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Setup alarm manager
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, notificationModel.getTime(),
                    pendingIntent);
        }

    }


    /**
     * Returns the next time for the model's type: 0 is daily, 1 weekly, 2 monthly. Any other type
     * keeps the stored time unchanged.
     */
    private static Calendar getTimeForNextAlarm(NotificationModel notificationModel) {
        // Calculate time for next alarm
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(notificationModel.getTime());

        // Get current time
        long currentTime = System.currentTimeMillis();

        // Get the current index
        int index = getStartIndexFromTime(calendar);

        // Detect repetition types
        switch (notificationModel.getType()) {
            case 0:
                // Daily: if the current time is after scheduled alarm time, set day to tomorrow
                if (calendar.getTimeInMillis() < currentTime) {
                    // Moves forward one day only; for example, 08:00 yesterday becomes 08:00
                    // today.
                    calendar.add(Calendar.DATE, 1);
                }
                break;
            case 1:
                // Weekly
                SparseBooleanArray daysArray = notificationModel.getDaysArray();

                // Walks forward at most seven days from the stored day, with index 0 being Sunday.
                // For example, if Tuesday 09:00 has passed, index 2 fails on time and Wednesday is
                // checked next. After seven misses the calendar sits one week later.
                int i = 0;
                boolean found;
                // Flip found to true only if a day is selected and time for it has not passed yet
                do {
                    found = daysArray.valueAt((index + i) % 7) && (calendar.getTimeInMillis() > currentTime);
                    if (!found) {
                        calendar.add(Calendar.DATE, 1);
                        i++;
                    }
                } while (!found && i < 7);
                break;
            // Monthly: getDays holds the day of the month as text, and a non-numeric value throws
            // NumberFormatException.
            case 2:
                // Monthly
                int day = Integer.valueOf(notificationModel.getDays());

                // If the month have less days than the selected one
                // set the last one of the current month
                if (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < day) {
                    // Clamps the day to the month's length; day 31 in a 30-day month gives the
                    // 30th.
                    calendar.set(Calendar.DAY_OF_MONTH,
                            calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                } else {
                    // else set the selected day
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                }

                // If the current TimeInMillis have passed, set month to next month, on the selected
                // day again or that month's last day
                if (calendar.getTimeInMillis() < currentTime) {
                    calendar.add(Calendar.MONTH, 1);
                    calendar.set(Calendar.DAY_OF_MONTH, Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                }
                break;
            default:
                break;
        }

        return calendar;
    }

    /**
     * PendingIntent matching ignores extras, so an intent carrying only the receiver class still
     * matches the one scheduled with the same request code, the model id.
     */
    public static void cancelReminderAlarm(Context context, int requestCode) {
        // Set up pending intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast
                (context, requestCode, new Intent(context, AlarmReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT);

        // Set up service
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context
                .ALARM_SERVICE);

        // Cancel alarms
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Maps DAY_OF_WEEK (Sunday 1 through Saturday 7) to 0–6 with Sunday first. The final return is
     * reached only for values outside that range.
     */
    private static int getStartIndexFromTime(Calendar calendar) {
        // Check the current day
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return 0;
            case Calendar.MONDAY:
                return 1;
            case Calendar.TUESDAY:
                return 2;
            case Calendar.WEDNESDAY:
                return 3;
            case Calendar.THURSDAY:
                return 4;
            case Calendar.FRIDAY:
                return 5;
            case Calendar.SATURDAY:
                return 6;
        }
        return 0;
    }


}
