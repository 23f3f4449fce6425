/*
 * Lets the user change a lead's quality and status and saves the change to the server. onCreate
 * reads the LeadData from EXTRA_LEAD and fills a FilterLeadsAdapter with the two option labels and
 * the lead's current values. Tapping a row opens a single-choice dialog, and the pick is kept in
 * newQuality or newStatus and shown in the adapter. Applying writes the picks into the lead's
 * server_feed JSON, shows a progress dialog and calls editLeadsService. The EventEditLeadFinished
 * reply on the EventBus then either closes the screen with the updated lead as the result or shows
 * an error.
 */
package com.talmetec.tapclicks.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MenuItem;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.adapters.FilterLeadsAdapter;
import com.talmetec.tapclicks.custom_views.VerticalSpaceItemDecoration;
import com.talmetec.tapclicks.events.EventEditLeadFinished;
import com.talmetec.tapclicks.models.LeadData;
import com.talmetec.tapclicks.services.Webservices;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class EditLeadStatusActivity extends AppCompatActivity implements
        FilterLeadsAdapter.OnFilterClickListener {
    public static final String EXTRA_LEAD = "EditLeadStatusActivity.lead";

    private LeadData mData;
    private ProgressDialog dialog;
    private FilterLeadsAdapter mAdapter;

    /**
     * Null until the user picks a value; a null field is neither written to the feed nor copied
     * onto the lead.
     */
    private String newQuality, newStatus;

    /**
     * Reply to editLeadsService: on success the picked values go onto the lead, which is returned
     * in EXTRA_LEAD.
     */
    public void onEventMainThread(EventEditLeadFinished event) {
        // The bus delivers each EventEditLeadFinished to every registered subscriber, so replies
        // whose mActivity is not an EditLeadStatusActivity are ignored here.
        if (!(event.mActivity instanceof EditLeadStatusActivity)) {
            return;
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        if (event.mOk) {
            if (newQuality != null) {
                mData.quality = newQuality;
            }
            if (newStatus != null) {
                mData.status = newStatus;
            }
            // The caller receives the lead, now holding the new quality and status, under the same
            // EXTRA_LEAD key used to pass it in.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_LEAD, mData));
            finish();
        } else {
            new AlertDialog.Builder(this).setTitle("There's a problem").setMessage("We couldn't complete this task. Please try again later").setPositiveButton("OK", null).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_leads);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey(EXTRA_LEAD)) {
                mData = extras.getParcelable(EXTRA_LEAD);
            }
        }

        // Without a lead there is nothing to edit; finishing here happens before the bus
        // registration and the dialog setup below.
        if (mData == null) {
            finish();
            return;
        }

        EventBus.getDefault().register(this);

        dialog = new ProgressDialog(this);
        dialog.setMessage("Saving data");
        dialog.setCancelable(false);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView mRecycler = (RecyclerView) findViewById(R.id.recyclerView);

        Resources resources = getResources();
        // The second array gives each row's current value in row order, quality first and then
        // status, which matches the positions used by setSelection.
        mAdapter = new FilterLeadsAdapter(
                resources.getStringArray(R.array.entries_edit_leads),
                new String[]{mData.quality, mData.status},
                false,
                this
        );

        // Converts 1 dp and 16 dp to pixels for the screen density; at density 2.0, for example,
        // they become 2 px and 32 px.
        int dividerHeightPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, resources.getDisplayMetrics());

        int paddingSidesPixels = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, resources.getDisplayMetrics());

        mRecycler.setLayoutManager(new LinearLayoutManager(this));
        mRecycler.addItemDecoration(new VerticalSpaceItemDecoration(
                this, dividerHeightPixels, paddingSidesPixels, 0));
        mRecycler.setAdapter(mAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionClick(final int position) {
        // Row 1 offers status values, and every other row, including row 0, offers quality values.
        final String[] items = getResources().getStringArray(R.array.entries_edit_leads);
        final AlertDialog.Builder builder = new AlertDialog.Builder(EditLeadStatusActivity.this, R.style.AppTheme_Alert);
        builder.setTitle(items[position]);
        String[] subItems;
        Resources resources = getResources();

        switch (position) {
            case 1:
                subItems = resources.getStringArray(R.array.edit_leads_status);
                break;
            default:
                subItems = resources.getStringArray(R.array.edit_leads_quality);
                break;
        }

        // -1 leaves no item checked; a tap stores the pick through setSelection and closes the
        // dialog at once.
        builder.setSingleChoiceItems(subItems, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setSelection(position, which);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onApplyFilter() {
        try {
            // Starts from the lead's existing feed, so fields that were not picked are sent
            // unchanged. A feed that is not valid JSON throws before the dialog is shown, so
            // nothing is sent.
            JSONObject mFeed = new JSONObject(mData.server_feed);

            if (newQuality != null) {
                mFeed.put("quality", newQuality);
            }

            if (newStatus != null) {
                mFeed.put("status", newStatus);
            }

            dialog.show();

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String authToken = prefs.getString(Constants.TOKEN, "");

            // mData.server_feed is updated before the server has answered.
            mData.server_feed = mFeed.toString();

            Webservices.editLeadsService(this, authToken, mData.id, mFeed.toString(), this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the dialog index back into that row's string array; for example, pos 1 with i 2 picks
     * the third edit_leads_status entry. Positions other than 0 and 1 pass the literal "null" to
     * the adapter and change neither field.
     */
    private void setSelection(int pos, int i) {
        Resources resources = getResources();
        String temp = "null";
        switch (pos) {
            case 0: // Quality
                temp = resources.getStringArray(R.array.edit_leads_quality)[i];
                newQuality = temp;
                break;
            case 1: // Status
                temp = resources.getStringArray(R.array.edit_leads_status)[i];
                newStatus = temp;
                break;
        }

        mAdapter.setSelection(pos, temp);
    }
}
