/*
 * Shows a scrolling list of dashboard widgets for a chosen date range, with a range spinner, a
 * custom-range dialog, pull-to-refresh and a filter screen. Each trigger clears servicesArray,
 * colorArray and overviewResults, puts the adapter into its loading state, sets isLoading and asks
 * Webservices for the overview of dateRange. Replies come back as EventBus events on the main
 * thread. The overview event gives each widget a palette color, sorts the widgets by display_order
 * and hands them to setUpTemplate, which builds one OverviewData with its TileData entries per
 * widget. Later tile and chart events fill values or chart series for the row at a given position,
 * and each ends by asking the adapter to redraw that row.
 */
package com.talmetec.tapclicks.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.DateUtils;
import com.talmetec.tapclicks.GraphIcons;
import com.talmetec.tapclicks.NumberUtils;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.activity.FilterActivity;
import com.talmetec.tapclicks.activity.MainActivity;
import com.talmetec.tapclicks.adapters.OverviewAdapter;
import com.talmetec.tapclicks.custom_views.VerticalSpaceItemDecoration;
import com.talmetec.tapclicks.dialogs.CustomDateRangeDialog;
import com.talmetec.tapclicks.events.EventOverviewFinished;
import com.talmetec.tapclicks.events.EventOverviewTilesFinished;
import com.talmetec.tapclicks.events.EventServicesFinished;
import com.talmetec.tapclicks.events.EventTileFinished;
import com.talmetec.tapclicks.models.ClientModel;
import com.talmetec.tapclicks.models.OverviewData;
import com.talmetec.tapclicks.models.TileData;
import com.talmetec.tapclicks.services.Webservices;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the refresh, tile-click and custom-date listener for its own views, and receives network
 * replies through the onEventMainThread methods once registered with EventBus in onCreate.
 */
public class ServicesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, OverviewAdapter.OnOverviewClickListener, CustomDateRangeDialog.OnDateSelectedListener {
    public static final String TAG = "ServicesFragment";
    /**
     * Request code passed to startActivityForResult for FilterActivity; onActivityResult only
     * reacts to results carrying this code.
     */
    public static final int ACTIVITY_FILTER = 120;
    /**
     * Raw widget objects from the overview reply, sorted by display_order before setUpTemplate
     * reads them by index.
     */
    private ArrayList<JSONObject> servicesArray;
    /**
     * The list handed to the adapter in onCreateView. Positions carried by the tile and chart
     * events index into it, and it only ever gains entries with at least one tile.
     */
    private ArrayList<OverviewData> overviewResults;
    /**
     * Parsed palette colors, one per widget in the order the reply's widget keys were iterated.
     * setUpTemplate uses the entry at the same index when a widget has no color of its own.
     */
    private ArrayList<Integer> colorArray;
    private OverviewAdapter mAdapter;
    private String dateRange;
    private Spinner spinDate;
    /**
     * Spinner index of the active range, with -1 meaning none yet. Cases 0 to 3 of the listener
     * compare against it so that a repeated report of the same range does not reload.
     */
    private int spinnerSelection = -1;
    /**
     * This flag and the next each absorb one report of the custom-range position (4) after the
     * view is rebuilt, so the date dialog does not pop up again by itself.
     */
    private boolean isBeginning = false;
    private boolean anotherBeginning = false;
    /**
     * Set when a load ends without building any rows. It is carried across view recreation while
     * the custom range is active.
     */
    private boolean noData = false;
    /**
     * Bundle kept in a field between onDestroyView and the next onCreateView. It is not the
     * system's saved instance state, so it only survives while this fragment instance does.
     */
    private Bundle savedState = null;
    private TextView textViewRange;
    /**
     * Display text of the active range, kept so a rebuilt view can show it again.
     */
    private String textRange;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Filter chosen in FilterActivity, or null when none. It is sent back to FilterActivity
     * together with type when the filter screen is opened again.
     */
    private ClientModel selectedModel;
    private int type;
    /**
     * True from the moment a request is sent until setUpTemplate finishes or the overview event
     * ends the load. While it is set, pull-to-refresh does nothing.
     */
    private boolean isLoading = false;

