/*
 * Robolectric tests of the account page, the reminder feature and the daily leads job, run against
 * the server and sign-in set up by AppTest. Each test drives real screens: it signs in or builds
 * an activity, clicks rows, menu items and dialog buttons, then checks the intents started, the
 * preferences written, the alarms in the AlarmManager shadow and the notifications posted. The
 * reminder tests follow a reminder from the editing screen through NotificationProvider,
 * AlarmReceiver and LoadAlarmsService. The last test runs the job built by LeadsJobCreator by
 * calling Job's non-public methods through reflection.
 */
package com.talmetec.tapclicks;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.talmetec.tapclicks.activity.LoginActivity;
import com.talmetec.tapclicks.activity.MainActivity;
import com.talmetec.tapclicks.activity.NewNotificationActivity;
import com.talmetec.tapclicks.activity.NotificationListActivity;
import com.talmetec.tapclicks.database.NotificationContract;
import com.talmetec.tapclicks.models.NotificationModel;
import com.talmetec.tapclicks.services.AlarmReceiver;
import com.talmetec.tapclicks.services.LeadNotificationJob;
import com.talmetec.tapclicks.services.LeadsJobCreator;
import com.talmetec.tapclicks.services.LoadAlarmsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {

    /**
     * Opens the account page with the home button and waits until its list has an adapter and at
     * least one laid-out row, since it may still be empty when the click returns.
     */
    private RecyclerView openAccount(MainActivity main) {
        menu(main, android.R.id.home);
        assertEquals(main.getString(R.string.title_account), main.getSupportActionBar().getTitle().toString());
        RecyclerView rows = main.findViewById(R.id.profile_recycler);
        waitFor("the account rows", () -> rows.getAdapter() != null && rows.getChildCount() > 0);
        return rows;
    }

    /**
     * The shadow of the application's AlarmManager, through which the alarms the app set can be
     * listed and inspected.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void accountRowsOpenPagesMailAndSignOut() {
        MainActivity main = signIn();
        // Signing in must already have scheduled the leads job and stored its id under
        // schedule_id; -1 is the default that marks it as missing.
        int scheduled = PreferenceManager.getDefaultSharedPreferences(main).getInt("schedule_id", -1);
        assertNotEquals(-1, scheduled);
        assertNotNull(JobManager.instance().getJobRequest(scheduled));
        RecyclerView rows = openAccount(main);
        // Six rows, whose indexes the clicks below rely on: version at 0, reminders list at 1,
        // about at 2, mail at 3, privacy at 4 and sign out at 5.
        assertEquals(6, rows.getAdapter().getItemCount());
        assertTrue(texts(row(rows, 0)).contains(main.getString(R.string.app_version)));

        row(rows, 2).performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        assertEquals(main.getString(R.string.text_about_us), about.getDataString());
        row(rows, 4).performClick();
        assertEquals(main.getString(R.string.text_privacy), shadowOf(main).getNextStartedActivity().getDataString());
        row(rows, 3).performClick();
        // The mail row starts a chooser, so the mailto intent is the one wrapped in its
        // EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        row(rows, 1).performClick();
        assertEquals(NotificationListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Sign out must open LoginActivity, finish MainActivity, remove the stored mail and token,
        // and cancel the job. Reading schedule_id with default 0 and getting -1 shows the value
        // was written as -1 rather than removed.
        row(rows, 5).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(pref("user_mail"));
        assertNull(pref("user_token"));
        assertNull(JobManager.instance().getJobRequest(scheduled));
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(main).getInt("schedule_id", 0));
    }

    /**
     * Taps the debug menu item five times to bring up the password dialog, types into the EditText
     * that is the first child of the dialog's custom frame, then confirms.
     */
    private void devMode(MainActivity main, String password) {
        for (int i = 0; i < 5; i++) {
            menu(main, R.id.action_debug);
        }
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialogTexts().contains("Enable Dev Mode?"));
        EditText input = (EditText) ((android.view.ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        input.setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirm button's work finish before the caller reads debug_user.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void devModeNeedsTheRightPassword() {
        MainActivity main = signIn();
        openAccount(main);
        // A wrong password must leave debug_user false; the next call goes through the same five
        // taps and dialog again.
        devMode(main, "guess");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("debug_user", false));
        devMode(main, "<debug-password>");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("debug_user", false));
        assertEquals("Enabled Dev Mode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remindersAreCreatedListedAndDeleted() {
        org.robolectric.android.controller.ActivityController<NotificationListActivity> screen =
                Robolectric.buildActivity(NotificationListActivity.class).setup();
        NotificationListActivity list = screen.get();
        // Each test starts with an empty reminders table, so the list shows its empty text.
        assertTrue(list.findViewById(R.id.textEmpty).isShown());

        list.findViewById(R.id.fabCreate).performClick();
        Intent create = shadowOf(list).getNextStartedActivity();
        // Robolectric only records the start, so the create intent is replayed into a new
        // NewNotificationActivity.
        NewNotificationActivity reminder = Robolectric.buildActivity(NewNotificationActivity.class, create).setup().get();
        assertTrue(texts(reminder.findViewById(android.R.id.content)).containsAll(java.util.Arrays.asList("Select a recurrence", "Select a time")));
        reminder.findViewById(R.id.layout_recurrence).performClick();
        // Item 1 of the recurrence list is the choice that repeats on the ticked weekdays, as the
        // row text checked later shows.
        pick(1);
        reminder.findViewById(R.id.check_mon).performClick();
        reminder.findViewById(R.id.check_fri).performClick();
        reminder.findViewById(R.id.layout_time).performClick();
        TimePickerDialog time = (TimePickerDialog) latestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("09:30", ((TextView) reminder.findViewById(R.id.text_time)).getText().toString());
        menu(reminder, R.id.action_save);
        assertEquals("Notification saved", ShadowToast.getTextOfLatestToast());
        assertTrue(reminder.isFinishing());
        // The next alarm may fall on Monday or Friday, depending on today's weekday, so both are
        // accepted; only the hour is checked, not the minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.setTimeInMillis(alarm.triggerAtTime);
        assertTrue(next.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.MONDAY || next.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.FRIDAY);
        assertEquals(9, next.get(java.util.Calendar.HOUR_OF_DAY));

        // The list shows the new reminder only after its screen is paused and resumed.
        screen.pause().resume();
        final RecyclerView rows = list.findViewById(R.id.recyclerView);
        assertFalse(list.findViewById(R.id.textEmpty).isShown());
        assertEquals("Every Monday, Friday at 09:30", texts(row(rows, 0)).get(0));

        // Tapping a row asks for confirmation. The positive button deletes the reminder, which
        // must also cancel its alarm and leave none scheduled.
        row(rows, 0).performClick();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, rows.getAdapter().getItemCount());
        assertTrue(list.findViewById(R.id.textEmpty).isShown());
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void firedReminderNotifiesAndServiceRearmsAll() throws Exception {
        // Two reminders go straight through the provider, both timed an hour in the past, so the
        // service must move each on to its next occurrence: a type 0 daily one with no days and a
        // type 2 monthly one on day 3.
        ContentValues values = new ContentValues();
        values.put(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_NAME, "Every day at 08:00");
        values.put(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_DAYS, "");
        values.put(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_TIME, System.currentTimeMillis() - 3600_000L);
        values.put(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_TYPE, 0);
        Context app = RuntimeEnvironment.getApplication();
        // insert returns the new row's URI; a failed insert would give null and stop the test
        // here.
        assertNotNull(app.getContentResolver().insert(NotificationContract.NotificationEntry.CONTENT_URI, values).getLastPathSegment());
        values.put(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_NAME, "Each month on the 3th at 08:00");
        values.put(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_DAYS, "3");
        values.put(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_TYPE, 2);
        app.getContentResolver().insert(NotificationContract.NotificationEntry.CONTENT_URI, values);

        MainActivity main = signIn();
        // Signing in starts LoadAlarmsService, but Robolectric only records the start. The service
        // is therefore built here, and its protected onHandleIntent is invoked through reflection.
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(LoadAlarmsService.class.getName(), service.getComponent().getClassName());
        LoadAlarmsService loader = Robolectric.buildService(LoadAlarmsService.class, service).create().get();
        Method handle = LoadAlarmsService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(loader, service);
        // Both past reminders must come back as two alarms, each now in the future.
        assertEquals(2, alarms().getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        }

        // The soonest alarm is the daily one; its saved broadcast intent is handed to
        // AlarmReceiver directly, as the alarm would deliver it.
        ShadowAlarmManager.ScheduledAlarm daily = alarms().getNextScheduledAlarm();
        Intent fired = shadowOf(daily.operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, fired);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Reminder", shadowOf(shown).getContentTitle().toString());
        assertEquals(LoginActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        // The count stays at two: the reminder is set again after firing, and the new alarm
        // replaces the fired one instead of adding a third.
        assertEquals(2, alarms().getScheduledAlarms().size());

        // A reminder for the 31st fires on the 30th of a 30-day month; the next one keeps the 31st.
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.clear();
        day.set(2025, java.util.Calendar.NOVEMBER, 30, 8, 0);
        NotificationModel monthly = new NotificationModel(99, "Each month on the 31st at 08:00", "31", day.getTimeInMillis(), 2);
        // The model travels marshalled in the alarm_extra extra, which is where the receiver reads
        // it from.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).putExtra("alarm_extra", Utils.marshall(monthly)));
        day.set(2025, java.util.Calendar.DECEMBER, 31, 8, 0);
        final long next = day.getTimeInMillis();
        assertTrue(alarms().getScheduledAlarms().stream().anyMatch(alarm -> alarm.triggerAtTime == next));
    }

    @Test
    public void dailyLeadsJobNotifiesYesterdaysCount() throws Exception {
        // Both seeded leads are stamped one day ago, in seconds, so the job's count for yesterday
        // is 2.
        long yesterday = System.currentTimeMillis() / 1000 - 86400;
        server.data().getAsJsonArray("leads").get(0).getAsJsonObject().addProperty("timestamp", yesterday);
        server.data().getAsJsonArray("leads").get(1).getAsJsonObject().addProperty("timestamp", yesterday);
        MainActivity main = signIn();
        leadsList(main);
        // The job scheduled at sign-in is looked up by the id stored under schedule_id.
        JobRequest request = JobManager.instance().getJobRequest(PreferenceManager.getDefaultSharedPreferences(main).getInt("schedule_id", -1));
        assertEquals(LeadNotificationJob.TAG, request.getTag());

        // Instead of waiting for JobManager to run it, the job is created by the app's creator,
        // given its request and context through Job's non-public setters, and run with runJob
        // directly.
        Job job = new LeadsJobCreator().create(request.getTag());
        Method setRequest = Job.class.getDeclaredMethod("setRequest", JobRequest.class, Bundle.class);
        setRequest.setAccessible(true);
        setRequest.invoke(job, request, Bundle.EMPTY);
        Method setContext = Job.class.getDeclaredMethod("setContext", Context.class);
        setContext.setAccessible(true);
        setContext.invoke(job, RuntimeEnvironment.getApplication());
        Method run = Job.class.getDeclaredMethod("runJob");
        run.setAccessible(true);
        assertEquals(Job.Result.SUCCESS, run.invoke(job));

        final NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted after runJob returns, so the main looper is run until it
        // appears.
        waitFor("the leads notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("2 new leads yesterday", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
        // The last request the server recorded must be the job's, asking for widget 51.
        assertTrue(server.requests().get(server.requests().size() - 1).contains("widget_request=51"));
    }
}
