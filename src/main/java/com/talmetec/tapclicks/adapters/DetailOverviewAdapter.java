/*
 * Binds one item_overview card: the icon and the chosen tile's title, then a bar for each
 * horizontal value, whose height is the vertical value at the same index. tileSelected must be a
 * valid index into tile_data and stays fixed for the adapter's life. The view holder keeps its
 * views and forwards icon taps to OnOverviewClickListener when one is set.
 */
package com.talmetec.tapclicks.adapters;

import android.graphics.Color;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.custom_views.DateAxisFormatter;
import com.talmetec.tapclicks.custom_views.NumberAxisFormatter;
import com.talmetec.tapclicks.custom_views.NumberDataFormatter;
import com.talmetec.tapclicks.models.OverviewData;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail screen's single card: the chosen tile's series as bars, read from the data in place,
 * so notifyItemChanged(0) redraws it after a reload. A tap on the icon asks for the source options.
 */
public class DetailOverviewAdapter extends RecyclerView.Adapter<DetailOverviewAdapter.ViewHolder> {

    private OverviewData mData;
    private int tileSelected;
    private OnOverviewClickListener mListener;

    public interface OnOverviewClickListener {
        void onOptionsSelected();
    }

    public DetailOverviewAdapter(OverviewData data, int tileSelected, OnOverviewClickListener listener) {
        mData = data;
        this.tileSelected = tileSelected;
        mListener = listener;
    }

    @Override
    public int getItemCount() {
        // Always one card, whatever the data holds.
        return 1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_overview, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.chartIcon.setImageResource(mData.chart_icon);
        holder.titleLabel.setText(mData.tile_data.get(tileSelected).tile_title);
        // The shared item_overview layout has a tile list that this screen hides.
        holder.tileList.setVisibility(View.GONE);
        // The left axis starts at zero and labels with NumberAxisFormatter; the right axis shows
        // no labels.
        holder.barChart.getAxisLeft().setAxisMinimum(0f);
        holder.barChart.getAxisLeft().setValueFormatter(new NumberAxisFormatter());
        holder.barChart.getAxisRight().setDrawLabels(false);
        holder.barChart.getDescription().setEnabled(false);
        // Cleared first, so when either list is null the chart shows empty rather than a series
        // from an earlier bind.
        holder.barChart.setData(null);

        if (mData.horizontal_value != null && mData.vertical_value != null) {
            List<BarEntry> barEntries = new ArrayList<>();
            // Bars use the index as x; vertical_value needs at least as many entries as
            // horizontal_value, and a null entry there fails on floatValue.
            for (int i = 0; i < mData.horizontal_value.size(); i++) {
                barEntries.add(new BarEntry(i, mData.vertical_value.get(i).floatValue()));
            }
            BarDataSet barDataSet = new BarDataSet(barEntries, mData.tile_data.get(tileSelected).tile_title);
            barDataSet.setColor(Color.WHITE);
            BarData barData = new BarData(barDataSet);
            barData.setValueFormatter(new NumberDataFormatter());
            // A width of 0.9 on x steps of 1 leaves a small gap between bars.
            barData.setBarWidth(0.9f);
            holder.barChart.setData(barData);
            // DateAxisFormatter gets horizontal_value so it can turn each bar index back into its
            // label.
            holder.barChart.getXAxis().setValueFormatter(new DateAxisFormatter(holder.barChart, mData.horizontal_value));
            holder.barChart.setFitBars(true);
        }
        // Redraws with the new series, or empty when the data was cleared.
        holder.barChart.invalidate();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleLabel;
        private AppCompatImageView chartIcon;
        private BarChart barChart;
        private RecyclerView tileList;

        private ViewHolder(View itemView) {
            super(itemView);
            titleLabel = itemView.findViewById(R.id.title_text);
            chartIcon = itemView.findViewById(R.id.service_image);
            barChart = itemView.findViewById(R.id.bar_chart);
            tileList = itemView.findViewById(R.id.tile_list);
            // Only the icon is clickable; taps on the chart or the title do nothing here.
            chartIcon.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null)
                mListener.onOptionsSelected();
        }
    }
}
