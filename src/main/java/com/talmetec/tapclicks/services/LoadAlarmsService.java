/*
 * Runs on the IntentService worker thread, reads every saved reminder from NotificationDBHelper
 * and schedules each through AlarmReceiver, choosing the call by the reminder's stored time.
 */
package com.talmetec.tapclicks.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.talmetec.tapclicks.database.NotificationDBHelper;
import com.talmetec.tapclicks.models.NotificationModel;

/**
 * Re-arms every saved reminder: one whose time is still ahead is set as saved, one whose time
 * has passed is moved on to its next occurrence.
 */
public class LoadAlarmsService extends IntentService {

    public LoadAlarmsService() {
        super("LoadAlarmsService");
    }

    public static void launchLoadAlarmsService(Context context) {
        context.startService(new Intent(context, LoadAlarmsService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        for (NotificationModel alarm : NotificationDBHelper.getInstance(this).getAlarms()) {
            // The clock is read once per reminder. A time still ahead goes to setFirstAlarm
            // unchanged; a past one, e.g. a reminder stored an hour ago, goes to setReminderAlarm.
            if (alarm.getTime() > System.currentTimeMillis()) {
                AlarmReceiver.setFirstAlarm(this, alarm);
            } else {
                AlarmReceiver.setReminderAlarm(this, alarm);
            }
        }
    }
}
