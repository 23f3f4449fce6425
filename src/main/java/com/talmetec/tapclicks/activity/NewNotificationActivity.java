/*
 * Collects a reminder schedule from the user and stores it as a new notification row. Picking a
 * recurrence (Daily, Weekly, Monthly) in a dialog resets earlier choices and shows only the inputs
 * that type needs: a time always, plus weekday boxes or a day of the month. Dialog callbacks write
 * the picks into shared fields, with -1 meaning not chosen yet. On the save menu action these
 * fields are validated and turned into a readable name and a days string. The row is inserted
 * through the content resolver, and its new id is used to schedule an alarm before the screen
 * closes.
 */
package com.talmetec.tapclicks.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.Utils;
import com.talmetec.tapclicks.database.NotificationContract;
import com.talmetec.tapclicks.models.NotificationModel;
import com.talmetec.tapclicks.services.AlarmReceiver;
import com.talmetec.tapclicks.services.LoadAlarmsService;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class NewNotificationActivity extends AppCompatActivity {

    /**
     * Index into the recurrence array and into the switch cases: 0 Daily, 1 Weekly, 2 Monthly;
     * starts as Daily.
     */
    private int selectedRecurrence = 0;
    /**
     * -1 marks an hour not yet picked, and validation rejects every recurrence while it stays -1;
     * once picked it runs from 0 to 23, as the picker is in 24-hour mode.
     */
    private int selectedHour = -1;
    private int selectedMinute = -1;
    /**
     * Day of the month from 1 to 31 once picked, -1 before; only Monthly reads it.
     */
    private int selectedDay = -1;

    /**
     * Weekday choices for the Weekly type; validation and saving read their checked state directly
     * rather than copying it into fields.
     */
    private CheckBox checkSun, checkMon, checkTue, checkWed, checkThu, checkFri, checkSat;

    private TextView textRecurrent, textDate, textTime;

    private RelativeLayout layoutTime, layoutDate, layoutWeekdays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_notification);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Utils.getSpannableFont(getTitle().toString(), 1));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        textRecurrent = findViewById(R.id.text_recurrent);
        textDate = findViewById(R.id.text_date);
        textTime = findViewById(R.id.text_time);

        layoutDate = findViewById(R.id.layout_date);
        layoutTime = findViewById(R.id.layout_time);
        layoutWeekdays = findViewById(R.id.layout_weekdays);

        checkSun = findViewById(R.id.check_sun);
        checkMon = findViewById(R.id.check_mon);
        checkTue = findViewById(R.id.check_tue);
        checkWed = findViewById(R.id.check_wed);
        checkThu = findViewById(R.id.check_thu);
        checkFri = findViewById(R.id.check_fri);
        checkSat = findViewById(R.id.check_sat);

        // Each row opens its own picker, and the results come back through dialog callbacks that
        // fill the selected fields.
        findViewById(R.id.layout_recurrence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRecurrencyDialog();
            }
        });

        layoutDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog();
            }
        });

        layoutTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimeDialog();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.notification_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            // Saving happens only when every input the current recurrence needs is set; otherwise
            // an alert asks for the missing fields and the screen stays open.
            case R.id.action_save:
                if (validateNotification(selectedRecurrence)) {
                    saveNotification(selectedRecurrence);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Missing fields");
                    builder.setMessage("Please fill all the options");
                    builder.setPositiveButton("OK", null);
                    builder.show();
                }
                break;
        }
        // Home finishes the activity and still falls through here, so the return value comes from
        // the superclass for every item.
        return super.onOptionsItemSelected(item);
    }


    private void showRecurrencyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Alert);
        builder.setTitle("Select recurrence");

        // Item positions in entries_recurrency must match the 0/1/2 cases used by
        // handleSelectedRecurrence, validateNotification and saveNotification.
        builder.setSingleChoiceItems(R.array.entries_recurrency, selectedRecurrence, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedRecurrence = which;

                textRecurrent.setText(getResources().getStringArray(R.array.entries_recurrency)[selectedRecurrence]);

                // Resets every earlier pick even when the same recurrence is chosen again, so the
                // time must be picked anew afterwards.
                handleSelectedRecurrence(selectedRecurrence);

                dialog.dismiss();
            }
        });
        // Not cancelable, so the dialog closes only through a choice.
        builder.setCancelable(false);
        builder.show();
    }

    private void showDateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_Alert);
        builder.setTitle("Select a day of the month.");

        // Offers 1 to 31 for every month; the entries are the strings "1" to "31", so position 0
        // maps to day 1.
        int max = 31;
        ArrayList<String> keys = new ArrayList<>();
        for (int i = 0; i <= max - 1; i++) {
            int aux = i + 1;
            keys.add(String.valueOf(aux));
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.dialog_list_item, keys);

        // Position 0 is preselected each time the dialog opens, whatever day was picked before.
        builder.setSingleChoiceItems(arrayAdapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedDay = (which + 1);

                // Picks the ordinal suffix case by case: 1, 21 and 31 get "st", 2 and 22 "nd", 3
                // and 23 "rd", and all others, including 11, 12 and 13, fall to "th".
                switch (selectedDay) {
                    case 1:
                    case 21:
                    case 31:
                        textDate.setText("On the " + selectedDay + "st of each month");
                        break;

                    case 2:
                    case 22:
                        textDate.setText("On the " + selectedDay + "nd of each month");
                        break;

                    case 3:
                    case 23:
                        textDate.setText("On the " + selectedDay + "rd of each month");
                        break;

                    default:
                        textDate.setText("On the " + selectedDay + "th of each month");
                        break;
                }

                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void showTimeDialog() {

        TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHourOfDay, int selectedMinuteOfDay) {
                selectedHour = selectedHourOfDay;
                selectedMinute = selectedMinuteOfDay;

                textTime.setText(getString(R.string.text_resource_time, selectedHourOfDay, selectedMinuteOfDay));
            }
        };

        // Opens at 00:00 in 24-hour mode each time; the fields change only when the user confirms
        // a time.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, timePickerListener, 0, 0, true);
        timePickerDialog.show();
    }


    /**
     * Clears every earlier pick and toggles the input rows so only those relevant to the chosen
     * type are visible; the time row is shown for all three known types.
     */
    private void handleSelectedRecurrence(int recurrence) {

        //clear data
        selectedDay = -1;
        selectedHour = -1;
        selectedMinute = -1;

        checkSun.setChecked(false);
        checkMon.setChecked(false);
        checkTue.setChecked(false);
        checkWed.setChecked(false);
        checkThu.setChecked(false);
        checkFri.setChecked(false);
        checkSat.setChecked(false);

        // Restores the placeholder labels so the screen matches the cleared -1 values.
        textDate.setText(R.string.text_date);
        textTime.setText(R.string.text_time);

        switch (recurrence) {

            case 0: ////////////////////////////////////////////// Daily
                layoutTime.setVisibility(View.VISIBLE);

                layoutDate.setVisibility(View.GONE);
                layoutWeekdays.setVisibility(View.GONE);
                break;

            case 1: //////////////////////////////////////////////// Weekly
                layoutTime.setVisibility(View.VISIBLE);
                layoutWeekdays.setVisibility(View.VISIBLE);

                layoutDate.setVisibility(View.GONE);
                break;

            case 2: //////////////////////////////////////////////// Monthly
                layoutTime.setVisibility(View.VISIBLE);
                layoutDate.setVisibility(View.VISIBLE);

                layoutWeekdays.setVisibility(View.GONE);
                break;

            default:
                //nothing
                break;
        }
    }


    /**
     * Returns true only when the fields the given type needs are set: time for Daily, time plus at
     * least one weekday for Weekly, time plus a day for Monthly.
     */
    private boolean validateNotification(int recurrency) {

        switch (recurrency) { //////////////////////////////////////// validation
            case 0: // Daily
                if (selectedHour == -1 || selectedMinute == -1) {
                    return false;
                }
                break;

            case 1: // Weekly
                if (selectedHour == -1 || selectedMinute == -1 || (!checkSun.isChecked() && !checkMon.isChecked() && !checkTue.isChecked() && !checkWed.isChecked() && !checkThu.isChecked() && !checkFri.isChecked() && !checkSat.isChecked())) {
                    return false;
                }
                break;

            case 2: // Monthly
                if (selectedHour == -1 || selectedMinute == -1 || selectedDay == -1) {
                    return false;
                }
                break;

            default:
                // unknown recurrence types are never valid
                return false;
        }
        return true;
    }

    /**
     * Builds the display name and days string for the type, stores the row, schedules its alarm
     * and logs an analytics event; the activity closes only when the insert returns a Uri.
     */
    private void saveNotification(int recurrency) {

        if (recurrency != -1) { //////////////////////////// save

            Properties properties = new Properties();

            // Daily keeps notificationDays empty; only Weekly and Monthly fill it.
            String notificationName = "";
            String notificationDays = "";

            switch (recurrency) { //////////////////////////////////////// creation
                case 0: // Daily
                    properties.put("repeat_type", "Daily");
                    // %02d pads single digits, so hour 9 and minute 5 give "Every day at 09:05".
                    notificationName = "Every day at " + String.format(Locale.getDefault(), "%02d", selectedHour) + ":" + String.format(Locale.getDefault(), "%02d", selectedMinute);
                    break;

                case 1: // Weekly
                    properties.put("repeat_type", "Weekly");
                    String sundays = "Sunday, ";
                    String mondays = "Monday, ";
                    String tuesdays = "Tuesday, ";
                    String wednesdays = "Wednesday, ";
                    String thursdays = "Thursday, ";
                    String fridays = "Friday, ";
                    String saturdays = "Saturday, ";

                    // Days are appended in fixed Sunday-to-Saturday order, each followed by ", ";
                    // validation requires at least one checked box, so the two-character trims
                    // below always have text to cut.
                    StringBuilder builder = new StringBuilder("");

                    if (checkSun.isChecked()) {
                        builder.append(sundays);
                    }
                    if (checkMon.isChecked()) {
                        builder.append(mondays);
                    }
                    if (checkTue.isChecked()) {
                        builder.append(tuesdays);
                    }
                    if (checkWed.isChecked()) {
                        builder.append(wednesdays);
                    }
                    if (checkThu.isChecked()) {
                        builder.append(thursdays);
                    }
                    if (checkFri.isChecked()) {
                        builder.append(fridays);
                    }
                    if (checkSat.isChecked()) {
                        builder.append(saturdays);
                    }
                    String stringWeekDay = builder.toString();
                    notificationName = "Every " + stringWeekDay;
                    // Example: Monday and Wednesday checked give "Monday, Wednesday, ", stored as
                    // "Monday, Wednesday" and named "Every Monday, Wednesday at 09:05".
                    notificationDays = stringWeekDay.substring(0, stringWeekDay.length() - 2);
                    notificationName = notificationName.substring(0, notificationName.length() - 2) + " at " + String.format(Locale.getDefault(), "%02d", selectedHour) + ":" + String.format(Locale.getDefault(), "%02d", selectedMinute);
                    break;

                case 2: // Monthly
                    properties.put("repeat_type", "Monthly");

                    notificationDays = String.valueOf(selectedDay);
                    // Chooses the ordinal from the last digit while excluding the teens: 21 gives
                    // "st", 12 gives "th", 23 gives "rd".
                    String suffix = selectedDay % 10 == 1 && selectedDay != 11 ? "st" : selectedDay % 10 == 2 && selectedDay != 12 ? "nd" : selectedDay % 10 == 3 && selectedDay != 13 ? "rd" : "th";
                    notificationName = "Each month on the " + selectedDay + suffix + " at " + String.format(Locale.getDefault(), "%02d", selectedHour) + ":" + String.format(Locale.getDefault(), "%02d", selectedMinute);
                    break;

                default:
                    //nothing
                    break;
            }

            // Uses today's date with the chosen hour and minute and zero seconds; the same
            // millisecond value is stored in the row and handed to the alarm model.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            calendar.set(Calendar.MINUTE, selectedMinute);
            calendar.set(Calendar.SECOND, 0);

            ContentValues values = new ContentValues();
            values.put(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_NAME, notificationName);
            values.put(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_DAYS, notificationDays);
            values.put(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_TIME, calendar.getTimeInMillis());
            values.put(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_TYPE, recurrency);

            // insert the values
            Uri addedUri = getContentResolver().insert(NotificationContract.NotificationEntry.CONTENT_URI, values);
            if (addedUri != null) {
                // The row id is read from the last path segment of the returned Uri, so a Uri
                // ending in /5 yields 5; that segment must be numeric or parseInt throws.
                int newId = Integer.parseInt(addedUri.getLastPathSegment());

                LoadAlarmsService.launchLoadAlarmsService(this); //refresh the alarm service

                //configure / update the receiver
                NotificationModel notification = new NotificationModel(newId, notificationName, notificationDays, calendar.getTimeInMillis(), recurrency);
                // The model carries the same name, days, time and type that were inserted, keyed
                // by the new row id.
                AlarmReceiver.setReminderAlarm(this, notification);

                properties.put("app_name", getString(R.string.app_name));
                // Both values come from default shared preferences and are null when never stored.
                properties.put("logged_in_email", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.EMAIL, null));
                properties.put("logged_in_domain", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.BASE_URL, null));
                properties.put("date", calendar.getTimeInMillis());
                Analytics.with(this).track(getString(R.string.app_name) + " - New Notification Created", properties);

                Toast.makeText(this, "Notification saved", Toast.LENGTH_SHORT).show();
                finish();
            }

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Not supported yet");
            builder.setPositiveButton("OK", null);
            builder.show();
        }
    }

    /**
     * Schedules a broadcast to AlarmReceiver at today's chosen time, using the id as request code
     * so each row gets its own PendingIntent; FLAG_UPDATE_CURRENT updates an existing one with
     * that code instead of making a second.
     */
    private void saveAlarm(int newID) {

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
        calendar.set(Calendar.MINUTE, selectedMinute);
        calendar.set(Calendar.SECOND, 0);

        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, newID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC_WAKEUP fires on wall-clock time and wakes the device; the repeating call then
            // fires the same PendingIntent once a day from the chosen time.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
        finish();
    }

}