    /**
     * Sets up the shared lists and a default past-month range before any view exists, because
     * onCreateView passes dateRange to the adapter's constructor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        servicesArray = new ArrayList<>();
        overviewResults = new ArrayList<>();
        colorArray = new ArrayList<>();
        dateRange = DateUtils.getPastMonthDateForAPI();
        // Registration lasts until onDestroy, so network replies can arrive for as long as the
        // fragment exists.
        EventBus.getDefault().register(this);
    }

    /**
     * Builds the views and wires the range spinner. Each spinner choice resets the lists and
     * starts a new overview request, except position 4, which opens the custom-range dialog
     * instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_services, container, false);

        textViewRange = (TextView) rootView.findViewById(R.id.textViewRange);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        swipeLayout.setOnRefreshListener(this);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                getActivity(), R.layout.item_spinner, getActivity().getResources().getStringArray(R.array.entries_filters));
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        // Converts 16 dp to pixels for the gap between rows; for example, at a display density of
        // 2.0 this gives 32 px.
        int verticalSpaceHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());

        RecyclerView servicesRecycler = (RecyclerView) rootView.findViewById(R.id.services_recycler);
        spinDate = (Spinner) rootView.findViewById(R.id.services_spinner);

        servicesRecycler.setHasFixedSize(true);
        servicesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        servicesRecycler.addItemDecoration(new VerticalSpaceItemDecoration(getActivity(), verticalSpaceHeight, 0));
        // The adapter receives the same overviewResults and the current dateRange. Later range
        // changes reach it through changeDateRange.
        mAdapter = new OverviewAdapter(getActivity(), overviewResults, this, dateRange);
        servicesRecycler.setAdapter(mAdapter);
        spinDate.setAdapter(adapter);

        // Only on the first build is the weekly entry (position 2) preselected. When the spinner
        // reports it to the listener below, it differs from -1, so the weekly range is loaded.
        if (spinnerSelection == -1) {
            spinDate.setSelection(2);
        }
        // Present only when the view was torn down with the custom range active. Both absorb flags
        // are then set, so the next two reports of position 4 clear them instead of opening the
        // dialog.
        if (savedState != null) {
            isBeginning = savedState.getBoolean("started");
            noData = savedState.getBoolean("noData");
            anotherBeginning = true;
        }

        spinDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The session token comes from default shared preferences and falls back to an
                // empty string when none is stored.
                String userToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.TOKEN, "");

                // Positions 0 to 3 each pick a fixed range from DateUtils, for the API and for the
                // label, and differ only in which pair of helpers they use. The order of entries
                // in R.array.entries_filters must match these cases.
                switch (position) {
                    case 0:
                        // Clearing the three lists before the request keeps old rows and colors
                        // out of the reply's results, since the reply handlers append to these
                        // lists.
                        if (spinnerSelection != 0) {
                            servicesArray.clear();
                            colorArray.clear();
                            overviewResults.clear();
                            mAdapter.setLoading();
                            isLoading = true;
                            spinnerSelection = 0;
                            dateRange = DateUtils.getPastMonthDateForAPI();
                            textRange = DateUtils.getPastMonthDateForTextView();
                            textViewRange.setText(textRange);

                            // The adapter is told the new range before the request goes out, so
                            // rows built from the reply use the same range that was requested.
                            mAdapter.changeDateRange(dateRange);
                            Webservices.getOverview(getActivity(), userToken, dateRange);
                        }
                        break;

                    case 1:
                        if (spinnerSelection != 1) {
                            servicesArray.clear();
                            colorArray.clear();
                            overviewResults.clear();
                            mAdapter.setLoading();
                            isLoading = true;
                            spinnerSelection = 1;
                            dateRange = DateUtils.getMonthlyDateForAPI();
                            textRange = DateUtils.getMonthlyDateForTextView();
                            textViewRange.setText(textRange);

                            mAdapter.changeDateRange(dateRange);
                            Webservices.getOverview(getActivity(), userToken, dateRange);
                        }
                        break;

                    case 2:
                        if (spinnerSelection != 2) {
                            servicesArray.clear();
                            colorArray.clear();
                            overviewResults.clear();
                            mAdapter.setLoading();
                            isLoading = true;
                            spinnerSelection = 2;
                            dateRange = DateUtils.getWeeklyDateForAPI();
                            textRange = DateUtils.getWeeklyDateForTextView();
                            textViewRange.setText(textRange);

                            mAdapter.changeDateRange(dateRange);
                            Webservices.getOverview(getActivity(), userToken, dateRange);
                        }
                        break;

                    case 3:
                        if (spinnerSelection != 3) {
                            servicesArray.clear();
                            colorArray.clear();
                            overviewResults.clear();
                            mAdapter.setLoading();
                            isLoading = true;
                            spinnerSelection = 3;
                            dateRange = DateUtils.getDailyDateForAPI();
                            textRange = DateUtils.getDailyDateForTextView();
                            textViewRange.setText(textRange);

                            mAdapter.changeDateRange(dateRange);
                            Webservices.getOverview(getActivity(), userToken, dateRange);
                        }
                        break;

                    // Custom range: no request is sent here. The dialog's onDateSelected callback
                    // loads the data, and spinnerSelection is set to 4 regardless of its earlier
                    // value.
                    case 4:
                        spinnerSelection = 4;
                        // The dialog opens only when neither absorb flag is set. Otherwise one
                        // flag is cleared per report: isBeginning first, then anotherBeginning, so
                        // two reports are swallowed after a rebuild.
                        if (!isBeginning && !anotherBeginning) {
                            CustomDateRangeDialog customDateRangeDialog = new CustomDateRangeDialog();
                            customDateRangeDialog.show(getChildFragmentManager(), "CustomDate");
                        } else {
                            if (isBeginning) {
                                isBeginning = false;
                            } else {
                                anotherBeginning = false;
                            }
                        }
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // A rebuilt view shows the range label it had before instead of its layout default.
        if (textRange != null) {
            textViewRange.setText(textRange);
        }
        // After a load that produced no rows, the adapter is told to redraw so the rebuilt list
        // shows that state again.
        if (noData){
            mAdapter.notifyDataSetChanged();
        }

        return rootView;
    }

    /**
     * Unregisters from EventBus, matching the registration in onCreate, so no more replies are
     * delivered to this instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Records the custom-range flags only when position 4 is active. For any other range
     * savedState is dropped, so the next build starts without absorb flags.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(spinnerSelection == 4){
            savedState = saveState();
        } else {
            savedState = null;
        }
    }

    /**
     * The "started" entry is always true, so restoring it in onCreateView always sets isBeginning.
     * "noData" copies the current flag.
     */
    private Bundle saveState() {
        Bundle state = new Bundle();
        state.putBoolean("started", true);
        state.putBoolean("noData", noData);
        return state;
    }

