/*
 * Builds the scrolling list of dashboard widgets: each DashboardData item's chart_type string
 * picks a cell layout, and binding draws the item's metrics as MPAndroidChart bar, line, pie,
 * combined or half-circle gauge charts, a table, a horizontal list of big numbers, a web view or a
 * FunnelChart. When an item's metric fields are still null, binding shows a blank cell, sets the
 * item's isLoaded flag and asks Webservices to fetch it, passing the stored token, date range,
 * dashboard id, the item itself and its position. The isLoading flag is changed by setLoading,
 * addDashboard and isEmpty, and decides whether the list shows a single loading cell, a single
 * empty cell or the items. Taps on titles, icons and cell bodies go to the
 * OnDashboardClickListener with the holder's layout position.
 */
package com.talmetec.tapclicks.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talmetec.tapclicks.Constants;
import com.talmetec.tapclicks.DateUtils;
import com.talmetec.tapclicks.NumberUtils;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.custom_views.ChartData;
import com.talmetec.tapclicks.custom_views.DateAxisFormatter;
import com.talmetec.tapclicks.custom_views.FunnelChart;
import com.talmetec.tapclicks.custom_views.NumberAxisFormatter;
import com.talmetec.tapclicks.custom_views.NumberDataFormatter;
import com.talmetec.tapclicks.dialogs.WebViewDialog;
import com.talmetec.tapclicks.models.DashboardData;
import com.talmetec.tapclicks.services.Webservices;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the caller's item list by reference, not a copy, so items the owner adds or fills in
 * appear here once a notify call triggers a rebind.
 */
