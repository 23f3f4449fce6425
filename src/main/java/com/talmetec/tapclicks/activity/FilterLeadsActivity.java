/*
 * Keeps the five current choices in fields, shows them through FilterLeadsAdapter, and opens an
 * options dialog for the tapped row. Clients come from a JSON list cached in preferences; they are
 * fetched from the server only when the client row is tapped and none are cached. Apply sends only
 * the client id to filterData, and the EventFilterFinished reply then returns every choice. Both
 * event handlers depend on the registration in onCreate and the unregistration in onDestroy.
 */
package com.talmetec.tapclicks.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.Toast;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.DateUtils;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.adapters.FilterLeadsAdapter;
import com.talmetec.tapclicks.events.EventClientsFinished;
import com.talmetec.tapclicks.events.EventFilterFinished;
import com.talmetec.tapclicks.models.ClientModel;
import com.talmetec.tapclicks.services.Webservices;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

import de.greenrobot.event.EventBus;

/**
 * Lets the user narrow the leads by client, quality, status, type and date range. Opened with the
 * current choice in the EXTRA_* extras and returns the new choice in the same keys; a filter left
 * at "Any" is not returned. The leads request has no client parameter, so Apply saves the client
 * on the server (as FilterActivity does) and returns once the server has answered.
 */
public class FilterLeadsActivity extends AppCompatActivity implements FilterLeadsAdapter.OnFilterClickListener {
    public static final String EXTRA_CLIENT = "FilterLeadsActivity.client";
    public static final String EXTRA_QUALITY = "FilterLeadsActivity.quality";
    public static final String EXTRA_STATUS = "FilterLeadsActivity.status";
    public static final String EXTRA_TYPE = "FilterLeadsActivity.type";
    public static final String EXTRA_DATE = "FilterLeadsActivity.date";

    /**
     * Row indices follow the order of entries_filter_leads and of the values array built in
     * onCreate; the date row, index 4, falls to the default branch of each switch.
     */
    private static final int ROW_CLIENT = 0, ROW_QUALITY = 1, ROW_STATUS = 2, ROW_TYPE = 3;
    private static final String ANY = "Any";
    private static final String[] TYPES = {"call", "form"};
    /**
     * Parallel to dateRanges: the title at index i names the API range at the same index.
     */
    private static final String[] DATE_TITLES = {"Last 30 days", "Yesterday", "This week", "This month", "Last month"};

    private FilterLeadsAdapter mAdapter;
    private ArrayList<ClientModel> mClients = new ArrayList<>();
    private ClientModel selectedClient;
    private String quality, status, type, date;
    private String[] dateRanges;

    /**
     * Arrives after the client row was tapped with no clients. The list is cached for later
     * screens and the dialog reopened, now with options. A failed fetch shows nothing and leaves
     * the list as it was.
     */
    public void onEventMainThread(EventClientsFinished event) {
        if (event.mOk) {
            readClients(event.mData);
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putString(Constants.USER_CLIENTS, event.mData.toString()).apply();
            onOptionClick(ROW_CLIENT);
        }
    }