    /**
     * Handles the result of FilterActivity: stores the chosen filter, shows or hides its banner in
     * the host, then reloads the current range.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled filter screen or a different request code leaves everything as it was.
        if (requestCode == ACTIVITY_FILTER && resultCode == Activity.RESULT_OK) {
            // The previous filter is dropped first. A result lacking either extra therefore clears
            // the filter and hides the banner.
            selectedModel = null;

            Bundle extras = data.getExtras();

            if (extras != null && extras.containsKey(FilterActivity.EXTRA_MODEL) && extras.containsKey(FilterActivity.EXTRA_TYPE)) {
                type = extras.getInt(FilterActivity.EXTRA_TYPE);
                selectedModel = extras.getParcelable(FilterActivity.EXTRA_MODEL);
            }
            // The host is cast to MainActivity here, so this fragment has to be shown inside that
            // activity for a filter result to be handled.
            if (selectedModel != null) {
                ((MainActivity) getActivity()).setFilter(getString(R.string.text_viewing_filter, selectedModel.getName()));
            } else {
                ((MainActivity) getActivity()).hideFilter();
            }

            String userToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.TOKEN, "");

            servicesArray.clear();
            colorArray.clear();
            overviewResults.clear();
            mAdapter.setLoading();
            isLoading = true;

            // Reloads with the unchanged dateRange; only the lists and the adapter state are
            // reset.
            Webservices.getOverview(getActivity(), userToken, dateRange);
        }
    }

    /**
     * Inflates the service menu and hides the filter action for client users.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.service_menu, menu);

        // When impersonating, the impersonated user's type is used and lowercased. Otherwise the
        // stored USER_TYPE is compared as is, so "client" must match exactly. A missing value
        // counts as "client" either way and hides the filter.
        String userType = "client";
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(Constants.IS_IMPERSONATING, false)) {
            userType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(Constants.IMPERSONATING_USER_TYPE, "client").toLowerCase();
        } else {
            userType = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(Constants.USER_TYPE, "client");
        }

        if (userType.equals("client")) {
            menu.findItem(R.id.action_filter).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Opens FilterActivity for a result under ACTIVITY_FILTER. The current filter is passed in the
     * same two extras that onActivityResult reads back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            Intent intent = new Intent(getActivity(), FilterActivity.class);

            if (selectedModel != null) {
                intent.putExtra(FilterActivity.EXTRA_TYPE, type);
                intent.putExtra(FilterActivity.EXTRA_MODEL, selectedModel);
            }

            startActivityForResult(intent, ACTIVITY_FILTER);
        }

        // Every item, including the filter action, still goes on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pull-to-refresh handler. A refresh during a load is rejected and its spinner stopped at
     * once. An accepted refresh leaves the spinner running until the overview event stops it.
     */
    public void onRefresh() {
        if(!isLoading) {
            isLoading = true;
            String userToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.TOKEN, "");

            servicesArray.clear();
            colorArray.clear();
            overviewResults.clear();
            mAdapter.setLoading();

            Webservices.getOverview(getActivity(), userToken, dateRange);
        }else{
            // Without this the refresh indicator would keep spinning, because no new request, and
            // so no reply, follows.
            swipeLayout.setRefreshing(false);
        }
    }

    /**
     * Looks up the tapped tile. If it has no chart series yet, it requests them with both
     * positions so EventTileFinished can find the tile again; otherwise it only redraws the row
     * from data already stored.
     */
    @Override
    public void onTileClick(int overviewPosition, int tilePosition) {
        OverviewData overviewData = overviewResults.get(overviewPosition);
        TileData tileData = overviewData.tile_data.get(tilePosition);

        // Tiles showing "Not available" react to no taps at all.
        if (!tileData.tile_value.equals("Not available")) {
            // The axis lists are filled by EventTileFinished, so after the first successful load
            // of a tile, later taps skip the network.
            if (tileData.tile_xaxis_value == null && tileData.tile_yaxis_value == null) {
                String userToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.TOKEN, "");
                Webservices.getTile(getActivity(), userToken, overviewData, tileData, dateRange, overviewPosition, tilePosition);
            } else {
                mAdapter.notifyItemChanged(overviewPosition);
            }
        }
    }

    @Override
    public void onOverviewClick(int overviewPosition, int tilePosition) {

    }

    /**
     * In debug mode only, opens an email app with the tile's request details filled into the
     * message text.
     */
    @Override
    public void onDebugClick(int overviewPosition, int tilePosition) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        boolean isDebug = mSharedPreferences.getBoolean(Constants.IS_DEBUG, false);

        if (isDebug) {
            // A tilePosition of -1 is treated as the first tile of the row.
            if (tilePosition == -1) {
                tilePosition = 0;
            }
            OverviewData overviewData = overviewResults.get(overviewPosition);
            TileData tileData = overviewData.tile_data.get(tilePosition);

            // All three server fields must be present. They are filled from the reply feed by the
            // chart and tile events.
            if (tileData.server_api != null && tileData.server_feed != null && tileData.server_parameters != null) {
                String body = getString(R.string.text_debug_email, tileData.server_api, tileData.server_parameters, tileData.server_feed);
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_TEXT, body);

                // The email app is started only when some app handles ACTION_SENDTO, since
                // startActivity with no matching app throws ActivityNotFoundException.
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Callback from CustomDateRangeDialog. It resets the lists and loads the chosen range the same
     * way the spinner cases do. spinnerSelection was already set to 4 when the spinner reported
     * that position.
     */
    @Override
    public void onDateSelected(Calendar dateSelected, Calendar dateSelectedEnd) {
        servicesArray.clear();
        colorArray.clear();
        overviewResults.clear();
        mAdapter.setLoading();
        isLoading = true;

        String userToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString(Constants.TOKEN, "");

        // The API range and the label are both derived from the same pair of calendars, start then
        // end.
        dateRange = DateUtils.getCustomRange(dateSelected, dateSelectedEnd);
        textRange = DateUtils.getCustomRangeForTextView(dateSelected, dateSelectedEnd);
        textViewRange.setText(textRange);
        mAdapter.changeDateRange(dateRange);

        Webservices.getOverview(getActivity(), userToken, dateRange);
    }

    /**
     * Turns each sorted widget object into an OverviewData and appends it to overviewResults when
     * it has tiles. The i-th object takes colorArray's i-th entry when it has no color of its own.
     * A failure in one widget is caught and skips only that widget, and isLoading is cleared once
     * all are done.
     */
    private void setUpTemplate(ArrayList<JSONObject> topData) {
        for (int i = 0; i < topData.size(); i++) {
            try {
                JSONObject jsonTopInfo = topData.get(i);
                ArrayList<TileData> tileData = new ArrayList<>();

                OverviewData overviewData = new OverviewData();
                // getJSONObject and getString throw JSONException when a key is missing, so a
                // widget lacking metadata.data_source or any of these fields is dropped by the
                // catch below.
                JSONObject metadata = jsonTopInfo.getJSONObject("metadata");
                JSONObject dataSource = metadata.getJSONObject("data_source");

                overviewData.widget_id = jsonTopInfo.getString("id");
                overviewData.chart_title = dataSource.getString("id_name");
                overviewData.tile_id = dataSource.getString("id");
                overviewData.tile_data_view = dataSource.getString("data_view");

                // A color in the data source wins over the palette. Its text goes through
                // Color.parseColor, which throws on unknown formats and drops the widget.
                if (dataSource.has("color")) {
                    overviewData.color = Color.parseColor(dataSource.getString("color"));
                } else {
                    overviewData.color = colorArray.get(i);
                }
                // A missing icon, or one stored as the string "null", falls back to an icon chosen
                // by the chart title.
                if (dataSource.has("icon")) {
                    if (dataSource.getString("icon").equals("null")) {
                        overviewData.chart_icon = GraphIcons.getServiceIcon(overviewData.chart_title);
                    } else {
                        overviewData.chart_icon = GraphIcons.getServiceIcon(dataSource.getString("icon"));
                    }

                } else {
                    overviewData.chart_icon = GraphIcons.getServiceIcon(overviewData.chart_title);
                }

                // Each selected column becomes a small label object holding its label, field and
                // format, in array order. The field names also collect into overviewData.fields.
                JSONObject dataColumns = metadata.getJSONObject("data_columns");
                JSONArray selectedArray = dataColumns.getJSONArray("selected");
                ArrayList<JSONObject> dataColumnTitles = new ArrayList<>();
                ArrayList<String> dataFields = new ArrayList<>();

                if (selectedArray.length() > 0) {
                    for (int e = 0; e < selectedArray.length(); e++) {
                        JSONObject jsonSelected = selectedArray.getJSONObject(e);
                        JSONObject label = new JSONObject();
                        label.put("title", jsonSelected.getString("label"));
                        label.put("type", jsonSelected.getString("field"));
                        label.put("format", jsonSelected.getString("format"));
                        dataFields.add(jsonSelected.getString("field"));

                        dataColumnTitles.add(label);
                    }
                    overviewData.fields = dataFields;
                    // The axis title starts as the first column's label; the chart and tile events
                    // later replace it with the title of the tile being charted.
                    overviewData.xaxis_title = dataColumnTitles.get(0).getString("title");
                } else {
                    overviewData.fields = dataFields;
                    overviewData.xaxis_title = "";
                }

                JSONObject dynamicInfo = metadata.getJSONObject("dynamic");

                // When predefined_data is an object, values are present already and tiles are
                // filled now. Otherwise only placeholder tiles are built. A missing
                // predefined_data key throws and drops the widget.
                if (dynamicInfo.get("predefined_data") instanceof JSONObject) {
                    JSONObject predefinedObject = dynamicInfo.getJSONObject("predefined_data");
                    JSONArray predefinedArray = null;

                    predefinedArray = predefinedObject.getJSONArray("data");

                    // The extra_data object is flattened into a list of title/value pairs, in the
                    // order its keys are iterated.
                    JSONObject extra_data = predefinedObject.getJSONObject("extra_data");
                    ArrayList<JSONObject> extraArray = new ArrayList<>();
                    JSONObject extraObject = null;
                    Iterator<String> keys = extra_data.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Only string and integer values are kept; any other type, such as a
                        // double, boolean or nested object, becomes "Not available".
                        String field = "Not available";

                        if (extra_data.get(key) instanceof String) {
                            field = extra_data.getString(key);
                        } else if (extra_data.get(key) instanceof Integer) {
                            field = String.valueOf(extra_data.getInt(key));
                        }
                        extraObject = new JSONObject();
                        extraObject.put("title", key);
                        extraObject.put("value", field);
                        extraArray.add(extraObject);
                    }
                    overviewData.extra = extraArray;

                    // One tile is made per data row per selected column. For example, 2 rows and 3
                    // columns give 6 tiles, ordered row by row.
                    for (int j = 0; j < predefinedArray.length(); j++) {
                        JSONObject predefinedData = predefinedArray.getJSONObject(j);
                        JSONObject OverviewCompareData = new JSONObject();

                        // The comparison row with the same index as the data row is used. If
                        // comparison_data has fewer entries than the data, getJSONObject throws
                        // and the whole widget is dropped.
                        if (dynamicInfo.has("comparison_data")) {
                            JSONArray comparePredefinedArray = dynamicInfo.getJSONArray("comparison_data");
                            OverviewCompareData = comparePredefinedArray.getJSONObject(j);
                        }

                        for (JSONObject dataCol : dataColumnTitles) {
                            TileData tileItem = new TileData();
                            tileItem.tile_title = dataCol.getString("title");
                            tileItem.tile_field = dataCol.getString("type");

                            // The row's formatted date is copied onto every tile made from that
                            // row, when present.
                            if (predefinedData.has("formatted_log_date")) {
                                tileItem.tile_date_created = predefinedData.getString("formatted_log_date");
                            }

                            String format = dataCol.getString("format");
                            tileItem.tile_format = format;

                            // The format picks the tile's icon pair. "integer" and any unknown
                            // format share the arrow icons.
                            switch (format) {
                                case "percent":
                                    tileItem.tile_icon = R.drawable.chart_unselected;
                                    tileItem.tile_icon_highlighted = R.drawable.chart_selected;
                                    break;
                                case "currency":
                                    tileItem.tile_icon = R.drawable.dollarsign_unselected;
                                    tileItem.tile_icon_highlighted = R.drawable.dollarsign_selected;
                                    break;
                                case "integer":
                                    tileItem.tile_icon = R.drawable.arrow_unselected;
                                    tileItem.tile_icon_highlighted = R.drawable.arrow_selected;
                                    break;
                                default:
                                    tileItem.tile_icon = R.drawable.arrow_unselected;
                                    tileItem.tile_icon_highlighted = R.drawable.arrow_selected;
                                    break;
                            }

                            // The column's field name is the key looked up in both the data row
                            // and the comparison row.
                            String key = dataCol.getString("type");
                            if (predefinedData.has(key)) {
                                String filterNotAvailable = "Not available";
                                String value = predefinedData.getString(key);

                                // The string "null" marks a value with no data.
                                if (value.equals("null")) {
                                    tileItem.tile_value = filterNotAvailable;
                                } else {
                                    // Percent and currency values must parse as numbers, or the
                                    // exception drops the widget. Other formats try to shorten a
                                    // number and otherwise keep the raw text, so a value like a
                                    // time string is shown as it is.
                                    switch (format) {
                                        case "percent":
                                            tileItem.tile_value = NumberUtils.shortenFormat(Double.valueOf(value)) + "%";
                                            break;
                                        case "currency":
                                            tileItem.tile_value = "$" + NumberUtils.shortenFormat(Double.valueOf(value));
                                            break;
                                        default:
                                            try {
                                                tileItem.tile_value = NumberUtils.shortenFormat(Double.valueOf(value));
                                            } catch (NumberFormatException e) {
                                                tileItem.tile_value = value;
                                            }
                                            break;
                                    }
                                }

                                // The percentage stays empty unless the comparison row has this
                                // key with a usable value.
                                tileItem.tile_percentage = "";
                                if (OverviewCompareData.has(key)) {
                                    String valueCompare = OverviewCompareData.getString(key);

                                    if (valueCompare.equals("null")) {
                                        tileItem.tile_percentage = "";
                                    } else {
                                        // Percent change of the current value against the
                                        // comparison value, rounded to a whole number. For
                                        // example, current 120 and comparison 100 give diff -20
                                        // and "20%"; current 80 and comparison 100 give "-20%".
                                        // A comparison value of 0 gives no percentage, nor does
                                        // a value that is not a number.
                                        if (!value.contains(":")) {
                                            try {
                                                double currentValue = Double.parseDouble(value);
                                                double compareValue = Double.parseDouble(valueCompare);

                                                double diff = compareValue - currentValue;
                                                double diffPercent = -diff / compareValue * 100;

                                                String percentage = String.valueOf(Math.round(diffPercent)) + "%";
                                                // The percentage is computed either way but replaced
                                                // by an empty string when the comparison value is 0.
                                                // This guard avoids showing the Infinity or NaN that
                                                // the division would give.
                                                tileItem.tile_percentage = compareValue == 0 ? "" : percentage;
                                            } catch (NumberFormatException e) {
                                                tileItem.tile_percentage = "";
                                            }
                                        } else {
                                            // values in hh:mm:ss are compared in seconds
                                            String[] timeArray = value.split(":");
                                            // For example, "01:02:03" gives 3600 + 120 + 3 = 3723
                                            // seconds. Both values must have three numeric parts,
                                            // or the exception drops the widget.
                                            double currentValue = Double.parseDouble(timeArray[0]) * 3600 + Double.parseDouble(timeArray[1]) * 60 + Double.parseDouble(timeArray[2]);
                                            timeArray = valueCompare.split(":");
                                            double compareValue = Double.parseDouble(timeArray[0]) * 3600 + Double.parseDouble(timeArray[1]) * 60 + Double.parseDouble(timeArray[2]);
                                            double diff = compareValue - currentValue;
                                            double diffPercent = -diff / compareValue * 100;

                                            String percentage = String.valueOf(Math.round(diffPercent)) + "%";
                                            // With 3723 s now and 3000 s before, diff is -723 and
                                            // the result is 24%.
                                            tileItem.tile_percentage = compareValue == 0 ? "" : percentage;
                                        }
                                    }
                                }

                            } else {
                                // A column missing from the data row still gets a tile, marked
                                // "Not available".
                                tileItem.tile_value = "Not available";
                                tileItem.tile_percentage = "";
                            }

                            tileData.add(tileItem);
                        }
                    }

                    // tile_data holds every row's tiles together in one list.
                    overviewData.tile_data = tileData;

                    // Only the first tile is checked, and only when at least one tile exists.
                    if (overviewData.tile_data.size() > 0 && overviewData.tile_data.get(0).tile_value.equals("Not available")) {
                        showMaintenanceAlert();
                    }

                } else {
                    // Placeholder tiles: one per column, no date, with values shown as "Loading"
                    // until a tile event writes values for their fields.
                    for (JSONObject dataCol : dataColumnTitles) {
                        TileData tileItem = new TileData();
                        tileItem.tile_title = dataCol.getString("title");
                        tileItem.tile_field = dataCol.getString("type");
                        String format = dataCol.getString("format");
                        tileItem.tile_format = format;

                        switch (format) {
                            case "percent":
                                tileItem.tile_icon = R.drawable.chart_unselected;
                                tileItem.tile_icon_highlighted = R.drawable.chart_selected;
                                break;
                            case "currency":
                                tileItem.tile_icon = R.drawable.dollarsign_unselected;
                                tileItem.tile_icon_highlighted = R.drawable.dollarsign_selected;
                                break;
                            case "integer":
                                tileItem.tile_icon = R.drawable.arrow_unselected;
                                tileItem.tile_icon_highlighted = R.drawable.arrow_selected;
                                break;
                            default:
                                tileItem.tile_icon = R.drawable.arrow_unselected;
                                tileItem.tile_icon_highlighted = R.drawable.arrow_selected;
                                break;
                        }

                        tileItem.tile_value = "Loading";
                        tileItem.tile_percentage = "";
                        tileData.add(tileItem);
                    }

                    overviewData.tile_data = tileData;

                    if (overviewData.tile_data.size() > 0 && overviewData.tile_data.get(0).tile_value.equals("Not available")) {
                        showMaintenanceAlert();
                    }
                }

                // Widgets without tiles are left out. This keeps the tile_data.get(0) calls in the
                // event handlers within bounds.
                if (overviewData.tile_data.size() > 0)
                    overviewResults.add(overviewData);

                // The adapter is notified once per widget processed without an exception, whether
                // or not a row was added.
                mAdapter.addOverview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Clearing the flag here also tells the overview event handler that the rows were built,
        // so it skips its no-data path.
        isLoading = false;
    }

    /**
     * Reply to getOverview. It picks the first layout of the page, assigns palette colors to its
     * widgets in a cycle, sorts them by display_order and builds the rows.
     */
    public void onEventMainThread(EventOverviewFinished eOverviewFinished) {
        // Stops the pull-to-refresh indicator for every reply, successful or not.
        swipeLayout.setRefreshing(false);
        if (eOverviewFinished.mOk) {
            JSONObject jsonFeed;
            JSONObject jsonDashboard;
            JSONObject jsonWidgets;
            JSONObject jsonLayout;
            JSONArray jsonColor;

            try {
                // The expected shape is page.layouts.<layout>.widgets.<widget>, plus
                // page.metadata.chart_palette.
                jsonDashboard = eOverviewFinished.mData.getJSONObject("page");

                jsonWidgets = jsonDashboard.getJSONObject("layouts");
                // Only the first key the iterator returns is used; any further layouts are
                // ignored. An empty layouts object makes next() throw NoSuchElementException,
                // which this catch does not handle.
                String defaultHome = jsonWidgets.keys().next();
                jsonLayout = jsonWidgets.getJSONObject(defaultHome);

                jsonFeed = jsonDashboard.getJSONObject("metadata");
                // An empty palette makes getString(0) throw once a widget is found, leaving the
                // load to the fallback below.
                jsonColor = jsonFeed.getJSONArray("chart_palette");

                if (jsonLayout.has("widgets")) {
                    jsonWidgets = jsonLayout.getJSONObject("widgets");
                    Iterator<String> keys = jsonWidgets.keys();

                    // Colors are assigned in a cycle. For example, 5 widgets and 3 palette colors
                    // use palette entries 0, 1, 2, 0, 1.
                    int i = 0;
                    while (keys.hasNext()) {
                        String k = keys.next();
                        jsonFeed = jsonWidgets.getJSONObject(k);

                        if (i >= jsonColor.length()) {
                            i = 0;
                        }
                        String hexColor = jsonColor.getString(i);

                        colorArray.add(Color.parseColor(hexColor));

                        servicesArray.add(jsonFeed);
                        i++;
                    }

                    // Sorts ascending by display_order. If either side lacks that key or it is not
                    // an integer, the pair is treated as equal.
                    Collections.sort(servicesArray, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject lhs, JSONObject rhs) {
                            int lhsOrder = 0;
                            int rhsOrder = 0;
                            try {
                                lhsOrder = lhs.getInt("display_order");
                                rhsOrder = rhs.getInt("display_order");
                            } catch (JSONException e) {
                                return 0;
                            }
                            return lhsOrder - rhsOrder;
                        }
                    });

                    // setUpTemplate is skipped when the layout has an empty widgets object, which
                    // leaves isLoading set for the fallback below.
                    if (!servicesArray.isEmpty()) {
                        setUpTemplate(servicesArray);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A reply without widgets, or one that can't be read, sets nothing up: it ends the
            // load like a failed one, so pull-to-refresh works again.
            if (isLoading) {
                isLoading = false;
                noData = true;
                mAdapter.noLoading();
            }
        } else {
            // A failed request also marks the load as done with no data, which re-enables
            // pull-to-refresh.
            isLoading = false;
            noData = true;
            mAdapter.noLoading();
        }
    }

    /**
     * Writes values from one flat result object into the tiles of the row at mPosition, matching
     * each tile's field to a key. Tiles whose field is absent keep what they had. The position is
     * read without a bounds check.
     */
    public void onEventMainThread(EventOverviewTilesFinished eOverviewTilesFinished) {
        OverviewData currentData = overviewResults.get(eOverviewTilesFinished.mPosition);
        JSONObject result = eOverviewTilesFinished.mData;
        String tile_value = "";
        String tile_format = "";

        if (eOverviewTilesFinished.mOk) {
            // The pair keepLoading/position tracks a null first tile. When the first tile is
            // "null", the first later tile with a value calls tileInit for that tile. For example,
            // with values null, 5, 7: tile 0 is "Not available", tileInit is called for tile 1,
            // and tile 2 is only formatted.
            boolean keepLoading = true;
            int position = 0;

            for (TileData tileData : currentData.tile_data) {
                try {
                    if (result.has(tileData.tile_field)) {
                        tile_value = result.getString(tileData.tile_field);
                        tile_format = tileData.tile_format;

                        if (tile_value.equals("null")) {
                            tileData.tile_value = "Not available";
                            if (keepLoading && position == 0) {
                                keepLoading = false;
                            }
                        } else {
                            // Since keepLoading is reset after the call, tileInit runs at most
                            // once per event.
                            if (!keepLoading && position != 0) {
                                mAdapter.tileInit(eOverviewTilesFinished.mPosition, position);
                                keepLoading = true;
                            }

                            // The same formatting rules as in setUpTemplate. A non-numeric percent
                            // or currency value throws and is caught below, which marks only this
                            // tile "Not available".
                            switch (tile_format) {
                                case "percent":
                                    tileData.tile_value = NumberUtils.shortenFormat(Double.valueOf(tile_value)) + "%";
                                    break;
                                case "currency":
                                    tileData.tile_value = "$" + NumberUtils.shortenFormat(Double.valueOf(tile_value));
                                    break;
                                default:
                                    try {
                                        tileData.tile_value = NumberUtils.shortenFormat(Double.valueOf(tile_value));
                                    } catch (NumberFormatException e) {
                                        tileData.tile_value = tile_value;
                                    }
                                    break;
                            }
                        }
                    }
                } catch (Exception e1) {
                    // The failure stays limited to the tile being processed; the loop goes on to
                    // the next tile.
                    e1.printStackTrace();
                    tileData.tile_value = "Not available";
                    tileData.tile_percentage = "";
                }
                position++;
            }
        } else {
            // When the request failed, every tile of the row is marked "Not available" and its
            // percentage cleared.
            for (TileData tileData : currentData.tile_data) {
                tileData.tile_value = "Not available";
                tileData.tile_percentage = "";
            }
        }

        // The row is redrawn on every path, success or failure.
        mAdapter.notifyItemChanged(eOverviewTilesFinished.mPosition);
    }

    /**
     * Reply carrying chart series for a whole row. The series are built from the first tile's
     * field and stored on the OverviewData.
     */
    public void onEventMainThread(EventServicesFinished eServicesFinished) {
        // The reply is ignored if the position is out of range or now holds a different
        // OverviewData instance. This happens when the lists were cleared and rebuilt after the
        // request was sent.
        if (eServicesFinished.mPosition >= overviewResults.size() || overviewResults.get(eServicesFinished.mPosition) != eServicesFinished.mOverview)
            return;
        OverviewData currentData = overviewResults.get(eServicesFinished.mPosition);
        // The row's axis title becomes the first tile's title. This happens before the success
        // check, so a failed reply sets it too.
        currentData.xaxis_title = currentData.tile_data.get(0).tile_title;

        if (eServicesFinished.mOk) {
            JSONArray jsonTiles = eServicesFinished.mData;

            try {
                // The raw feed is kept on the first tile, where onDebugClick reads it.
                currentData.tile_data.get(0).server_feed = eServicesFinished.rawFeed;

                //setting up bar chart data
                JSONObject jsonGraph;
                ArrayList<Double> yAxis = new ArrayList<>();
                ArrayList<String> xAxis = new ArrayList<>();
                // Each element with the field adds one point, labelled by log_date as converted by
                // DateUtils. Elements without the field are skipped, and a missing log_date throws
                // and leaves both series unchanged.
                for (int j = 0; j < jsonTiles.length(); j++) {
                    jsonGraph = jsonTiles.getJSONObject(j);
                    double chart_value = 0;
                    if (jsonGraph.has(currentData.tile_data.get(0).tile_field)) {
                        String value = jsonGraph.getString(currentData.tile_data.get(0).tile_field);
                        // Values containing ":" or "null" are still plotted, as 0, because
                        // chart_value keeps its initial value.
                        if (value.contains(":") || value.contains("null")) {
                            showMaintenanceAlert();
                        } else {
                            chart_value = Double.parseDouble(value);
                        }
                        String label = jsonGraph.getString("log_date");
                        yAxis.add(chart_value);
                        xAxis.add(DateUtils.convertDateForGraph(label));
                    }
                }
                // The two lists are stored only after the loop completes, so a JSON error mid-loop
                // keeps the previous series.
                currentData.horizontal_value = xAxis;
                currentData.vertical_value = yAxis;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // A failed reply clears the row's series to null.
            currentData.horizontal_value = null;
            currentData.vertical_value = null;
        }

        mAdapter.notifyItemChanged(eServicesFinished.mPosition);
    }

    /**
     * Reply carrying chart series for one tile, as requested by onTileClick. The series are stored
     * on that tile, so later taps on it only redraw the row.
     */
    public void onEventMainThread(EventTileFinished eTileFinished) {
        // The reply is ignored if the position is out of range or that row's tile list no longer
        // contains the tile the request was made for, for example after a reload.
        if (eTileFinished.mOverviewPosition >= overviewResults.size() || !overviewResults.get(eTileFinished.mOverviewPosition).tile_data.contains(eTileFinished.mTile))
            return;
        OverviewData currentData = overviewResults.get(eTileFinished.mOverviewPosition);
        TileData currentTile = currentData.tile_data.get(eTileFinished.mTilePosition);
        // The row's axis title follows the tapped tile, whether or not the reply succeeded.
        currentData.xaxis_title = currentTile.tile_title;

        if (eTileFinished.mOk) {
            JSONArray jsonTiles = eTileFinished.mData;

            try {
                // This tile's raw feed is stored for onDebugClick, which reads the server fields
                // of whichever tile is given.
                currentTile.server_feed = eTileFinished.rawFeed;

                JSONObject jsonGraph;
                ArrayList<Double> yAxis = new ArrayList<>();
                ArrayList<String> xAxis = new ArrayList<>();
                for (int j = 0; j < jsonTiles.length(); j++) {
                    jsonGraph = jsonTiles.getJSONObject(j);
                    double chart_value = 0;

                    // Points are collected as in the row chart handler, except that only a value
                    // equal to "null", not one merely containing it, counts as missing and is
                    // plotted as 0.
                    if (jsonGraph.has(currentTile.tile_field)) {
                        String value = jsonGraph.getString(currentTile.tile_field);
                        if (value.contains(":") || value.equals("null")) {
                            showMaintenanceAlert();
                        } else {
                            chart_value = Double.parseDouble(value);
                        }
                        String label = jsonGraph.getString("log_date");


                        yAxis.add(chart_value);
                        xAxis.add(DateUtils.convertDateForGraph(label));
                    }
                }
                // Non-null axis lists are what make onTileClick take the redraw-only path on later
                // taps.
                currentTile.tile_xaxis_value = xAxis;
                currentTile.tile_yaxis_value = yAxis;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // On failure the row-level series are cleared and this tile's own lists are left
            // unchanged, so the next tap on it sends the request again.
            currentData.horizontal_value = null;
            currentData.vertical_value = null;
        }

        // The row is redrawn on every path past the guard.
        mAdapter.notifyItemChanged(eTileFinished.mOverviewPosition);
    }

    private void showMaintenanceAlert() {
    }
}
