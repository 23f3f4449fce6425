/*
 * Lists stored notifications from the content provider and lets the user delete one or open the
 * creation screen. The adapter is created once over a cursor of all rows and later gets fresh
 * cursors through swapCursor. That happens on every resume, so rows added by
 * NewNotificationActivity appear, and after a delete that removed a row. Each refresh also shows
 * or hides the empty-state label by the row count. Deleting goes through a confirmation dialog,
 * logs an analytics event, removes the row by id and cancels its scheduled alarm.
 */
package com.talmetec.tapclicks.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.TapClicksApp;
import com.talmetec.tapclicks.Utils;
import com.talmetec.tapclicks.adapters.NotificationAdapter;
import com.talmetec.tapclicks.custom_views.VerticalSpaceItemDecoration;
import com.talmetec.tapclicks.database.NotificationContract;
import com.talmetec.tapclicks.services.AlarmReceiver;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

public class NotificationListActivity extends AppCompatActivity implements NotificationAdapter.OnNotificationClickListener {

    /**
     * Kept as a field so onResume and deleteAlarm can hand it new cursors.
     */
    private NotificationAdapter mAdapter;
    private TextView mEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Utils.getSpannableFont(getTitle().toString(), 1));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView mRecyclerView = findViewById(R.id.recyclerView);
        mEmpty = findViewById(R.id.textEmpty);

        // A null projection, selection and sort order ask for all columns of all rows in the
        // provider's default order.
        Cursor cursor = getContentResolver().query(NotificationContract.NotificationEntry.CONTENT_URI, null, null, null, null);

        // The list is made even when empty, so a reminder added later shows on return.
        if (cursor == null || cursor.getCount() == 0) {
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            mEmpty.setVisibility(View.GONE);
        }

        mAdapter = new NotificationAdapter(this, cursor, this);

        Resources resources = getResources();
        // Converts 2dp spacing and 16dp side padding to pixels; on a screen with density 2.0 these
        // give 4 and 32.
        int spaceHeightPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
        int paddingSidesPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, resources.getDisplayMetrics());

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(this, spaceHeightPixels, paddingSidesPixels, 0));

        mRecyclerView.setAdapter(mAdapter);

        findViewById(R.id.fabCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(NotificationListActivity.this, NewNotificationActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate as well as after returning from the creation screen, querying again
        // so newly saved rows appear; the null check covers a resume before the adapter exists.
        if (mAdapter != null) {
            Cursor cursor = getContentResolver().query(NotificationContract.NotificationEntry.CONTENT_URI, null, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                mEmpty.setVisibility(View.VISIBLE);
            } else {
                mEmpty.setVisibility(View.GONE);
            }
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNotificationClick(final int alarmId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Delete this notification?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteAlarm(alarmId);
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void deleteAlarm(int alarmId) {

        // The event is tracked before the delete runs, so it is logged even when no row matches
        // the id.
        Properties properties = new Properties();
        properties.put("app_name", getString(R.string.app_name));
        properties.put("logged_in_email", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.EMAIL, null));
        properties.put("logged_in_domain", PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.BASE_URL, null));
        properties.put("notification_id", alarmId);
        Analytics.with(TapClicksApp.getInstance()).track(getString(R.string.app_name) + " - Deleted Notification", properties);

        // Targets a single row as CONTENT_URI followed by the id, so id 7 appends the segment "7".
        Uri uriToDelete = NotificationContract.NotificationEntry.CONTENT_URI.buildUpon().appendPath(String.valueOf(alarmId)).build();
        int rowsDeleted = getContentResolver().delete(uriToDelete, null, null);

        // The alarm is cancelled whether or not a row was deleted, passing the same id the row was
        // stored under.
        AlarmReceiver.cancelReminderAlarm(this, alarmId);

        // The list and empty label are refreshed only when the provider reports at least one
        // removed row.
        if (rowsDeleted > 0 && mAdapter != null) {
            Cursor cursor = getContentResolver().query(NotificationContract.NotificationEntry.CONTENT_URI, null, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                mEmpty.setVisibility(View.VISIBLE);
            } else {
                mEmpty.setVisibility(View.GONE);
            }
            mAdapter.swapCursor(cursor);
        }
    }
}
