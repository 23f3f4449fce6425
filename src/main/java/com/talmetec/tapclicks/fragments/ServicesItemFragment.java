/*
 * Turns a list of widget JSON objects into chart cards for one date range and fills in each card's
 * chart data as web results arrive on the event bus. setInitialValues must run before
 * onCreateView. onCreateView builds the adapter and then calls setUpTemplate, which makes one
 * OverviewData per widget and requests that card's series, passing the card's future list index.
 * The two onEventMainThread handlers use that index to find the card, parse the returned rows into
 * x/y lists and refresh that card. Tile clicks fetch a tile series only once, and card clicks open
 * the detail screen.
 */
package com.talmetec.tapclicks.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.GraphIcons;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.activity.DetailOverviewActivity;
import com.talmetec.tapclicks.adapters.OverviewAdapter;
import com.talmetec.tapclicks.custom_views.VerticalSpaceItemDecoration;
import com.talmetec.tapclicks.events.EventServicesFinished;
import com.talmetec.tapclicks.events.EventTileFinished;
import com.talmetec.tapclicks.models.OverviewData;
import com.talmetec.tapclicks.models.TileData;
import com.talmetec.tapclicks.services.Webservices;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesItemFragment extends Fragment implements OverviewAdapter.OnOverviewClickListener{

    /**
     * Date range for this page; it is handed to the adapter and to every Webservices request made
     * here.
     */
    private String dateRange;
    /**
     * The same list object the caller passes in is stored, not a copy, so it must already hold the
     * widgets when onCreateView runs.
     */
    private ArrayList<JSONObject> servicesArray;
    /**
     * Created in onCreate and shared with the adapter, so an index into this list is also the
     * adapter position and the position sent with each request.
     */
    private ArrayList<OverviewData> overviewResults;
    private OverviewAdapter mAdapter;




    /**
     * Has to be called before the fragment's view is created, because setUpTemplate iterates
     * servicesArray and would throw on null.
     */
    public void setInitialValues(ArrayList<JSONObject> servicesArray, String dateRange){
        this.servicesArray = servicesArray;
        this.dateRange = dateRange;
    }


    /**
     * Drops a result if its position is past the end of the list or if the card there is a
     * different object (an identity check, not equals), for example after setUpTemplate has
     * cleared and rebuilt the list.
     */
    public void onEventMainThread(EventServicesFinished event) {
        if (event.mPosition >= overviewResults.size() || overviewResults.get(event.mPosition) != event.mOverview)
            return;
        OverviewData data = overviewResults.get(event.mPosition);
        // get(0) does not fail here, because setUpTemplate never adds a card with an empty tile
        // list.
        data.xaxis_title = data.tile_data.get(0).tile_title;
        if (event.mOk) {
            try {
                ArrayList<Double> yaxis =  new ArrayList<Double>();
                ArrayList<String> xaxis =  new ArrayList<String>();

                // A point is added only for rows that have the first tile's field, so the two
                // lists stay the same length. A value containing ":" or the text "null" is plotted
                // as 0. For example, rows {log_date:"a", f:"12.5"} and {log_date:"b", f:"null"}
                // give yaxis [12.5, 0.0] and xaxis ["a","b"].
                for (int i = 0; i <event.mData.length() ; i++) {
                    JSONObject result = event.mData.getJSONObject(i);
                    double yValue = 0;
                    if (result.has(data.tile_data.get(0).tile_field)){
                        String actualValue = result.getString(data.tile_data.get(0).tile_field);
                        if (actualValue.contains(":") || actualValue.equals("null")){
                            showMaintenanceAlert();
                        } else {
                            yValue = Double.parseDouble(actualValue);
                        }

                        // Throws JSONException if the row has no log_date, which ends the loop
                        // before any series is assigned.
                        String date = result.getString("log_date");

                        yaxis.add(yValue);
                        xaxis.add(date);

                    }


                }
                // The lists are assigned only after every row has parsed. After a JSONException
                // the card keeps its previous series.
                data.horizontal_value = xaxis;
                data.vertical_value = yaxis;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // A failed request clears the card's series.
            data.horizontal_value = null;
            data.vertical_value = null;
        }
        mAdapter.notifyItemChanged(event.mPosition);
    }

    /**
     * Unlike the card handler, this checks that the event's tile object is still in the card's
     * tile list, but then reads the tile at mTilePosition.
     */
    public void onEventMainThread(EventTileFinished event) {
        if (event.mOverviewPosition >= overviewResults.size() || !overviewResults.get(event.mOverviewPosition).tile_data.contains(event.mTile))
            return;
        OverviewData data = overviewResults.get(event.mOverviewPosition);
        TileData tileData = data.tile_data.get(event.mTilePosition);
        // The card's x-axis title now follows the tile that was last loaded.
        data.xaxis_title = tileData.tile_title;
        if (event.mOk) {
            try {
                ArrayList<Double> yaxis =  new ArrayList<Double>();
                ArrayList<String> xaxis =  new ArrayList<String>();

                for (int i = 0; i <event.mData.length() ; i++) {
                    JSONObject result = event.mData.getJSONObject(i);
                    double yValue = 0;
                    if (result.has(tileData.tile_field)){
                        String actualValue = result.getString(tileData.tile_field);
                        if (actualValue.contains(":") || actualValue.equals("null")){
                            showMaintenanceAlert();
                        } else {
                            yValue = Double.parseDouble(actualValue);
                        }

                        String date = result.getString("log_date");

                        yaxis.add(yValue);
                        xaxis.add(date);

                    }


                }
                // Stores the parsed series on the tile. These are the lists onTileClick checks to
                // decide whether it needs to fetch again.
                tileData.tile_xaxis_value = xaxis;
                tileData.tile_yaxis_value = yaxis;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Only the tile's series is dropped; the card's own series stays.
            tileData.tile_xaxis_value = null;
            tileData.tile_yaxis_value = null;
        }
        // The whole card is redrawn, not only the tile.
        mAdapter.notifyItemChanged(event.mOverviewPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list exists before onCreateView hands it to the adapter. Registration stays in place
        // from here until onDestroy, so results can arrive while no view exists.
        overviewResults =  new ArrayList<OverviewData>();
        EventBus.getDefault().register(this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_services, container, false);
        ArrayAdapter<String> mAdapterSpinner = new ArrayAdapter<String>(getActivity(), R.layout.item_spinner, getActivity().getResources().getStringArray(R.array.entries_filters));
        mAdapterSpinner.setDropDownViewResource(R.layout.item_spinner_dropdown);

        //Set space between cards
        int SPACE = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        RecyclerView mRecyclerView = (RecyclerView) rootView.findViewById(R.id.services_recycler);
        Spinner mSpinner = (Spinner) rootView.findViewById(R.id.services_spinner);
        mSpinner.setVisibility(View.GONE);

        //Recyclerview setup
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(getActivity(), SPACE, 0));
        // The adapter has to exist before setUpTemplate, which calls setLoading and addOverview on
        // it.
        mAdapter= new OverviewAdapter(getActivity(), overviewResults, this, dateRange);
        mRecyclerView.setAdapter(mAdapter);
        setUpTemplate(servicesArray);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDebugClick(int adapterPosition, int position) {
    }

    @Override
    public void onOverviewClick(int adapterPosition, int position) {
        // Sends the whole card and the clicked tile index to the detail screen through the Intent
        // extras.
        OverviewData data = overviewResults.get(adapterPosition);
        Intent detailOverview = new Intent(getActivity(), DetailOverviewActivity.class);
        detailOverview.putExtra(DetailOverviewActivity.EXTRA_DATA, data);
        detailOverview.putExtra(DetailOverviewActivity.EXTRA_TILE, position);
        startActivity(detailOverview);
    }

    @Override
    public void onTileClick(int adapterPosition, int position) {
        OverviewData data = overviewResults.get(adapterPosition);
        TileData tileData = data.tile_data.get(position);

        //Load the tile chart only once; afterwards just refresh the card
        if (!tileData.tile_value.equals("Not available")){
            // A tile whose value is "Not available" does nothing. A tile with either series
            // already cached only triggers a redraw.
            if (tileData.tile_xaxis_value != null || tileData.tile_yaxis_value != null) {
                mAdapter.notifyItemChanged(adapterPosition);
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The saved token is read from the default preferences, and an empty string is
                // used if none is stored. The result comes back as EventTileFinished.
                String token = sharedPref.getString(Constants.TOKEN, "");
                Webservices.getTile(getActivity(), token, data, tileData, dateRange, adapterPosition, position);
            }
        }
    }

    private void setUpTemplate(ArrayList<JSONObject> servicesArray) {
        // Clears any earlier cards before rebuilding, so any results still pending for the old
        // card objects fail the identity check in the handlers.
        overviewResults.clear();
        mAdapter.setLoading();

        // The catch is inside the loop, so a missing required key skips only that widget and the
        // rest are still built.
        for (JSONObject obj: servicesArray)  {
            OverviewData item;
            try {
                ArrayList<TileData> array = new ArrayList<TileData>();
                item = new OverviewData();
                //Metadata data_source
                JSONObject metadata = obj.getJSONObject("metadata");
                JSONObject data_source = metadata.getJSONObject("data_source");
                item.chart_title = data_source.getString("id_name");
                item.tile_id = data_source.getString("id");
                item.tile_data_view = data_source.getString("data_view");
                item.color = Color.CYAN;
                item.chart_icon = GraphIcons.getServiceIcon(item.chart_title);

                //Get data columns metadata
                JSONObject data_columns = metadata.getJSONObject("data_columns");
                JSONArray selected_array = data_columns.getJSONArray("selected");
                ArrayList<JSONObject> selected_data = new ArrayList<JSONObject>();
                // Each selected column becomes a title/type/format triple. "type" holds the field
                // name used to read values from each data row.
                for (int i = 0; i <selected_array.length() ; i++) {
                    JSONObject temp_obj = selected_array.getJSONObject(i);
                    JSONObject obj_data = new JSONObject();
                    obj_data.put("title", temp_obj.getString("label"));
                    obj_data.put("type", temp_obj.getString("field"));
                    obj_data.put("format", temp_obj.getString("format"));
                    selected_data.add(obj_data);
                }

                //Set xAxis title
                item.xaxis_title = selected_data.get(0).getString("title");

                //Get data Array
                JSONObject dynamic = metadata.getJSONObject("dynamic");
                JSONObject predefined_data = dynamic.getJSONObject("predefined_data");
                JSONArray data_array = predefined_data.getJSONArray("data");

                //Get Extra Data
                JSONObject extra_data = predefined_data.getJSONObject("extra_data");
                // Only String and Integer values are kept, and every other kind becomes "Not
                // available". For example, {"visits":120} gives "120" and {"rate":1.5} gives "Not
                // available".
                Iterator<String> iter = extra_data.keys();
                ArrayList<JSONObject> extra_array =  new ArrayList<JSONObject>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = "Not available";
                    if (extra_data.get(key) instanceof String) {
                        value = extra_data.getString(key);
                    } else if (extra_data.get(key) instanceof Integer){
                        value = String.valueOf(extra_data.getInt(key));
                    }
                    JSONObject obj_data = new JSONObject();
                    obj_data.put("title",key);
                    obj_data.put("value", value);
                    extra_array.add(obj_data);
                }
                item.extra = extra_array;

                //Get Main Data
                for (int i = 0; i <data_array.length() ; i++) {

                    JSONObject main_data = data_array.getJSONObject(i);
                    JSONObject comparison_data = new JSONObject();
                    // Comparison row i is paired with data row i. If the comparison array is
                    // shorter, getJSONObject throws and the whole widget is skipped.
                    if (extra_data.has("comparison_data")){
                        JSONArray comparison_array = extra_data.getJSONArray("comparison_data");
                        comparison_data = comparison_array.getJSONObject(i);
                    }
                    //Loop for each column
                    for (JSONObject column: selected_data){
                        TileData tiledata = new TileData();
                        tiledata.tile_title = column.getString("title");
                        tiledata.tile_field = column.getString("type");
                        if (main_data.has("formatted_log_date")){
                            tiledata.tile_date_created = main_data.getString("formatted_log_date");
                        }
                        String format = column.getString("format");
                        // Any format other than these three leaves the tile icons at their
                        // TileData defaults.
                        switch(format) {
                            case "integer":
                                tiledata.tile_icon = R.drawable.arrow_unselected;
                                tiledata.tile_icon_highlighted = R.drawable.arrow_selected;
                                break;
                            case "percent":
                                tiledata.tile_icon = R.drawable.chart_unselected;
                                tiledata.tile_icon_highlighted = R.drawable.chart_selected;
                                break;
                            case "currency":
                                tiledata.tile_icon = R.drawable.dollarsign_unselected;
                                tiledata.tile_icon_highlighted = R.drawable.dollarsign_selected;
                                break;
                        }
                        String type = column.getString("type");
                        if (main_data.has(type)){
                            String value = main_data.getString(type);
                            // getString returns the text "null" for a JSON null. Such a value is
                            // shown as "Not available" and gets no percentage.
                            if (value.equals("null")){
                                tiledata.tile_value = "Not available";
                            } else {
                                tiledata.tile_value = value;
                            }
                            tiledata.tile_percentage = "";
                            // A value or comparison that is null has no change to show.
                            if (comparison_data.has(type) && !value.equals("null") && !comparison_data.isNull(type)){
                                String comparisonValue = comparison_data.getString(type);
                                // Time values in h:m:s form are converted to seconds first. For
                                // example, "01:30:00" is 5400 and "01:00:00" is 3600, which gives
                                // ((5400-3600)/3600)*100 = 50, shown as "50%".
                                if (value.contains(":")){

                                    //Current Value
                                    String[] current_data = value.split(":");
                                    double currentTime = ((Double.parseDouble(current_data[0]) * 3600) + (Double.parseDouble(current_data[1]) * 60) + Double.parseDouble(current_data[2]));

                                    //Previous Value
                                    String[] previous_data = comparisonValue.split(":");
                                    double previousTime = ((Double.parseDouble(previous_data[0]) * 3600) + (Double.parseDouble(previous_data[1]) * 60) + Double.parseDouble(previous_data[2]));

                                    double percentage = ((currentTime - previousTime)/previousTime) * 100;
                                    long rounded = Math.round(percentage) ;
                                    // A previous value of 0 gives no percentage.
                                    tiledata.tile_percentage = previousTime == 0 ? "" : String.valueOf(rounded) + "%";

                                } else {

                                    //Current Value
                                    double currentTime = Double.parseDouble(value);

                                    //Previous Value
                                    double previousTime = Double.parseDouble(comparisonValue);

                                    // For plain numbers, a current value of 80 against a previous
                                    // value of 100 gives -20, shown as "-20%". A previous value of
                                    // 0 divides to Infinity or NaN, and the ternary below discards
                                    // that.
                                    double percentage = ((currentTime - previousTime)/previousTime) * 100;
                                    long rounded = Math.round(percentage) ;
                                    tiledata.tile_percentage = previousTime == 0 ? "" : String.valueOf(rounded) + "%";

                                }

                            }

                        } else {
                            tiledata.tile_value = "Not available";
                            tiledata.tile_percentage = "";
                        }
                        array.add(tiledata);
                    }

                }
                item.tile_data = array;
                // A widget with no data rows or no columns produces no tiles and is not added as a
                // card.
                if (item.tile_data.isEmpty())
                    continue;
                // The card's series is requested only when the first tile has a value. Other cards
                // are added without any chart request.
                if (!item.tile_data.get(0).tile_value.equals("Not available")){
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String token = sharedPref.getString(Constants.TOKEN, "");
                    // The list size before the add below is the index this card will have, and the
                    // event handlers use that index to find it.
                    Webservices.getServices(getActivity(), token, item, dateRange, overviewResults.size());
                }
                // The add to the list has to come before addOverview, so the adapter sees the new
                // item when it is notified.
                overviewResults.add(item);
                mAdapter.addOverview();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void showMaintenanceAlert() {

    }
}
