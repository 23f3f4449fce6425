/*
 * Feeds a vertical list of service cards, each showing an icon, a title, a horizontal tile list
 * and a bar chart, or a single loading or empty row when there is nothing to show. Per-card state
 * is kept in parallel lists indexed by adapter position: the selected tile, where -1 means none
 * chosen, a scroll offset, and whether a Webservices request has been issued. The owner appends to
 * the shared OverviewData list and then calls addOverview, which grows those lists in step, while
 * setLoading clears them. Binding either draws a series already held in the data or requests it
 * once per position, and card and tile taps go to OnOverviewClickListener with the position and
 * the selected tile.
 */
package com.talmetec.tapclicks.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.custom_views.DateAxisFormatter;
import android.support.v7.widget.DividerItemDecoration;
import com.talmetec.tapclicks.custom_views.NumberAxisFormatter;
import com.talmetec.tapclicks.custom_views.NumberDataFormatter;
import com.talmetec.tapclicks.models.OverviewData;
import com.talmetec.tapclicks.models.TileData;
import com.talmetec.tapclicks.services.Webservices;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.ArrayList;
import java.util.List;

public class OverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes produced by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int CELL_LOADING = 0;
    private static final int CELL_OVERVIEW = 1;
    private static final int CELL_EMPTY = 2;

    /**
     * While true, the adapter reports exactly one loading row whatever the data holds; the
     * constructor sets it when the list starts empty.
     */
    private boolean isLoading = false;
    /**
     * Read once at construction and passed to every Webservices call; it is an empty string when
     * no token is stored.
     */
    private String userToken;

    private Context mContext;
    /**
     * The adapter keeps the caller's list, so items the caller adds later appear here, and adapter
     * positions index straight into it.
     */
    private ArrayList<OverviewData> overviewData;
    /**
     * Selected tile index into tile_data for each position; -1 makes binding use the card's own
     * horizontal_value and vertical_value series instead of a tile's series.
     */
    private ArrayList<Integer> tileSelectedArray;
    private ArrayList<Integer> scrollPositionArray;
    /**
     * Per-position flag that makes binding issue a fetch at most once, until setLoading clears the
     * lists.
     */
    private ArrayList<Boolean> calledAPIArray;

    /**
     * Passed to each fetch; changeDateRange only affects fetches made after it is called.
     */
    private String dateRange;

    private OnOverviewClickListener mListener;

    /**
     * Every callback receives the adapter position and that card's selected tile, which can be -1.
     */
    public interface OnOverviewClickListener {
        void onOverviewClick(int position, int tileSelected);
        void onTileClick(int position, int tileSelected);
        void onDebugClick(int position, int tileSelected);
    }

    public OverviewAdapter(Context mContext, ArrayList<OverviewData> overviewData, OnOverviewClickListener mListener, String dateRange) {
        this.mContext = mContext;
        this.overviewData = overviewData;
        this.mListener = mListener;
        this.dateRange = dateRange;
        scrollPositionArray = new ArrayList<>();
        tileSelectedArray = new ArrayList<>();
        calledAPIArray = new ArrayList<>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        userToken = sharedPreferences.getString(Constants.TOKEN,"");
        // Starting with no data shows the loading row until addOverview or noLoading is called.
        if (overviewData.isEmpty()){
            isLoading = true;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType){
            case CELL_LOADING:
                View loadingCell = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_loading, parent, false);
                return new ViewHolderLoading(loadingCell);
            case CELL_OVERVIEW:
                View overviewCell = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_overview, parent, false);
                return new ViewHolderOverView(overviewCell);
            // The empty layout reuses ViewHolderLoading because onBindViewHolder binds nothing for
            // that holder type.
            case CELL_EMPTY:
                View emptyCell = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_empty, parent, false);
                return new ViewHolderLoading(emptyCell);
            default:
                View defaultCell = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_loading, parent, false);
                return new ViewHolderLoading(defaultCell);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderOverView){
            final ViewHolderOverView overViewHolder = (ViewHolderOverView) holder;
            OverviewData overviewData = this.overviewData.get(position);
            overViewHolder.chartIcon.setImageResource(overviewData.chart_icon);
            overViewHolder.titleLabel.setText(overviewData.chart_title);
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            // The debug preference is read on every bind, so toggling it recolours titles on the
            // next rebind.
            if (sharedPreferences.getBoolean(Constants.IS_DEBUG,false)){
                overViewHolder.titleLabel.setTextColor(Color.BLUE);
            } else {
                overViewHolder.titleLabel.setTextColor(ContextCompat.getColor(mContext, R.color.darkText));
            }

            // All chart styling is reapplied on each bind because a recycled holder may come from
            // another card with a different colour.
            overViewHolder.barChart.getLegend().setTextColor(Color.WHITE);
            overViewHolder.barChart.setDrawBarShadow(false);
            overViewHolder.barChart.getXAxis().setDrawGridLines(false);
            overViewHolder.barChart.getXAxis().setDrawAxisLine(false);
            overViewHolder.barChart.getXAxis().setDrawLabels(true);
            overViewHolder.barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            overViewHolder.barChart.getXAxis().setTextColor(Color.WHITE);
            overViewHolder.barChart.getAxisRight().setDrawGridLines(false);
            overViewHolder.barChart.getAxisRight().setDrawAxisLine(false);
            overViewHolder.barChart.getAxisRight().setDrawLabels(false);
            overViewHolder.barChart.getAxisRight().setAxisMinimum(0f);
            overViewHolder.barChart.getAxisLeft().setDrawGridLines(false);
            overViewHolder.barChart.getAxisLeft().setDrawAxisLine(false);
            overViewHolder.barChart.getAxisLeft().setTextColor(Color.WHITE);
            overViewHolder.barChart.getAxisLeft().setAxisMinimum(0f);
            overViewHolder.barChart.getAxisLeft().setValueFormatter(new NumberAxisFormatter());
            overViewHolder.barChart.setNoDataTextColor(Color.WHITE);
            overViewHolder.barChart.setDrawGridBackground(false);
            overViewHolder.barChart.setGridBackgroundColor(overviewData.color);
            overViewHolder.barChart.setBackgroundColor(overviewData.color);
            // Clearing the data first stops a recycled holder from showing the previous card's
            // bars when neither branch below draws a series.
            overViewHolder.barChart.setData(null);
            overViewHolder.barChart.invalidate();

            // Lazily adds a -1 selection and a zero scroll offset for each current item if nothing
            // has been stored yet.
            if (tileSelectedArray.isEmpty()){
                fillTileArray();
            }

            // A chosen tile is charted from its own series, or, if it has none yet, requested
            // once.
            if (tileSelectedArray.get(position) != -1) {
                TileData singleTileData = overviewData.tile_data.get(tileSelectedArray.get(position));

                if (singleTileData.tile_yaxis_value != null){

                    ArrayList<Double> yaxis_values = singleTileData.tile_yaxis_value;
                    List<BarEntry> barEntries = new ArrayList<>();
                    // Bar i takes y value i and its x-axis label from the same index of
                    // tile_xaxis_value, so three dates with values 5, 0 and 12 give bars at x 0, 1
                    // and 2.
                    for (int i = 0; i < singleTileData.tile_xaxis_value.size(); i ++){
                        barEntries.add(new BarEntry(i, yaxis_values.get(i).floatValue()));
                    }
                    BarDataSet barDataSet = new BarDataSet(barEntries, singleTileData.tile_title);
                    barDataSet.setColor(Color.WHITE);
                    BarData barData = new BarData(barDataSet);
                    barData.setValueTextSize(8f);
                    barData.setValueTextColor(Color.WHITE);
                    barData.setValueFormatter(new NumberDataFormatter());
                    // Bars are spaced one unit apart, so a width of 0.9 leaves a 0.1 gap, and
                    // setFitBars pads the axis so the outer bars are not clipped.
                    barData.setBarWidth(0.9f);
                    overViewHolder.barChart.setData(barData);

                    overViewHolder.barChart.getXAxis().setValueFormatter(new DateAxisFormatter(overViewHolder.barChart, singleTileData.tile_xaxis_value));
                    overViewHolder.barChart.getDescription().setEnabled(false);
                    ((BarData)overViewHolder.barChart.getData()).setHighlightEnabled(false);
                    overViewHolder.barChart.setFitBars(true);
                    overViewHolder.barChart.invalidate();

                } else if (!calledAPIArray.get(position)){

                    // The tile has no y series yet, so a request is made with this card and
                    // position, and the flag blocks a repeat on later binds.
                    Webservices.getServices(mContext, userToken, overviewData, dateRange, position);
                    calledAPIArray.set(position, true);

                }

            } else if (overviewData.horizontal_value != null && overviewData.vertical_value != null){

                // The default series is drawn only when the first tile's value is none of these
                // strings; a value of "0" also leaves the chart empty.
                String tileValue = overviewData.tile_data.get(0).tile_value;
                if (!tileValue.equals("null") && !tileValue.equals("0") && !tileValue.equals("Loading") && !tileValue.equals("Not available")){

                    ArrayList<Double> hvalues = overviewData.vertical_value;
                    List<BarEntry> barEntries = new ArrayList<>();
                    for (int i = 0; i < overviewData.horizontal_value.size(); i ++){
                        barEntries.add(new BarEntry(i, hvalues.get(i).floatValue()));
                    }
                    BarDataSet barDataSet = new BarDataSet(barEntries, overviewData.tile_data.get(0).tile_title);
                    barDataSet.setColor(Color.WHITE);
                    BarData barData = new BarData(barDataSet);
                    barData.setValueTextSize(8f);
                    barData.setValueTextColor(Color.WHITE);
                    barData.setValueFormatter(new NumberDataFormatter());
                    barData.setBarWidth(0.9f);
                    overViewHolder.barChart.setData(barData);

                    overViewHolder.barChart.getXAxis().setValueFormatter(new DateAxisFormatter(overViewHolder.barChart, overviewData.horizontal_value));
                    ((BarData)overViewHolder.barChart.getData()).setHighlightEnabled(false);
                    overViewHolder.barChart.getDescription().setEnabled(false);
                    overViewHolder.barChart.setFitBars(true);
                    overViewHolder.barChart.invalidate();

                }

            } else if (!calledAPIArray.get(position)){
                // While the first tile still reads "Loading", getAllServices is called before
                // getServices, and both receive the same position.
                if (overviewData.tile_data.get(0).tile_value.equals("Loading")){
                    Webservices.getAllServices(mContext, userToken, overviewData, dateRange, position);
                }

                Webservices.getServices(mContext, userToken, overviewData, dateRange, position);
                calledAPIArray.set(position, true);
            }

            // This compares references, so the tile adapter is reset only when this card's tile
            // list is a different object from the one it already shows.
            if (overViewHolder.mAdapter.getItems() != overviewData.tile_data){
                overViewHolder.mAdapter.setTileData(overviewData.tile_data);
            }
            // With no selection, tile 0 is highlighted, matching the default series, which takes
            // its label from tile 0.
            if (tileSelectedArray.get(position) == -1)
                overViewHolder.mAdapter.setSelectedPos(0);
            else
                overViewHolder.mAdapter.setSelectedPos(tileSelectedArray.get(position));
            // Math.max turns the -1 selection into position 0.
            overViewHolder.tileList.getLayoutManager().scrollToPosition(Math.max(0, tileSelectedArray.get(position)));

        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the loading row, because getItemCount returns 1 while loading.
        if (isLoading && position == 0){
            return CELL_LOADING;
        } else if (overviewData.isEmpty()) {
            return CELL_EMPTY;
        } else {
            return CELL_OVERVIEW;
        }
    }

    @Override
    public int getItemCount() {
        // A loading row and an empty row each count as one item, so the list is never blank.
        if (isLoading){
            return 1;
        } else if (overviewData.isEmpty()){
            return 1;
        } else {
            // This count has a side effect: when there are fewer API flags than items, setAPIArray
            // appends a false flag and a -1 selection for every item, not only for the missing
            // ones.
            if (calledAPIArray.size() < overviewData.size()){
                setAPIArray();
            }
            return overviewData.size();
        }
    }

    /**
     * Call this after appending to overviewData. The first call leaves loading mode and refreshes
     * everything, and each call then announces the last position and adds default state for it.
     */
    public void addOverview(){
        if (isLoading) {
            isLoading = false;
            notifyDataSetChanged();
        }
        notifyItemInserted(overviewData.size() - 1);
        tileSelectedArray.add(-1);
        scrollPositionArray.add(0);
        calledAPIArray.add(false);
    }

    /**
     * This drops all per-card state, so positions added later start with no selection and no fetch
     * made.
     */
    public void setLoading(){
        isLoading = true;
        tileSelectedArray.clear();
        scrollPositionArray.clear();
        calledAPIArray.clear();
        notifyDataSetChanged();
    }

    /**
     * After this, the count falls back to the empty row or to the data size.
     */
    public void noLoading(){
        isLoading = false;
        notifyDataSetChanged();
    }

    /**
     * Adds one entry per item to both the selection and the scroll lists so that get(position) in
     * binding stays in range.
     */
    private void fillTileArray(){
        for (OverviewData data : overviewData){
            tileSelectedArray.add(-1);
            scrollPositionArray.add(0);
        }
    }

    public void changeDateRange(String dateRange){
        this.dateRange = dateRange;
    }

    /**
     * Appends overviewData.size() entries to each list; for example, with 3 items and no flags it
     * adds 3 false flags and 3 more -1 selections.
     */
    private void setAPIArray(){
        for (int i = 0; i < overviewData.size(); i ++){
            calledAPIArray.add(false);
            tileSelectedArray.add(-1);
        }
    }

    /**
     * Sets a selection from code and reports it the same way a tap does; nothing is rebound here,
     * so the chart changes only when the card is next bound.
     */
    public void tileInit(int position, int tile){
        tileSelectedArray.set(position,tile);
        if (mListener != null)
            mListener.onTileClick(position,tile);
    }

    private class ViewHolderLoading extends RecyclerView.ViewHolder{

        private ViewHolderLoading(View itemView) {
            super(itemView);
        }

    }

    /**
     * Each holder owns its own tile list and adapter, and acts as that adapter's click listener so
     * tile taps can be tied to this card's position.
     */
    private class ViewHolderOverView extends RecyclerView.ViewHolder implements
            View.OnClickListener, HorizontalTileAdapter.OnTileClickListener {

        private TextView titleLabel;
        private AppCompatImageView chartIcon;
        private BarChart barChart;
        private RecyclerView tileList;
        private HorizontalTileAdapter mAdapter;
        private RecyclerView.SmoothScroller smoothScroller;

        private ViewHolderOverView(View itemView) {
            super(itemView);
            titleLabel = (TextView) itemView.findViewById(R.id.title_text);
            chartIcon = (AppCompatImageView) itemView.findViewById(R.id.service_image);
            barChart = (BarChart) itemView.findViewById(R.id.bar_chart);
            tileList = (RecyclerView) itemView.findViewById(R.id.tile_list);
            // Tiles scroll horizontally with a divider between them.
            tileList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            mAdapter = new HorizontalTileAdapter(this);
            tileList.addItemDecoration(new DividerItemDecoration(mContext, LinearLayoutManager.HORIZONTAL));
            tileList.setAdapter(mAdapter);
            smoothScroller = new LinearSmoothScroller(mContext) {

                @Override
                protected int getVerticalSnapPreference() {
                    return SNAP_TO_START;
                }

            };
            // The title and the rest of the card report different callbacks, and onClick tells
            // them apart by comparing the view.
            titleLabel.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null){
                if (v == titleLabel){
                    // getLayoutPosition is used as the index into tileSelectedArray, so it must
                    // match a position held in the data.
                    mListener.onDebugClick(getLayoutPosition(),tileSelectedArray.get(getLayoutPosition()));
                }else {
                    mListener.onOverviewClick(getLayoutPosition(), tileSelectedArray.get(getLayoutPosition()));
                }
            }
        }

        @Override
        public void onTileClick(int position) {
            // Records the tapped tile for this card; the chart only reflects it once the card is
            // rebound.
            tileSelectedArray.set(getLayoutPosition(),position);
            if (mListener != null){
                mListener.onTileClick(getLayoutPosition(),position);
            }
        }

    }

}
