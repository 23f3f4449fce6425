/*
 * Shows one tile's time series for an OverviewData passed in the intent, with a spinner that picks
 * a monthly, weekly or daily date range. Each spinner choice calls Webservices.getTile. Replies
 * arrive on the EventBus as EventTileFinished or EventOverviewDetailFinished, and their JSON rows
 * become parallel date and value lists stored on mData. The first reply creates the
 * DetailOverviewAdapter and later replies only rebind its item 0. The activity registers on the
 * bus in onCreate and unregisters in onDestroy, so replies reach it only between those calls.
 */
package com.talmetec.tapclicks.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.DateUtils;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.adapters.DetailOverviewAdapter;
import com.talmetec.tapclicks.events.EventOverviewDetailFinished;
import com.talmetec.tapclicks.events.EventTileFinished;
import com.talmetec.tapclicks.models.OverviewData;
import com.talmetec.tapclicks.models.TileData;
import com.talmetec.tapclicks.services.Webservices;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailOverviewActivity extends AppCompatActivity implements
        DetailOverviewAdapter.OnOverviewClickListener {
    /**
     * Both extras keys are required together; see the check in onCreate.
     */
    public static final String EXTRA_DATA = "DetailOverviewActivity.data";
    public static final String EXTRA_TILE = "DetailOverviewActivity.tile";

    private OverviewData mData;
    private RecyclerView recyclerView;
    private DetailOverviewAdapter mAdapter;
    private String dateRange, timeGrouping;
    /**
     * Index into mData.tile_data; a value of -1 is replaced by 0 before any request is made.
     */
    private int tileSelected;

    /**
     * Builds the series from the field of the first tile, not the one at tileSelected, while the
     * adapter is still created with tileSelected; a failed reply leaves mData and the adapter
     * untouched.
     */
    public void onEventMainThread(EventOverviewDetailFinished event) {
        if (event.mOk) {

            try {
                ArrayList<Double> values = new ArrayList<>();
                ArrayList<String> dates = new ArrayList<>();

                for (int k = 0; k < event.mData.length(); k++) {
                    JSONObject data = event.mData.getJSONObject(k);
                    double value = 0;

                    // Rows without the tile field are dropped entirely, so dates and values keep
                    // the same length and stay aligned index by index.
                    if (data.has(mData.tile_data.get(0).tile_field)) {
                        String valueStr = data.getString(mData.tile_data.get(0).tile_field);

                        // A value containing ":", or a JSON null read as the text "null", is not
                        // parsed; its row is still kept, with 0 as the value.
                        if (valueStr.contains(":") || valueStr.equals("null")) {
                            showMaintenanceAlert();
                        } else {
                            value = Double.parseDouble(valueStr);
                        }

                        // A row that has the field but no log_date throws here; the catch then
                        // skips the two assignments below, so mData keeps its previous series for
                        // the whole reply.
                        String date = data.getString("log_date");

                        values.add(value);
                        dates.add(date);
                    }
                }

                // Assigned only after every row is read, so a partly parsed reply never replaces
                // the series.
                mData.horizontal_value = dates;
                mData.vertical_value = values;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The adapter is built lazily on the first reply; afterwards only item 0 is rebound
            // with the updated mData.
            if (mAdapter == null) {
                mAdapter = new DetailOverviewAdapter(mData, tileSelected, this);
                recyclerView.setAdapter(mAdapter);
            } else {
                mAdapter.notifyItemChanged(0);
            }
        }
    }

    /**
     * Handles the reply for the tile at tileSelected, using the same row rules as the overview
     * reply. Unlike that handler, a failed request sets both series to null and still refreshes
     * the adapter, so the adapter then receives null lists.
     */
    public void onEventMainThread(EventTileFinished event) {
        TileData tileData = mData.tile_data.get(tileSelected);

        if (event.mOk) {

            try {
                ArrayList<Double> values = new ArrayList<>();
                ArrayList<String> dates = new ArrayList<>();

                for (int k = 0; k < event.mData.length(); k++) {
                    JSONObject data = event.mData.getJSONObject(k);
                    double value = 0;

                    if (data.has(tileData.tile_field)) {
                        String valueStr = data.getString(tileData.tile_field);

                        if (valueStr.contains(":") || valueStr.equals("null")) {
                            showMaintenanceAlert();
                        } else {
                            value = Double.parseDouble(valueStr);
                        }

                        String date = data.getString("log_date");

                        values.add(value);
                        dates.add(date);
                    }
                }

                mData.horizontal_value = dates;
                mData.vertical_value = values;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mData.horizontal_value = null;
            mData.vertical_value = null;
        }

        if (mAdapter == null) {
            mAdapter = new DetailOverviewAdapter(mData, tileSelected, this);
            recyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyItemChanged(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_services);

        EventBus.getDefault().register(this);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // If either extra is missing, mData stays null and the activity closes just below.
            if (extras.containsKey(EXTRA_DATA) && extras.containsKey(EXTRA_TILE)) {
                mData = extras.getParcelable(EXTRA_DATA);
                tileSelected = extras.getInt(EXTRA_TILE);
            }
        }

        // Returning right after finish() keeps the rest of onCreate from dereferencing a null
        // mData.
        if (mData == null) {
            finish();
            return;
        }

        getSupportActionBar().setTitle(mData.chart_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.item_spinner,
                getResources().getStringArray(R.array.entries_details));
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        Spinner spinner = (Spinner) findViewById(R.id.services_spinner);
        recyclerView = (RecyclerView) findViewById(R.id.services_recycler);

        spinner.setAdapter(adapter);
        // Weekly (position 1) is the initial choice. onCreate makes no request itself; data is
        // fetched only from the listener below, starting with whatever selection the spinner
        // reports.
        spinner.setSelection(1);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       final int position, long id) {

                // The positions follow the order of entries_details; any other position leaves
                // dateRange and timeGrouping as they were, which is null before the first
                // selection.
                switch (position) {
                    case 0: // Monthly
                        dateRange = DateUtils.getMonthlyDateForAPI();
                        timeGrouping = "monthly";
                        break;
                    case 1: // Weekly
                        dateRange = DateUtils.getWeeklyDateForAPI();
                        timeGrouping = "weekly";
                        break;
                    case 2: // Daily
                        dateRange = DateUtils.getDailyDateForAPI();
                        timeGrouping = "daily";
                        break;
                }

                // Falls back to an empty token when none is stored.
                String authToken = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.TOKEN, "");
                // get(-1) would be out of bounds for tile_data, so -1 is mapped to the first tile.
                if (tileSelected == -1) {
                    tileSelected = 0;
                }
                TileData tileData = mData.tile_data.get(tileSelected);

                Webservices.getTile(DetailOverviewActivity.this, authToken, mData, tileData, dateRange);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Every menu item, not only home, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adapter callback: shows three sources in a single-choice dialog with the first one checked,
     * and choosing any of them only closes the dialog.
     */
    @Override
    public void onOptionsSelected() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select a source");
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("Stats");
        arrayList.add("Web");
        arrayList.add("Mobile");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                getApplicationContext(), android.R.layout.simple_list_item_1, arrayList);

        builder.setSingleChoiceItems(arrayAdapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    private void showMaintenanceAlert() {
    }
}