    public void onEventMainThread(EventFilterFinished event) {
        // On failure the screen stays open with the choices kept, so Apply can be tried again.
        if (!event.mOk) {
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        // Choices left at Any are null and are left out, so the caller reads a missing key as no
        // filter.
        if (selectedClient != null)
            intent.putExtra(EXTRA_CLIENT, selectedClient);
        if (quality != null)
            intent.putExtra(EXTRA_QUALITY, quality);
        if (status != null)
            intent.putExtra(EXTRA_STATUS, status);
        if (type != null)
            intent.putExtra(EXTRA_TYPE, type);
        if (date != null)
            intent.putExtra(EXTRA_DATE, date);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_leads);
        EventBus.getDefault().register(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Built once per screen. date is matched against these strings, so a range passed in that
        // matches none is shown as itself by dateTitle.
        dateRanges = new String[]{DateUtils.getLast30DaysForAPI(), DateUtils.getDailyDateForAPI(),
                DateUtils.getWeeklyDateForAPI(), DateUtils.getMonthlyDateForAPI(), DateUtils.getPastMonthDateForAPI()};
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing extras leave the fields null, which the rows show as Any.
            selectedClient = extras.getParcelable(EXTRA_CLIENT);
            quality = extras.getString(EXTRA_QUALITY);
            status = extras.getString(EXTRA_STATUS);
            type = extras.getString(EXTRA_TYPE);
            date = extras.getString(EXTRA_DATE);
        }
        try {
            // Falls back to an empty list when nothing is cached. Unparsable text leaves mClients
            // empty, so a tap on the client row fetches from the server.
            readClients(new JSONArray(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.USER_CLIENTS, "[]")));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The values must be in row order; the adapter gets the client's name and the date's title
        // rather than the stored values, and Apply is enabled from the start.
        mAdapter = new FilterLeadsAdapter(getResources().getStringArray(R.array.entries_filter_leads),
                new String[]{selectedClient == null ? null : selectedClient.getName(), quality, status, type, dateTitle()},
                true, this);
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(mAdapter);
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

    /**
     * Shows the choices of a row, "Any" first; the client list is fetched the first time.
     */
    @Override
    public void onOptionClick(final int position) {
        Resources r = getResources();
        final String[] options;
        switch (position) {
            case ROW_CLIENT:
                // Nothing is shown yet; the EventClientsFinished handler calls back here once the
                // list arrives.
                if (mClients.isEmpty()) {
                    Webservices.getClients(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.TOKEN, ""));
                    return;
                }
                options = new String[mClients.size()];
                for (int i = 0; i < options.length; i++) {
                    options[i] = mClients.get(i).getName();
                }
                break;
            case ROW_QUALITY:
                options = r.getStringArray(R.array.edit_leads_quality);
                break;
            case ROW_STATUS:
                options = r.getStringArray(R.array.edit_leads_status);
                break;
            case ROW_TYPE:
                options = TYPES;
                break;
            default:
                options = DATE_TITLES;
                break;
        }
        // Any is put first, so dialog position 0 means no filter and position n means
        // options[n-1].
        String[] items = new String[options.length + 1];
        items[0] = ANY;
        System.arraycopy(options, 0, items, 1, options.length);
        new AlertDialog.Builder(this, R.style.AppTheme_Alert)
                .setTitle(r.getStringArray(R.array.entries_filter_leads)[position])
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, tapping the second quality option gives which 2, index 1
                        // and options[1]; tapping Any gives index -1 and null.
                        setChoice(position, which - 1, which == 0 ? null : options[which - 1]);
                    }
                })
                .show();
    }

    @Override
    public void onApplyFilter() {
        // Only the client id is sent, as "" for Any; quality, status, type and date go back only
        // through the result Intent.
        Webservices.filterData(this, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(Constants.TOKEN, ""),
                selectedClient == null ? "" : String.valueOf(selectedClient.getId()), "", "");
    }

    /**
     * The title of the picked date range, or the range itself when it is none of the listed ones.
     */
    private String dateTitle() {
        // For example, the string from getWeeklyDateForAPI sits at index 2 and shows "This week";
        // a date that matches none comes back as it is.
        int index = Arrays.asList(dateRanges).indexOf(date);
        return index < 0 ? date : DATE_TITLES[index];
    }

    /**
     * index is the picked option, -1 for "Any".
     */
    private void setChoice(int position, int index, String shown) {
        switch (position) {
            case ROW_CLIENT:
                // index counts into mClients in the same order the options were built from, so it
                // names the tapped client.
                selectedClient = index < 0 ? null : mClients.get(index);
                break;
            case ROW_QUALITY:
                quality = shown;
                break;
            case ROW_STATUS:
                status = shown;
                break;
            case ROW_TYPE:
                type = shown;
                break;
            default:
                // Stores the API range, not the title; the adapter still gets the title through
                // shown.
                date = index < 0 ? null : dateRanges[index];
                break;
        }
        mAdapter.setSelection(position, shown);
    }

    private void readClients(JSONArray clients) {
        // Replaces rather than appends; a bad entry stops the loop and keeps the clients read
        // before it.
        mClients.clear();
        try {
            for (int i = 0; i < clients.length(); i++) {
                JSONObject client = clients.getJSONObject(i);
                mClients.add(new ClientModel(client.getInt("key"), client.getString("value")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