public class DashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType maps chart_type strings to these values, and onCreateViewHolder maps each
     * value back to a layout and holder class; the two switches must be kept in step when a type
     * is added.
     */
    private static final int CELL_LOADING = 0,
            CELL_BAR_CHART = 1,
            CELL_LINE_CHART = 2,
            CELL_PIE_CHART = 3,
            CELL_COMBINED_CHART = 4,
            CELL_GRID = 5,
            CELL_FUNNEL = 6,
            CELL_BIGNUMBER = 7,
            CELL_MEDIA = 8,
            CELL_GAUGE = 9,
            CELL_GEO = 10,
            CELL_EMPTY = 11;

    /**
     * Used for inflation, preferences and colors, and cast to AppCompatActivity when a grid
     * callback button opens its dialog, so that path needs an activity context.
     */
    private Context mContext;
    /**
     * Read by position in binding and counting; getItemCount reports 1 while it is empty, so
     * binding never calls get on an empty list.
     */
    private ArrayList<DashboardData> dashboardData;
    /**
     * May be null; every holder's onClick checks it before forwarding a tap.
     */
    private OnDashboardClickListener mListener;
    /**
     * Passed to every fetch started from binding; changeDateRange replaces it for later fetches
     * only.
     */
    private String dateRange;
    /**
     * Passed to the chart fetches but not to the media fetch.
     */
    private String currentDashboardId;
    /**
     * While true, getItemCount is 1 and position 0 is the loading cell, whatever the list holds.
     */
    private boolean isLoading = false;
    /**
     * The media cell's touch listener calls requestDisallowInterceptTouchEvent on this list so a
     * web view gesture is not taken over as list scrolling.
     */
    private RecyclerView recycler;
    /**
     * Pixel width of each data grid cell, from 120 dp; on a screen of density 2.0 this is 240 px,
     * on density 3.0 it is 360 px.
     */
    private int width;
    /**
     * Read once at construction, so a token saved to preferences afterwards is not seen by this
     * adapter; it is sent with every fetch.
     */
    private String userToken;

    /**
     * Maps each grid callback button to the URL it opens; a button no longer shown drops out.
     */
    private WeakHashMap<Object, String> urlsMap = new WeakHashMap<>();

    /**
     * Callbacks for taps on a cell: onDashboardClick for the cell body, onIconClicked for the
     * chart icon along with the tapped view, and onDebugClick for the title text.
     */
    public interface OnDashboardClickListener {
        void onDashboardClick(int position);

        void onIconClicked(View view, int position);

        void onDebugClick(int position);
    }

    /**
     * Stores the arguments, derives the grid cell width and reads the saved token; no fetch starts
     * here, only when items are bound.
     */
    public DashboardAdapter(Context mContext, RecyclerView recycler, ArrayList<DashboardData> dashboardData, OnDashboardClickListener mListener,
                            String dateRange, String currentDashboardId) {
        this.mContext = mContext;
        this.recycler = recycler;
        this.dashboardData = dashboardData;
        this.mListener = mListener;
        this.dateRange = dateRange;
        this.currentDashboardId = currentDashboardId;

        // An empty list at construction counts as still loading rather than empty; only isEmpty or
        // addDashboard clears the flag and lets the empty cell or the items show.
        if (dashboardData.isEmpty()) {
            isLoading = true;
        }

        // applyDimension scales 120 by the display density to get pixels for TableRow.addView in
        // the grid branch.
        width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, mContext.getResources().getDisplayMetrics());

        // The application context's default preferences are the same store that binding reads the
        // debug flag from.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        userToken = preferences.getString(Constants.TOKEN, "");
    }

    /**
     * Inflates the layout that matches the view type from getItemViewType; the big number cell
     * uses the horizontal list layout, and each holder looks up its views and wires its clicks
     * once here, not on every bind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case CELL_LOADING:
                return new ViewHolderLoading(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false));
            case CELL_BAR_CHART:
                return new ViewHolderBarChart(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_bar, parent, false));
            case CELL_LINE_CHART:
                return new ViewHolderLineChart(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_line, parent, false));
            case CELL_PIE_CHART:
                return new ViewHolderPieChart(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_pie, parent, false));
            case CELL_COMBINED_CHART:
                return new ViewHolderCombinedChart(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_combined, parent, false));
            case CELL_GRID:
                return new ViewHolderGrid(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_grid, parent, false));
            case CELL_FUNNEL:
                return new ViewHolderFunnelChart(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_funnel, parent, false));
            case CELL_BIGNUMBER:
                return new ViewHolderBigNumber(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_horizontal_list, parent, false));
            case CELL_MEDIA:
                return new ViewHolderMedia(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_media, parent, false));
            case CELL_GAUGE:
                return new ViewHolderGaugeChart(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_gauge, parent, false));
            case CELL_GEO:
                return new ViewHolderGeoChart(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_geo, parent, false));
            case CELL_EMPTY:
                return new ViewHolderEmpty(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty, parent, false));
        }

        // Reached for a view type that matches no case; a loading cell is shown instead of
        // throwing.
        return new ViewHolderLoading(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false));
    }

    /**
     * Picks the branch by holder class, reads the item at position and follows one pattern: set
     * icon and title, color the title blue in debug mode, configure the widget, then draw it if
     * its metrics are present, or else clear it and start a fetch guarded by the item's isLoaded
     * flag. Loading and empty holders match no branch, so nothing is read from the list for them.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Bar chart branch: metrics come from the metric_barChart lookup, and the number of y
        // series chooses between grouped bars and simple bars.
        if (holder instanceof ViewHolderBarChart) {
            ViewHolderBarChart mHolder = (ViewHolderBarChart) holder;
            DashboardData mData = dashboardData.get(position);
            mHolder.chartIcon.setImageResource(mData.chart_icon);
            mHolder.titleLabel.setText(mData.chart_title);

            // The debug flag is read on every bind, so switching it shows on the next rebind
            // without recreating the adapter.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            boolean isDebug = preferences.getBoolean(Constants.IS_DEBUG, false);
            if (isDebug) {
                mHolder.titleLabel.setTextColor(Color.BLUE);
            } else {
                mHolder.titleLabel.setTextColor(ContextCompat.getColor(mContext, R.color.darkText));
            }

            // Unlike the line and combined charts, this chart shows x labels, placed below the
            // bars, with no grid lines or axis line.
            mHolder.barChart.getXAxis().setDrawGridLines(false);
            mHolder.barChart.getXAxis().setDrawLabels(true);
            mHolder.barChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            mHolder.barChart.getXAxis().setDrawAxisLine(false);

            //Hide right axis
            mHolder.barChart.getAxisRight().setDrawGridLines(false);
            // The right axis keeps neither labels nor lines; its minimum is still pinned at zero.
            mHolder.barChart.getAxisRight().setDrawLabels(false);
            mHolder.barChart.getAxisRight().setDrawAxisLine(false);
            mHolder.barChart.getAxisRight().setAxisMinimum(0);

            mHolder.barChart.getAxisLeft().setDrawGridLines(false);
            mHolder.barChart.getAxisLeft().setDrawAxisLine(false);
            // The left axis starts at zero, so every bar grows from the baseline instead of from
            // the smallest value.
            mHolder.barChart.getAxisLeft().setAxisMinimum(0);
            // NumberAxisFormatter turns the left axis values into text labels.
            mHolder.barChart.getAxisLeft().setValueFormatter(new NumberAxisFormatter());

            // Word wrap lets a long list of legend labels run onto more lines instead of being cut
            // off at the chart edge.
            mHolder.barChart.getLegend().setWordWrapEnabled(true);

            // The values under these keys are cast straight to ArrayList, so they must be stored
            // as Java lists; a JSONException from a lookup is printed and setData is skipped, so a
            // recycled chart keeps whatever it last showed.
            if (mData.metric_barChart != null) {
                try {
                    // Expected shape: a list of x label lists, a list of y value lists of Double,
                    // and one legend string per series.
                    ArrayList alBarXaxis = (ArrayList) mData.metric_barChart.get("barChart_xaxis");
                    ArrayList alBarYaxis = (ArrayList) mData.metric_barChart.get("barChart_yaxis");
                    ArrayList alLegend = (ArrayList) mData.metric_barChart.get("barChart_legends");

                    List<IBarDataSet> dataSets = new ArrayList<>();

                    // Two or more y series are drawn as grouped bars, one color per series;
                    // otherwise the simple path below is taken.
                    if (alBarYaxis.size() > 1) {
                        // The number of legends sets the number of bars per group and, through it,
                        // the bar width.
                        int countOfSets = alLegend.size();
                        int countOfItems = ((ArrayList) alBarXaxis.get(0)).size();

                        // The loop runs over the x lists but indexes the y lists, legends and
                        // chartMetric_color with the same i, so each of those needs at least as
                        // many entries as there are x lists.
                        for (int i = 0; i < alBarXaxis.size(); i++) {
                            List<BarEntry> entries = new ArrayList<>();
                            ArrayList yAxis = (ArrayList) alBarYaxis.get(i);
                            for (int j = 0; j < yAxis.size(); j++) {
                                // Values are cast to Double, so a value stored as another Number
                                // type throws ClassCastException, which the JSONException catch
                                // does not handle.
                                float y = ((Double) yAxis.get(j)).floatValue();
                                // Each bar's x is its index j, so bar j of every series starts in
                                // the same slot and groupBars then spreads them apart.
                                BarEntry entry = new BarEntry(j, y);
                                entries.add(entry);
                            }

                            BarDataSet barDataSet = new BarDataSet(entries, (String) alLegend.get(i));

                            ArrayList<Integer> colors = new ArrayList<>();
                            // Each series gets a single color, the metric color at its series
                            // index.
                            colors.add(mData.chartMetric_color.get(i));

                            barDataSet.setColors(colors);
                            // All series hang on the left axis, the one with labels and the number
                            // formatter.
                            barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
                            dataSets.add(barDataSet);
                        }

                        BarData data = new BarData(dataSets);
                        // Values above bars are hidden in grouped mode, where the bars are thin.
                        data.setDrawValues(false);

                        float groupSpace = 0.1f;
                        // The bar width shares 0.9 of each unit slot among the series; with 3
                        // series it is 0.9 / 3 = 0.3.
                        float barWidth = (1f - groupSpace) / countOfSets;
                        // barSpace is the gap groupBars leaves after each bar inside a group.
                        float barSpace = 0.02f;

                        data.setBarWidth(barWidth);
                        data.setValueFormatter(new NumberDataFormatter());

                        mHolder.barChart.getDescription().setEnabled(false);
                        mHolder.barChart.setData(data);
                        // groupBars works on the chart's current data, so it must follow setData.
                        // The group space passed is recomputed so one group is exactly one unit
                        // wide: with 3 series, 1 - (0.3 + 0.02) * 3 = 0.04, and 0.04 + 3 * (0.3 +
                        // 0.02) = 1.0, so group i covers x from i to i + 1 and lines up with label
                        // i.
                        mHolder.barChart.groupBars(0f, 1f - (barWidth + barSpace) * countOfSets, barSpace);

                        ((BarData) mHolder.barChart.getData()).setHighlightEnabled(false);

                        //Setup text under bars
                        mHolder.barChart.getXAxis().setValueFormatter(new DateAxisFormatter(mHolder.barChart, (ArrayList<String>) alBarXaxis.get(0)));
                        // setFitBars pads the x range so the first and last bars are not cut in
                        // half at the chart edges.
                        mHolder.barChart.setFitBars(true);
                        // The grid background stays off so the chart draws on the cell's own
                        // background.
                        mHolder.barChart.setDrawGridBackground(false);
                    } else {
                        // Set only when a series has several points and there are several x lists;
                        // it then turns on the grouping step after setData.
                        boolean isDateChart = false;
                        for (int i = 0; i < alBarXaxis.size(); i++) {
                            ArrayList xAxis = (ArrayList) alBarXaxis.get(i);
                            ArrayList yAxis = (ArrayList) alBarYaxis.get(i);

                            // countOfItems holds the current series length, the same value the
                            // inner loop reads from xAxis.size().
                            int countOfItems = xAxis.size();

                            List<BarEntry> entries = new ArrayList<>();

                            for (int j = 0; j < xAxis.size(); j++) {
                                // A series of several points puts point j at x = j; a one-point
                                // series puts its value at x = i, the series index, and clears
                                // isDateChart.
                                if (xAxis.size() > 1) {
                                    if (alBarXaxis.size() > 1) {
                                        isDateChart = true;
                                    }
                                    float x = j;
                                    float y = ((Double) yAxis.get(j)).floatValue();
                                    BarEntry entry = new BarEntry(x, y);
                                    entries.add(entry);
                                } else {
                                    float y = ((Double) yAxis.get(j)).floatValue();
                                    BarEntry entry = new BarEntry(i, y);
                                    entries.add(entry);
                                    isDateChart = false;
                                }
                            }

                            // The legend label is taken from the legend list at the series index.
                            BarDataSet barDataSet = new BarDataSet(entries, (String) alLegend.get(i));

                            ArrayList<Integer> colors = new ArrayList<>();
                            colors.add(mData.chartMetric_color.get(i));
                            barDataSet.setColors(colors);
                            dataSets.add(barDataSet);

                        }

                        BarData data = new BarData(dataSets);
                        // With one series and no grouping the bars are wide enough for value
                        // labels, which are drawn at size 8 with NumberDataFormatter.
                        data.setDrawValues(true);
                        // With bars at unit spacing, a width of 0.8 leaves a 0.2 gap between
                        // neighbours.
                        data.setBarWidth(0.8f);
                        data.setValueTextSize(8f);
                        data.setValueFormatter(new NumberDataFormatter());

                        mHolder.barChart.getDescription().setEnabled(false);
                        // setData comes before the date chart step below, since getBarData and
                        // groupBars act on the data already set.
                        mHolder.barChart.setData(data);

                        // Both branches install the same DateAxisFormatter over the first x label
                        // list; they differ only in narrowing and regrouping the bars.
                        if (isDateChart) {
                            // Bars are narrowed to 0.4 before grouping; groupBars spaces groups by
                            // this width.
                            mHolder.barChart.getBarData().setBarWidth(0.4f);

                            float groupSpace = 0.08f;
                            float barSpace = 0.03f;

                            // Each group then spans 0.08 + n * (0.4 + 0.03) on the x axis for n
                            // series; with 2 series that is 0.94.
                            mHolder.barChart.groupBars(0f, groupSpace, barSpace);

                            //Setup text under bars
                            mHolder.barChart.getXAxis().setValueFormatter(new DateAxisFormatter(mHolder.barChart, (ArrayList<String>) alBarXaxis.get(0)));
                        } else {
                            //Setup text under bars
                            mHolder.barChart.getXAxis().setValueFormatter(new DateAxisFormatter(mHolder.barChart, (ArrayList<String>) alBarXaxis.get(0)));
                        }

                        ((BarData) mHolder.barChart.getData()).setHighlightEnabled(false);
                        // setFitBars is applied on both paths.
                        mHolder.barChart.setFitBars(true);
                        // Turned off on both paths like the grouped branch.
                        mHolder.barChart.setDrawGridBackground(false);
                    }

                    // One redraw covers both paths, after all data and formatters are in place.
                    mHolder.barChart.invalidate();
                } catch (JSONException e) {
                    // Only JSON lookup errors are caught here; casting and index errors from
                    // malformed data pass on to the caller.
                    e.printStackTrace();
                }
            } else {
                // Clearing data first keeps a recycled holder from showing another item's bars
                // while this item is fetched.
                mHolder.barChart.setData(null);
                mHolder.barChart.invalidate();
                // The flag is set before the request and is never cleared in this adapter, so
                // scrolling the cell off and back while the request runs starts no second fetch.
                if (!mData.isLoaded) {
                    mData.isLoaded = true;
                    // The call passes the item and its position along with the token, date range
                    // and dashboard id.
                    Webservices.getServices(mContext, userToken, mData, dateRange, position, true, currentDashboardId);
                }
            }

        } else if (holder instanceof ViewHolderCombinedChart) {
            // Combined chart branch: each series is drawn as a line or as bars, chosen by its plot
            // type string.
            ViewHolderCombinedChart mHolder = (ViewHolderCombinedChart) holder;
            DashboardData mData = dashboardData.get(position);
            mHolder.chartIcon.setImageResource(mData.chart_icon);
            mHolder.titleLabel.setText(mData.chart_title);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            boolean isDebug = preferences.getBoolean(Constants.IS_DEBUG, false);
            if (isDebug) {
                mHolder.titleLabel.setTextColor(Color.BLUE);
            } else {
                mHolder.titleLabel.setTextColor(ContextCompat.getColor(mContext, R.color.darkText));
            }

            mHolder.combinedChart.getXAxis().setDrawGridLines(false);
            // x labels are hidden here, unlike the bar chart, so no x label list is read.
            mHolder.combinedChart.getXAxis().setDrawLabels(false);
            mHolder.combinedChart.getXAxis().setDrawAxisLine(false);

            // Both axes start at zero and keep their labels: lines are tied to the right axis and
            // bars to the left, so each kind gets its own scale.
            mHolder.combinedChart.getAxisRight().setDrawGridLines(false);
            mHolder.combinedChart.getAxisRight().setDrawAxisLine(false);
            mHolder.combinedChart.getAxisRight().setAxisMinimum(0);
            mHolder.combinedChart.getAxisRight().setValueFormatter(new NumberAxisFormatter());

            mHolder.combinedChart.getAxisLeft().setDrawGridLines(false);
            mHolder.combinedChart.getAxisLeft().setDrawAxisLine(false);
            mHolder.combinedChart.getAxisLeft().setAxisMinimum(0);
            mHolder.combinedChart.getAxisLeft().setValueFormatter(new NumberAxisFormatter());

            if (mData.metric_comboChart != null) {
                try {
                    // Reads four lists under these keys; series i uses entry i of labels, plot
                    // types, y values and chartMetric_color.
                    ArrayList alLegend = (ArrayList) mData.metric_comboChart.get("labels");
                    // A plot type of exactly "line" makes a line series; any other value makes a
                    // bar series.
                    ArrayList alPlot = (ArrayList) mData.metric_comboChart.get("comboChart_plotType");
                    ArrayList alXAxis = (ArrayList) mData.metric_comboChart.get("comboChart_xaxis");
                    ArrayList alYAxis = (ArrayList) mData.metric_comboChart.get("comboChart_yaxis");

                    CombinedData data = new CombinedData();
                    List<IBarDataSet> barDataSets = new ArrayList<>();
                    List<ILineDataSet> lineDataSets = new ArrayList<>();

                    // maxCount is the number of series minus one, used below to size the line
                    // shift.
                    double maxCount = alXAxis.size() - 1;
                    // The outer loop follows the x list count but reads y values, plot types,
                    // labels and colors at the same index, so those lists need at least as many
                    // entries.
                    for (int i = 0; i < alXAxis.size(); i++) {
                        ArrayList<Entry> lineEntries = new ArrayList<>();
                        ArrayList<BarEntry> barEntries = new ArrayList<>();
                        ArrayList alCurrYAxis = (ArrayList) alYAxis.get(i);
                        for (int j = 0; j < alCurrYAxis.size(); j++) {
                            // The plot type is tested for each point, though it only changes
                            // between series.
                            if (((String) alPlot.get(i)).equals("line")) {
                                // Short series are shifted so line points sit between the bars
                                double step = 0;
                                // Only series of 7 points or fewer are shifted, and only when
                                // there are at least two series. With 3 series, maxCount is 2 and
                                // step is 0.5, so point j sits at j + 0.5; with 2 series step is
                                // 1.0, so point j sits at j + 1.
                                if (alCurrYAxis.size() <= 7 && maxCount > 0) {
                                    step = 1 / maxCount;
                                }
                                float x = (float) (j + step);

                                float y = ((Double) alCurrYAxis.get(j)).floatValue();
                                Entry entry = new Entry(x, y);
                                lineEntries.add(entry);
                            } else {
                                // Bar points stay on whole x values, one per index j.
                                float y = ((Double) alCurrYAxis.get(j)).floatValue();
                                BarEntry barEntry = new BarEntry(j, y);
                                barEntries.add(barEntry);
                            }
                        }

                        // The plot type is checked again after the point loop to choose which kind
                        // of data set to build from the filled list.
                        if (((String) alPlot.get(i)).equals("line")) {
                            LineDataSet lineDataSet = new LineDataSet(lineEntries, (String) alLegend.get(i));
                            lineDataSet.setLineWidth(2);
                            lineDataSet.setColor(mData.chartMetric_color.get(i));
                            // getAxisDependency on the right axis returns RIGHT, tying line series
                            // to the right axis scale.
                            lineDataSet.setAxisDependency(mHolder.combinedChart.getAxisRight().getAxisDependency());
                            lineDataSets.add(lineDataSet);
                        } else {
                            BarDataSet barDataSet = new BarDataSet(barEntries, (String) alLegend.get(i));
                            barDataSet.setColor(mData.chartMetric_color.get(i));
                            // Bars use the left axis dependency, so their scale is set apart from
                            // the lines.
                            barDataSet.setAxisDependency(mHolder.combinedChart.getAxisLeft().getAxisDependency());
                            barDataSets.add(barDataSet);
                        }
                    }

                    // A LineData is always set, even with no line series, so the combined data
                    // always holds a line part.
                    data.setData(new LineData(lineDataSets));

                    BarData barData = new BarData(barDataSets);
                    // Bars are 0.4 wide, leaving room at each whole x for the shifted line points.
                    barData.setBarWidth(0.4F);

                    // Grouping happens only with two or more bar series; one group then spans 0.1
                    // + n * (0.4 + 0.01), which is 0.92 for 2 series. A single bar series keeps
                    // its bars centred on whole x values.
                    if (barDataSets.size() > 1) {
                        float groupSpace = 0.1f;
                        float barSpace = 0.01f;
                        barData.groupBars(0f, groupSpace, barSpace);
                    }

                    // Bar data is attached after grouping so the combined data holds the regrouped
                    // x positions.
                    data.setData(barData);

                    // Text size and formatter are applied to the line part and the bar part alike.
                    data.setValueTextSize(8f);
                    data.setValueFormatter(new NumberDataFormatter());
                    mHolder.combinedChart.getDescription().setEnabled(false);
                    // The combined data goes to the chart only after both parts are in place.
                    mHolder.combinedChart.setData(data);
                    mHolder.combinedChart.setDrawGridBackground(false);
                    mHolder.combinedChart.invalidate();
                } catch (JSONException e) {
                    // On a JSON lookup error nothing is set, so a recycled chart keeps its earlier
                    // data.
                    e.printStackTrace();
                }
            } else {
                // A missing metric clears the chart on every bind, then fetches once under the
                // isLoaded guard.
                mHolder.combinedChart.setData(null);
                mHolder.combinedChart.invalidate();
                if (!mData.isLoaded) {
                    mData.isLoaded = true;
                    Webservices.getServices(mContext, userToken, mData, dateRange, position, true, currentDashboardId);
                }
            }
        } else if (holder instanceof ViewHolderLineChart) {
            // Line chart branch: series come from the typed x and y list fields and the legend
            // list on the item, not from a JSON object.
            ViewHolderLineChart mHolder = (ViewHolderLineChart) holder;
            DashboardData mData = dashboardData.get(position);
            mHolder.chartIcon.setImageResource(mData.chart_icon);
            mHolder.titleLabel.setText(mData.chart_title);
            mHolder.chartIcon.setImageResource(mData.chart_icon);
            mHolder.titleLabel.setText(mData.chart_title);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            boolean isDebug = preferences.getBoolean(Constants.IS_DEBUG, false);
            if (isDebug) {
                mHolder.titleLabel.setTextColor(Color.BLUE);
            } else {
                mHolder.titleLabel.setTextColor(ContextCompat.getColor(mContext, R.color.darkText));
            }

            mHolder.lineChart.getXAxis().setDrawGridLines(false);
            // x labels are hidden, so points are placed by index alone.
            mHolder.lineChart.getXAxis().setDrawLabels(false);
            mHolder.lineChart.getXAxis().setDrawAxisLine(false);

            mHolder.lineChart.getAxisRight().setDrawGridLines(false);
            mHolder.lineChart.getAxisRight().setDrawAxisLine(false);
            mHolder.lineChart.getAxisRight().setDrawLabels(false);
            // The right axis is hidden but still pinned at zero like the left one.
            mHolder.lineChart.getAxisRight().setAxisMinimum(0);

            mHolder.lineChart.getAxisLeft().setDrawGridLines(false);
            mHolder.lineChart.getAxisLeft().setDrawAxisLine(false);
            mHolder.lineChart.getAxisLeft().setAxisMinimum(0);
            // Only the left axis shows labels, formatted by NumberAxisFormatter.
            mHolder.lineChart.getAxisLeft().setValueFormatter(new NumberAxisFormatter());

            // The legend is drawn outside the plot area, so it never covers the lines.
            mHolder.lineChart.getLegend().setDrawInside(false);

            // Both typed lists must be present; either one being null counts as not yet fetched.
            if (mData.metric_lineGraph_xaxis != null && mData.metric_lineGraph_yaxis != null) {
                ArrayList<ArrayList<String>> alXAxis = mData.metric_lineGraph_xaxis;
                ArrayList<ArrayList<Double>> alYAxis = mData.metric_lineGraph_yaxis;
                // The series count comes from the legend list; y values and colors are read at the
                // same index, so they need at least as many entries.
                ArrayList<String> alLegend = mData.chartMetric_legend;
                List<ILineDataSet> dataSets = new ArrayList<>();

                for (int i = 0; i < alLegend.size(); i++) {
                    List<Entry> entries = new ArrayList<>();
                    ArrayList<Double> currYAxis = alYAxis.get(i);
                    for (int j = 0; j < currYAxis.size(); j++) {
                        float y = currYAxis.get(j).floatValue();
                        // Point j is placed at x = j, so series of different lengths share a left
                        // edge.
                        Entry entry = new Entry(j, y);
                        entries.add(entry);
                    }

                    LineDataSet lineDataSet = new LineDataSet(entries, alLegend.get(i));
                    lineDataSet.setColor(mData.chartMetric_color.get(i));
                    lineDataSet.setLineWidth(2);
                    // Filled markers of radius 5 with no hole, in the line's own color, mark each
                    // point; values are not drawn.
                    lineDataSet.setDrawCircles(true);
                    lineDataSet.setCircleRadius(5);
                    lineDataSet.setCircleHoleRadius(0);
                    lineDataSet.setCircleColor(mData.chartMetric_color.get(i));
                    lineDataSet.setDrawValues(false);
                    dataSets.add(lineDataSet);
                }

                LineData lineData = new LineData(dataSets);
                lineData.setValueTextSize(8f);
                // NumberDataFormatter is set on the line data, though every set here has its
                // values turned off.
                lineData.setValueFormatter(new NumberDataFormatter());
                mHolder.lineChart.getDescription().setEnabled(false);
                mHolder.lineChart.setData(lineData);
                mHolder.lineChart.setDrawGridBackground(false);
                mHolder.lineChart.invalidate();

            } else {
                // Here clearing happens only on the first bind that starts the fetch; a later bind
                // before the data arrives leaves the chart as it was.
                if (!mData.isLoaded) {
                    mHolder.lineChart.setData(null);
                    mHolder.lineChart.invalidate();
                    mData.isLoaded = true;
                    Webservices.getServices(mContext, userToken, mData, dateRange, position, true, currentDashboardId);
                }
            }
        } else if (holder instanceof ViewHolderPieChart) {
            // Pie chart branch: slices come from the typed x label and y value lists, one slice
            // per label.
            ViewHolderPieChart mHolder = (ViewHolderPieChart) holder;
            DashboardData mData = dashboardData.get(position);
            mHolder.chartIcon.setImageResource(mData.chart_icon);
            mHolder.titleLabel.setText(mData.chart_title);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            boolean isDebug = preferences.getBoolean(Constants.IS_DEBUG, false);
            if (isDebug) {
                mHolder.titleLabel.setTextColor(Color.BLUE);
            } else {
                mHolder.titleLabel.setTextColor(ContextCompat.getColor(mContext, R.color.darkText));
            }

            // Slice labels are off; names appear only in the legend, set horizontal below the
            // chart with word wrap.
            mHolder.pieChart.setDrawEntryLabels(false);
            mHolder.pieChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            mHolder.pieChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            mHolder.pieChart.getLegend().setOrientation(Legend.LegendOrientation.HORIZONTAL);
            mHolder.pieChart.getLegend().setDrawInside(false);
            mHolder.pieChart.getLegend().setWordWrapEnabled(true);

            // Both lists must be present to draw; otherwise a fetch is started once.
            if (mData.metric_pieChart_xaxis != null && mData.metric_pieChart_yaxis != null) {
                ArrayList<String> alXAxis = mData.metric_pieChart_xaxis;
                ArrayList<Double> alYAxis = mData.metric_pieChart_yaxis;
                List<PieEntry> entries = new ArrayList<>();
                ArrayList<Integer> colors = new ArrayList<>();
                // The loop follows the label count and reads values and colors at the same index,
                // so each needs at least that many entries.
                for (int i = 0; i < alXAxis.size(); i++) {
                    float y = (alYAxis.get(i)).floatValue();
                    String x = alXAxis.get(i);
                    // PieEntry takes the value first and the label second.
                    entries.add(new PieEntry(y, x));
                    colors.add(mData.chartMetric_color.get(i));
                }

                // Legend size limit by slice count: 15 slices get 0.95, 16 or more get 0.
                if (entries.size() > 15) {
                    mHolder.pieChart.getLegend().setMaxSizePercent(0);
                } else {
                    mHolder.pieChart.getLegend().setMaxSizePercent(0.95f);
                }

                // An empty data set label, since the legend lists each slice by its own label.
                PieDataSet pieDataSet = new PieDataSet(entries, "");
                pieDataSet.setDrawIcons(false);
                pieDataSet.setDrawValues(false);
                pieDataSet.setColors(colors);

                PieData data = new PieData(pieDataSet);
                // Rotation and tap highlighting are off and no centre hole is drawn, giving a
                // fixed full pie.
                mHolder.pieChart.setRotationEnabled(false);
                mHolder.pieChart.setHighlightPerTapEnabled(false);
                mHolder.pieChart.setDrawHoleEnabled(false);
                mHolder.pieChart.getDescription().setEnabled(false);
                mHolder.pieChart.setData(data);
                mHolder.pieChart.getLegend().getCalculatedLineSizes();
                mHolder.pieChart.invalidate();

            } else {
                // The chart is cleared only on the bind that starts the fetch, as in the line
                // branch.
                if (!mData.isLoaded) {
                    mHolder.pieChart.setData(null);
                    mHolder.pieChart.invalidate();
                    mData.isLoaded = true;
                    Webservices.getServices(mContext, userToken, mData, dateRange, position, true, currentDashboardId);
                }
            }
        } else if (holder instanceof ViewHolderGrid) {
            // Data grid branch: builds a table of at most five rows from the JSON held in
            // metric_barChart.
            ViewHolderGrid mHolder = (ViewHolderGrid) holder;
            DashboardData mData = dashboardData.get(position);
            mHolder.chartIcon.setImageResource(mData.chart_icon);
            mHolder.titleLabel.setText(mData.chart_title);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            boolean isDebug = preferences.getBoolean(Constants.IS_DEBUG, false);
            if (isDebug) {
                mHolder.titleLabel.setTextColor(Color.BLUE);
            } else {
                mHolder.titleLabel.setTextColor(ContextCompat.getColor(mContext, R.color.darkText));
            }

            // A recycled holder still holds the rows of its earlier item, so they are dropped
            // before any new rows are added.
            mHolder.gridTable.removeAllViews();
            // The empty label shows until metrics are found, and stays visible while a fetch is
            // pending.
            mHolder.emptyLabel.setVisibility(View.VISIBLE);
            if (mData.metric_barChart != null) {
                mHolder.emptyLabel.setVisibility(View.GONE);
                try {
                    // Titles, field names and formats are read as lists by position: column j uses
                    // field j and format j.
                    ArrayList headerTitles = (ArrayList) mData.metric_barChart.get("datagrid_labels");
                    ArrayList headerFields = (ArrayList) mData.metric_barChart.get("datagrid_fields");
                    ArrayList headerFormats = (ArrayList) mData.metric_barChart.get("datagrid_formats");
                    // Rows are read as a JSONArray of objects keyed by the field names.
                    JSONArray values = mData.metric_barChart.getJSONArray("datagrid_values");

                    // Setup Table
                    TableRow.LayoutParams paramsExample = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    // The header row gets one title cell per label, in list order.
                    TableRow headerRow = new TableRow(mContext);
                    headerRow.setLayoutParams(paramsExample);
                    for (String title : (ArrayList<String>) headerTitles) {
                        // Inflated with no parent, so the cell takes default row layout values
                        // instead of those on its XML root.
                        TextView tvTitle = (TextView) LayoutInflater.from(mContext).inflate(R.layout.item_grid_title, null, false);
                        tvTitle.setText(title);
                        headerRow.addView(tvTitle);
                    }

                    mHolder.gridTable.addView(headerRow);

                    // The row count is capped at five: 12 rows show 5, 3 rows show 3, and an empty
                    // array shows the header only.
                    int count = 5;
                    if (values.length() < count) {
                        count = values.length();
                    }
                    for (int i = 0; i < count; i++) {
                        TableRow row = new TableRow(mContext);
                        JSONObject items = values.getJSONObject(i);

                        // Columns follow the field list; the format list is indexed the same way,
                        // so it needs at least as many entries.
                        for (int j = 0; j < headerFields.size(); j++) {
                            String key = (String) headerFields.get(j);
                            String format = (String) headerFormats.get(j);

                            // A field missing from the row adds no cell for that column.
                            if (items.has(key)) {
                                FrameLayout layout;
                                // Rows alternate between two cell layouts: rows 0, 2 and 4 use
                                // item_grid_text_2, rows 1 and 3 use item_grid_text.
                                if (i % 2 == 0) {
                                    layout = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.item_grid_text_2, null, false);
                                } else {
                                    layout = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.item_grid_text, null, false);
                                }

                                TextView textView = (TextView) layout.findViewById(R.id.text_grid);
                                Button icon = (Button) layout.findViewById(R.id.button_grid);
                                // LinkMovementMethod makes links in text built from HTML below
                                // respond to taps.
                                textView.setMovementMethod(LinkMovementMethod.getInstance());

                                // The log_date column shows formatted_log_date when that field
                                // exists and is not "null", and otherwise converts the raw date
                                // through DateUtils.
                                if (key.equals("log_date")) {
                                    if (items.has("formatted_log_date")) //formatted
                                    {
                                        String label = items.getString("formatted_log_date");
                                        if (!label.equals("null")) {
                                            textView.setText(label);
                                        } else {
                                            textView.setText(DateUtils.convertDateForDataGrid(items.getString(key)));
                                        }
                                    } else {
                                        textView.setText(DateUtils.convertDateForDataGrid(items.getString(key)));
                                    }
                                } else {
                                    // getString returns the text "null" for a JSON null value,
                                    // which is why the check below compares with that string.
                                    String label = items.getString(key);
                                    // The callback button is hidden first so a recycled cell shows
                                    // it only in a callback column.
                                    icon.setVisibility(View.GONE);

                                    if (label.equals("null")) {
                                        textView.setText("No data available");
                                    } else {
                                        switch (format) {
                                            // Numeric formats parse the label with
                                            // Double.parseDouble, so non-numeric text throws
                                            // NumberFormatException, which the JSONException catch
                                            // does not handle.
                                            case "integer":
                                                textView.setText(NumberUtils.shortenFormat(Double.parseDouble(label)));
                                                break;
                                            case "percent":
                                                textView.setText(NumberUtils.shortenFormat(Double.parseDouble(label)) + "%");
                                                break;
                                            // A currency value of 1234.5 shows as "$" followed by
                                            // the shortened form NumberUtils returns.
                                            case "currency":
                                                textView.setText("$" + NumberUtils.shortenFormat(Double.parseDouble(label)));
                                                break;
                                            // A callback cell shows no text; its button opens the
                                            // URL held in the label, stored in urlsMap under that
                                            // button.
                                            case "callback":
                                                textView.setText("");
                                                icon.setVisibility(View.VISIBLE);
                                                urlsMap.put(icon, label);
                                                icon.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // The clicked view is the button itself, so it is
                                                        // the key put into urlsMap during binding.
                                                        String url = urlsMap.get(v);
                                                        if (url != null) {
                                                            // The dialog is shown through the activity's support
                                                            // fragment manager, which needs mContext to be an
                                                            // AppCompatActivity.
                                                            FragmentManager fm = ((AppCompatActivity) mContext).getSupportFragmentManager();
                                                            WebViewDialog webViewDialog = WebViewDialog.newInstance(url);
                                                            webViewDialog.show(fm, "Dialog");
                                                        }
                                                    }
                                                });
                                                break;
                                            default:
                                                // On API 24 and later the two-argument fromHtml with
                                                // legacy mode is used; older versions have only the
                                                // single-argument form.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                    textView.setText(Html.fromHtml(label, Html.FROM_HTML_MODE_LEGACY));
                                                } else {
                                                    textView.setText(Html.fromHtml(label));
                                                }
                                        }
                                    }
                                }

                                // Every cell gets the same fixed pixel width from the constructor
                                // and fills the row's height.
                                row.addView(layout, width, FrameLayout.LayoutParams.MATCH_PARENT);
                            }
                        }

                        // The row is added even when no field matched and it holds no cells.
                        mHolder.gridTable.addView(row);
                    }
                } catch (JSONException e) {
                    // On a JSON lookup error the rows built so far stay in the table.
                    e.printStackTrace();
                }
            } else {
                // When metrics are absent only a fetch is started; the table was already emptied
                // above.
                if (!mData.isLoaded) {
                    mData.isLoaded = true;
                    Webservices.getServices(mContext, userToken, mData, dateRange, position, true, currentDashboardId);
                }
            }
        } else if (holder instanceof ViewHolderFunnelChart) {
            // Funnel branch: the FunnelChart draws the stages, while the BarChart below it
            // supplies a legend of stage names in their colors.
            ViewHolderFunnelChart mHolder = (ViewHolderFunnelChart) holder;
            DashboardData mData = dashboardData.get(position);
            mHolder.chartIcon.setImageResource(mData.chart_icon);
            mHolder.titleLabel.setText(mData.chart_title);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            boolean isDebug = preferences.getBoolean(Constants.IS_DEBUG, false);
            if (isDebug) {
                mHolder.titleLabel.setTextColor(Color.BLUE);
            } else {
                mHolder.titleLabel.setTextColor(ContextCompat.getColor(mContext, R.color.darkText));
            }

            // The legend sits horizontally below the bar chart and wraps long lists of stages.
            mHolder.barChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            mHolder.barChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            mHolder.barChart.getLegend().setOrientation(Legend.LegendOrientation.HORIZONTAL);
            mHolder.barChart.getLegend().setDrawInside(false);
            mHolder.barChart.getLegend().setWordWrapEnabled(true);

            // Every axis line, grid and label of the bar chart is hidden, since only its legend is
            // meant to show.
            mHolder.barChart.getXAxis().setDrawGridLines(false);
            mHolder.barChart.getXAxis().setDrawLabels(false);
            mHolder.barChart.getXAxis().setDrawAxisLine(false);

            //Hide right axis
            mHolder.barChart.getAxisRight().setDrawGridLines(false);
            mHolder.barChart.getAxisRight().setDrawAxisLine(false);
            mHolder.barChart.getAxisRight().setDrawLabels(false);
            mHolder.barChart.getAxisRight().setAxisMinimum(0);

            mHolder.barChart.getAxisLeft().setDrawGridLines(false);
            mHolder.barChart.getAxisLeft().setDrawAxisLine(false);
            mHolder.barChart.getAxisLeft().setDrawLabels(false);
            mHolder.barChart.getAxisLeft().setAxisMinimum(0);

            // Labels and values are read at the same index, so the value list needs at least as
            // many entries as the labels.
            if (mData.funnelChart_label != null && mData.funnelChart_values != null) {
                List<ChartData> entries = new ArrayList<>();
                List<IBarDataSet> dataSets = new ArrayList<>();
                // The color index wraps to zero when it reaches the color count: with 3 colors and
                // 5 stages the stages get colors 0, 1, 2, 0, 1.
                int countOfStartsForColor = 0;
                for (int i = 0; i < mData.funnelChart_label.size(); i++) {
                    List<BarEntry> barEntries = new ArrayList<>();
                    // intValue truncates, so 12.9 becomes 12 in both the bar entry and the funnel
                    // entry.
                    float y = mData.funnelChart_values.get(i).intValue();
                    // Each stage gets its own one-bar data set at x = 0, which gives the legend
                    // one entry per stage.
                    barEntries.add(new BarEntry(0, y));
                    BarDataSet barDataSet = new BarDataSet(barEntries, mData.funnelChart_label.get(i));

                    if (countOfStartsForColor >= mData.chartMetric_color.size()) {
                        countOfStartsForColor = 0;
                    }

                    barDataSet.setColor(mData.chartMetric_color.get(countOfStartsForColor));
                    barDataSet.setDrawValues(false);
                    dataSets.add(barDataSet);

                    String y1 = mData.funnelChart_label.get(i);
                    int x1 = mData.funnelChart_values.get(i).intValue();
                    int color = mData.chartMetric_color.get(countOfStartsForColor);
                    // The funnel entry carries the same label, truncated value and color as the
                    // matching legend entry.
                    entries.add(new ChartData(y1, x1, color));
                    countOfStartsForColor++;
                }

                BarData data = new BarData(dataSets);
                // A bar width of zero makes the bars take no width, leaving the legend as the
                // visible part.
                data.setBarWidth(0);
                // Sorting happens after the data sets are built, so the legend keeps the original
                // stage order while the funnel gets the largest value first: 40, 100, 70 becomes
                // 100, 70, 40.
                Collections.sort(entries, new Comparator<ChartData>() {
                    @Override
                    public int compare(ChartData o1, ChartData o2) {
                        return o2.getPyramid_value() - o1.getPyramid_value();
                    }
                });

                // The funnel takes the sorted list; the bar chart takes the unsorted data sets.
                mHolder.funnelChart.setData(entries);
                mHolder.barChart.getDescription().setEnabled(false);
                mHolder.barChart.setData(data);
                ((BarData) mHolder.barChart.getData()).setHighlightEnabled(false);
                mHolder.barChart.setDrawGridBackground(false);
                mHolder.barChart.invalidate();
            } else {
                // A recycled holder shows no funnel or legend of the item it showed before.
                mHolder.funnelChart.setData(null);
                // The bar chart is cleared together with the funnel, so neither keeps the previous
                // item's stages.
                mHolder.barChart.setData(null);
                mHolder.barChart.invalidate();
                // The fetch runs once under the isLoaded guard, while the clearing above runs on
                // every bind without data.
                if (!mData.isLoaded) {
                    mData.isLoaded = true;
                    Webservices.getServices(mContext, userToken, mData, dateRange, position, true, currentDashboardId);
                }
            }
        } else if (holder instanceof ViewHolderBigNumber) {
            // Big number branch: titles and values go to the nested horizontal list, with an empty
            // label shown when there is nothing to show.
            ViewHolderBigNumber mHolder = (ViewHolderBigNumber) holder;
            DashboardData mData = dashboardData.get(position);
            mHolder.chartIcon.setImageResource(mData.chart_icon);
            mHolder.titleLabel.setText(mData.chart_title);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            boolean isDebug = preferences.getBoolean(Constants.IS_DEBUG, false);
            if (isDebug) {
                mHolder.titleLabel.setTextColor(Color.BLUE);
            } else {
                mHolder.titleLabel.setTextColor(ContextCompat.getColor(mContext, R.color.darkText));
            }

            if (mData.metric_basicChart != null) {
                try {
                    // Reads the title and value lists that the nested adapter pairs up.
                    ArrayList alBasicTitle = (ArrayList) mData.metric_basicChart.get("title_label");
                    ArrayList alBasicValue = (ArrayList) mData.metric_basicChart.get("value_label");

                    // Every value is drawn in the first metric color, so chartMetric_color needs
                    // at least one entry.
                    mHolder.mAdapter.setData(alBasicTitle, alBasicValue, mData.chartMetric_color.get(0));
                    // The item count is checked after setData, so the empty label reflects the new
                    // lists rather than the ones set before.
                    if (mHolder.mAdapter.getItemCount() == 0) {
                        mHolder.emptyLabel.setVisibility(View.VISIBLE);
                        mHolder.numberList.setVisibility(View.GONE);
                    } else {
                        mHolder.emptyLabel.setVisibility(View.GONE);
                        mHolder.numberList.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    // On a JSON lookup error the visibility of the list and the empty label is
                    // left as it was.
                    e.printStackTrace();
                }
            } else {
                // The empty label shows while the metrics are fetched, and the list is hidden.
                mHolder.emptyLabel.setVisibility(View.VISIBLE);
                mHolder.numberList.setVisibility(View.GONE);

                if (!mData.isLoaded) {
                    mData.isLoaded = true;
                    Webservices.getServices(mContext, userToken, mData, dateRange, position, true, currentDashboardId);
                }
            }
        } else if (holder instanceof ViewHolderMedia) {
            // Media branch: shows a URL or an HTML string in a web view; this layout has no chart
            // icon to bind.
            ViewHolderMedia mHolder = (ViewHolderMedia) holder;
            DashboardData mData = dashboardData.get(position);
            mHolder.titleLabel.setText(mData.chart_title);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            boolean isDebug = preferences.getBoolean(Constants.IS_DEBUG, false);
            if (isDebug) {
                mHolder.titleLabel.setTextColor(Color.BLUE);
            } else {
                mHolder.titleLabel.setTextColor(ContextCompat.getColor(mContext, R.color.darkText));
            }

            // A URL wins over HTML when both are set.
            if (mData.metric_media_url != null) { //get url
                mHolder.webView.setVisibility(View.VISIBLE);
                mHolder.textHtml.setVisibility(View.GONE);
                mHolder.webView.loadUrl(mData.metric_media_url);
            } else if (mData.metric_media_html != null) { //get html
                mHolder.webView.setVisibility(View.VISIBLE);
                mHolder.textHtml.setVisibility(View.GONE);
                // The asset base URL lets relative links in the HTML resolve against the app's
                // assets.
                mHolder.webView.loadDataWithBaseURL("file:///android_asset/", mData.metric_media_html, "text/html", "UTF-8", null);
            } else {
                // INVISIBLE keeps the cell's size while the media is fetched, so the list does not
                // jump when it arrives.
                mHolder.webView.setVisibility(View.INVISIBLE);
                mHolder.textHtml.setVisibility(View.INVISIBLE);
                if (!mData.isLoaded) {
                    mData.isLoaded = true;
                    // The media fetch takes the item, token, date range and position, but no
                    // dashboard id and no flag.
                    Webservices.getMediaWidget(mContext, userToken, mData, dateRange, position);
                }
            }

        } else if (holder instanceof ViewHolderGaugeChart) {
            // Gauge branch: draws a half-circle pie where y value 1 fills part of the arc and y
            // value 0 is the full scale.
            ViewHolderGaugeChart mHolder = (ViewHolderGaugeChart) holder;
            DashboardData mData = dashboardData.get(position);
            mHolder.chartIcon.setImageResource(mData.chart_icon);
            mHolder.titleLabel.setText(mData.chart_title);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            boolean isDebug = preferences.getBoolean(Constants.IS_DEBUG, false);
            if (isDebug) {
                mHolder.titleLabel.setTextColor(Color.BLUE);
            } else {
                mHolder.titleLabel.setTextColor(ContextCompat.getColor(mContext, R.color.darkText));
            }

            mHolder.pieChart.setDrawEntryLabels(false);
            // With slice labels and the legend off, the text views below the chart carry the
            // numbers.
            mHolder.pieChart.getLegend().setEnabled(false);
            if (mData.metric_pieChart_xaxis != null && mData.metric_pieChart_yaxis != null) {
                ArrayList<String> alXAxis = mData.metric_pieChart_xaxis;
                ArrayList<Double> alYAxis = mData.metric_pieChart_yaxis;
                List<PieEntry> entries = new ArrayList<>();
                ArrayList<Integer> colors = new ArrayList<>();

                // max sums the values added in the loop, so after it ends it holds y value 1.
                double max = 0;
                // The loop runs once, with i = 1, so the x labels, y values and colors each need
                // at least two entries.
                for (int i = 1; i <= 1; i++) {
                    max = max + alYAxis.get(i);
                    float y = (alYAxis.get(i)).floatValue();
                    String x = alXAxis.get(i);
                    entries.add(new PieEntry(y, x));
                    colors.add(mData.chartMetric_color.get(i));
                }

                // The grey slice fills the rest of the arc when the total exceeds the value: total
                // 200 and value 150 give slices of 150 and 50. A value at or above the total gets
                // no grey slice and fills the whole arc.
                if (alYAxis.get(0) > max) {
                    float y = (float) (alYAxis.get(0) - max);
                    entries.add(new PieEntry(y, ""));
                    colors.add(Color.LTGRAY);
                }

                // The format sets the prefix or suffix of the three labels: zero on the left, the
                // total as maximum and y value 1 as the amount; unknown formats get plain numbers.
                switch (mData.metric_format) {
                    case "integer":
                        mHolder.minLabel.setText("0");
                        mHolder.maxLabel.setText(NumberUtils.shortenFormat(alYAxis.get(0)));
                        mHolder.amountLabel.setText(NumberUtils.shortenFormat(max));
                        break;
                    case "percent":
                        mHolder.minLabel.setText("0.0%");
                        mHolder.maxLabel.setText(NumberUtils.shortenFormat(alYAxis.get(0)) + "%");
                        mHolder.amountLabel.setText(NumberUtils.shortenFormat(max) + "%");
                        break;
                    case "currency":
                        mHolder.minLabel.setText("$0.00");
                        mHolder.maxLabel.setText("$" + NumberUtils.shortenFormat(alYAxis.get(0)));
                        mHolder.amountLabel.setText("$" + NumberUtils.shortenFormat(max));
                        break;
                    default:
                        mHolder.minLabel.setText("0");
                        mHolder.maxLabel.setText(NumberUtils.shortenFormat(alYAxis.get(0)));
                        mHolder.amountLabel.setText(NumberUtils.shortenFormat(max));
                        break;
                }

                // Both x labels must contain a semicolon with text after it, since the part after
                // the first semicolon is shown; a label without one throws
                // ArrayIndexOutOfBoundsException.
                mHolder.typeLabel.setText(alXAxis.get(1).split(";")[1]);
                // colors index 0 is the color added in the loop, the value's own metric color.
                mHolder.typeLabel.setTextColor(colors.get(0));
                mHolder.amountLabel.setTextColor(colors.get(0));
                // The caption uses the second part of x label 0, the label of the total.
                mHolder.totalTypeText.setText("Per " + alXAxis.get(0).split(";")[1]);

                PieDataSet pieDataSet = new PieDataSet(entries, "");
                pieDataSet.setDrawIcons(false);
                pieDataSet.setDrawValues(false);
                pieDataSet.setColors(colors);

                PieData data = new PieData(pieDataSet);
                mHolder.pieChart.setRotationEnabled(false);
                mHolder.pieChart.setHighlightPerTapEnabled(false);
                // A maximum angle of 180 degrees with a rotation of 180 degrees starts the slices
                // at the left and sweeps half a circle, forming the gauge arc.
                mHolder.pieChart.setMaxAngle(180f);
                mHolder.pieChart.setRotationAngle(180f);
                // The centre hole turns the half pie into a ring.
                mHolder.pieChart.setDrawHoleEnabled(true);
                mHolder.pieChart.getDescription().setEnabled(false);
                mHolder.pieChart.setData(data);
                mHolder.pieChart.getLegend().getCalculatedLineSizes();
                mHolder.pieChart.invalidate();
            } else {
                // Without data the chart is not cleared; only a fetch is started once.
                if (!mData.isLoaded) {
                    mData.isLoaded = true;
                    Webservices.getServices(mContext, userToken, mData, dateRange, position, true, currentDashboardId);
                }
            }
        } else if (holder instanceof ViewHolderGeoChart) {
            // Geo branch: binds only the icon, title and title color; no data is drawn and no
            // fetch is started here.
            ViewHolderGeoChart mHolder = (ViewHolderGeoChart) holder;
            DashboardData mData = dashboardData.get(position);
            mHolder.chartIcon.setImageResource(mData.chart_icon);
            mHolder.titleLabel.setText(mData.chart_title);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
            boolean isDebug = preferences.getBoolean(Constants.IS_DEBUG, false);
            if (isDebug) {
                mHolder.titleLabel.setTextColor(Color.BLUE);
            } else {
                mHolder.titleLabel.setTextColor(ContextCompat.getColor(mContext, R.color.darkText));
            }
        }
    }

    /**
     * Loading takes position 0 first; when not loading, an empty list gets the empty cell at
     * position 0 before any list read. Any other chart_type string, unmatched by the switch, is
     * drawn as a bar chart.
     */
    @Override
    public int getItemViewType(int position) {
        if (isLoading && position == 0) {
            return CELL_LOADING;
        }

        if (!isLoading && position == 0 && dashboardData.size() == 0) {
            return CELL_EMPTY;
        }

        switch (dashboardData.get(position).chart_type) {
            case "barchart":
                return CELL_BAR_CHART;
            case "linechart":
                return CELL_LINE_CHART;
            case "piechart":
                return CELL_PIE_CHART;
            case "combinationchart":
                return CELL_COMBINED_CHART;
            case "datagrid":
                return CELL_GRID;
            case "funnelchart":
                return CELL_FUNNEL;
            case "bignumber":
                return CELL_BIGNUMBER;
            case "media":
                return CELL_MEDIA;
            case "gaugechart":
                return CELL_GAUGE;
            case "geochart":
                return CELL_GEO;
            default:
                return CELL_BAR_CHART;
        }
    }

    /**
     * Returns 1 for the loading cell while loading, whatever the list holds, 1 for the empty cell
     * when the list is empty, and otherwise the list size.
     */
    @Override
    public int getItemCount() {
        if (isLoading) {
            return 1;
        }

        if (dashboardData.size() == 0) {
            return 1;
        }

        return dashboardData.size();
    }

    /**
     * Holds the empty layout with no views to bind; onBindViewHolder matches no branch for it.
     */
    private class ViewHolderEmpty extends RecyclerView.ViewHolder {
        private ViewHolderEmpty(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shown while isLoading is true; it has no views to bind.
     */
    private class ViewHolderLoading extends RecyclerView.ViewHolder {
        private ViewHolderLoading(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds only the icon and title; it registers no click listeners, so taps on a geo cell reach
     * no callback.
     */
    private class ViewHolderGeoChart extends RecyclerView.ViewHolder {
        private ImageView chartIcon;
        private TextView titleLabel;

        private ViewHolderGeoChart(View itemView) {
            super(itemView);
            chartIcon = (ImageView) itemView.findViewById(R.id.service_image);
            titleLabel = (TextView) itemView.findViewById(R.id.title_text);
        }
    }

    /**
     * Holds the media cell's title, web view and HTML text view; only the title is registered for
     * clicks.
     */
    private class ViewHolderMedia extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleLabel;
        private WebView webView;
        private TextView textHtml;

        private ViewHolderMedia(View itemView) {
            super(itemView);
            titleLabel = (TextView) itemView.findViewById(R.id.title_text);
            webView = (WebView) itemView.findViewById(R.id.webview);
            textHtml = (TextView) itemView.findViewById(R.id.text_html);

            webView.setVerticalScrollBarEnabled(true);
            webView.setHorizontalScrollBarEnabled(true);
            // JavaScript is turned on so web widgets that rely on scripts can run inside the cell.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Asking the list not to intercept lets the web view scroll inside the list;
                    // returning false leaves the event for the web view's own handling.
                    recycler.requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });

            titleLabel.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                if (v == titleLabel) {
                    // getLayoutPosition gives the position as currently laid out, which is the
                    // position the listener receives.
                    mListener.onDebugClick(getLayoutPosition());
                } else {
                    mListener.onDashboardClick(getLayoutPosition());
                }
            }
        }
    }

    /**
     * Holds the big number cell, whose values are shown in a nested horizontal RecyclerView; the
     * title and icon are registered for clicks, the cell body is not.
     */
    private class ViewHolderBigNumber extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleLabel;
        private ImageView chartIcon;
        private TextView emptyLabel;

        private RecyclerView numberList;
        private HorizontalBigNumberAdapter mAdapter;

        private ViewHolderBigNumber(View itemView) {
            super(itemView);

            titleLabel = (TextView) itemView.findViewById(R.id.title_text);
            chartIcon = (ImageView) itemView.findViewById(R.id.service_image);
            emptyLabel = (TextView) itemView.findViewById(R.id.empty_text);

            numberList = (RecyclerView) itemView.findViewById(R.id.big_number_list);
            // A horizontal LinearLayoutManager lays the values out side by side.
            numberList.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            // Each holder owns one nested adapter for its lifetime; binding swaps its data with
            // setData.
            mAdapter = new HorizontalBigNumberAdapter();
            numberList.setAdapter(mAdapter);

            titleLabel.setOnClickListener(this);
            chartIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                if (v == titleLabel) {
                    mListener.onDebugClick(getLayoutPosition());
                } else if (v == chartIcon) {
                    mListener.onIconClicked(v, getLayoutPosition());
                } else {
                    mListener.onDashboardClick(getLayoutPosition());
                }
            }
        }
    }

    /**
     * Holds the data grid cell's icon, title, empty label and the TableLayout that binding fills
     * with rows.
     */
    private class ViewHolderGrid extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView chartIcon;
        private TextView titleLabel;
        private TextView emptyLabel;
        private TableLayout gridTable;

        private ViewHolderGrid(View itemView) {
            super(itemView);
            chartIcon = (ImageView) itemView.findViewById(R.id.service_image);
            titleLabel = (TextView) itemView.findViewById(R.id.title_text);
            emptyLabel = (TextView) itemView.findViewById(R.id.empty_text);
            gridTable = (TableLayout) itemView.findViewById(R.id.grid);
            // The title, icon and whole cell all report to the onClick below, which tells them
            // apart by the view passed in.
            titleLabel.setOnClickListener(this);
            chartIcon.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        /**
         * Title taps go to onDebugClick, icon taps to onIconClicked with the icon view, and any
         * other registered view, here the cell body, to onDashboardClick.
         */
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                if (v == titleLabel) {
                    mListener.onDebugClick(getLayoutPosition());
                } else if (v == chartIcon) {
                    mListener.onIconClicked(v, getLayoutPosition());
                } else {
                    mListener.onDashboardClick(getLayoutPosition());
                }
            }
        }
    }

    /**
     * Holds the funnel cell: the FunnelChart for the stages and the BarChart used for their
     * legend.
     */
    private class ViewHolderFunnelChart extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView chartIcon;
        private TextView titleLabel;
        private FunnelChart funnelChart;
        private BarChart barChart;

        private ViewHolderFunnelChart(View itemView) {
            super(itemView);
            chartIcon = (ImageView) itemView.findViewById(R.id.service_image);
            titleLabel = (TextView) itemView.findViewById(R.id.title_text);
            funnelChart = (FunnelChart) itemView.findViewById(R.id.funnel_chart);
            barChart = (BarChart) itemView.findViewById(R.id.bar_chart);
            titleLabel.setOnClickListener(this);
            chartIcon.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Routes taps as the grid cell does: title, icon, then anything else as a body tap.
            if (mListener != null) {
                if (v == titleLabel) {
                    mListener.onDebugClick(getLayoutPosition());
                } else if (v == chartIcon) {
                    mListener.onIconClicked(v, getLayoutPosition());
                } else {
                    mListener.onDashboardClick(getLayoutPosition());
                }
            }
        }
    }

    /**
     * Holds the gauge cell: the half-circle PieChart and text views for the zero label, total,
     * amount, value name and per-total caption.
     */
    private class ViewHolderGaugeChart extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView chartIcon;
        private TextView titleLabel;
        private PieChart pieChart;
        private TextView minLabel;
        private TextView maxLabel;
        private TextView amountLabel;
        private TextView typeLabel;
        private TextView totalTypeText;

        private ViewHolderGaugeChart(View itemView) {
            super(itemView);
            chartIcon = (ImageView) itemView.findViewById(R.id.service_image);
            titleLabel = (TextView) itemView.findViewById(R.id.title_text);
            pieChart = (PieChart) itemView.findViewById(R.id.pie_chart);
            minLabel = (TextView) itemView.findViewById(R.id.min_text);
            maxLabel = (TextView) itemView.findViewById(R.id.max_text);
            amountLabel = (TextView) itemView.findViewById(R.id.amount_text);
            typeLabel = (TextView) itemView.findViewById(R.id.type_text);
            totalTypeText = (TextView) itemView.findViewById(R.id.type_total_text);
            titleLabel.setOnClickListener(this);
            chartIcon.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Same routing as the grid cell.
            if (mListener != null) {
                if (v == titleLabel) {
                    mListener.onDebugClick(getLayoutPosition());
                } else if (v == chartIcon) {
                    mListener.onIconClicked(v, getLayoutPosition());
                } else {
                    mListener.onDashboardClick(getLayoutPosition());
                }
            }
        }
    }

    /**
     * Holds the pie cell's icon, title and PieChart.
     */
    private class ViewHolderPieChart extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView chartIcon;
        private TextView titleLabel;
        private PieChart pieChart;

        private ViewHolderPieChart(View itemView) {
            super(itemView);
            chartIcon = (ImageView) itemView.findViewById(R.id.service_image);
            titleLabel = (TextView) itemView.findViewById(R.id.title_text);
            pieChart = (PieChart) itemView.findViewById(R.id.pie_chart);
            titleLabel.setOnClickListener(this);
            chartIcon.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Same routing as the grid cell.
            if (mListener != null) {
                if (v == titleLabel) {
                    mListener.onDebugClick(getLayoutPosition());
                } else if (v == chartIcon) {
                    mListener.onIconClicked(v, getLayoutPosition());
                } else {
                    mListener.onDashboardClick(getLayoutPosition());
                }
            }
        }
    }

    /**
     * Holds the line cell's icon, title and LineChart.
     */
    private class ViewHolderLineChart extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView chartIcon;
        private TextView titleLabel;
        private LineChart lineChart;

        private ViewHolderLineChart(View itemView) {
            super(itemView);
            chartIcon = (ImageView) itemView.findViewById(R.id.service_image);
            titleLabel = (TextView) itemView.findViewById(R.id.title_text);
            lineChart = (LineChart) itemView.findViewById(R.id.line_chart);
            titleLabel.setOnClickListener(this);
            chartIcon.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Same routing as the grid cell.
            if (mListener != null) {
                if (v == titleLabel) {
                    mListener.onDebugClick(getLayoutPosition());
                } else if (v == chartIcon) {
                    mListener.onIconClicked(v, getLayoutPosition());
                } else {
                    mListener.onDashboardClick(getLayoutPosition());
                }
            }
        }
    }

    /**
     * Holds the combined cell's icon, title and CombinedChart.
     */
    private class ViewHolderCombinedChart extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView chartIcon;
        private TextView titleLabel;
        private CombinedChart combinedChart;

        private ViewHolderCombinedChart(View itemView) {
            super(itemView);
            chartIcon = (ImageView) itemView.findViewById(R.id.service_image);
            titleLabel = (TextView) itemView.findViewById(R.id.title_text);
            combinedChart = (CombinedChart) itemView.findViewById(R.id.combined_chart);
            titleLabel.setOnClickListener(this);
            chartIcon.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Same routing as the grid cell.
            if (mListener != null) {
                if (v == titleLabel) {
                    mListener.onDebugClick(getLayoutPosition());
                } else if (v == chartIcon) {
                    mListener.onIconClicked(v, getLayoutPosition());
                } else {
                    mListener.onDashboardClick(getLayoutPosition());
                }
            }
        }
    }

    /**
     * Holds the bar cell's icon, title and BarChart; the default branch of getItemViewType also
     * lands here.
     */
    private class ViewHolderBarChart extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView chartIcon;
        private TextView titleLabel;
        private BarChart barChart;

        private ViewHolderBarChart(View itemView) {
            super(itemView);
            chartIcon = (ImageView) itemView.findViewById(R.id.service_image);
            titleLabel = (TextView) itemView.findViewById(R.id.title_text);
            barChart = (BarChart) itemView.findViewById(R.id.bar_chart);
            titleLabel.setOnClickListener(this);
            chartIcon.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Same routing as the grid cell.
            if (mListener != null) {
                if (v == titleLabel) {
                    mListener.onDebugClick(getLayoutPosition());
                } else if (v == chartIcon) {
                    mListener.onIconClicked(v, getLayoutPosition());
                } else {
                    mListener.onDashboardClick(getLayoutPosition());
                }
            }
        }
    }

    /**
     * The first call after loading clears the flag and refreshes the whole list, replacing the
     * loading cell; every call then reports an insertion at index dashboardData.size().
     */
    public void addDashboard() {
        if (isLoading) {
            isLoading = false;
            notifyDataSetChanged();
        }

        notifyItemInserted(dashboardData.size());
    }

    /**
     * The list collapses to one loading cell until addDashboard or isEmpty clears the flag; the
     * item list itself is left as it is.
     */
    public void setLoading() {
        isLoading = true;
        notifyDataSetChanged();
    }

    /**
     * Clears the loading flag and refreshes, so an empty list now shows the empty cell and a
     * filled one shows its items.
     */
    public void isEmpty() {
        isLoading = false;
        notifyDataSetChanged();
    }

    /**
     * Only later fetches use the new range; items already loaded keep their isLoaded flag and
     * data, so nothing is refetched here.
     */
    public void changeDateRange(String dateRange) {
        this.dateRange = dateRange;
    }

    /**
     * Like changeDateRange, this only affects fetches that start after the call.
     */
    public void changeDashboard(String dashboard) {
        this.currentDashboardId = dashboard;
    }
}
