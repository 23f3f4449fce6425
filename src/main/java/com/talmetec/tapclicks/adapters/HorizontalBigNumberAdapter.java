/*
 * Shows pairs of a title and a value as item_tile cells, with only the value text tinted. setData
 * replaces both lists and the colour together and redraws every cell. The count is the shorter
 * list, so unmatched entries are dropped. Each cell's text is String.valueOf of the raw element,
 * so a null entry shows as "null".
 */
package com.talmetec.tapclicks.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmetec.tapclicks.R;

import java.util.ArrayList;

/**
 * The big numbers of a widget in a row, each value under its title in the widget's colour.
 */
public class HorizontalBigNumberAdapter extends RecyclerView.Adapter<HorizontalBigNumberAdapter.ViewHolder> {

    /**
     * Raw lists read by position: titles.get(i) is shown with values.get(i).
     */
    private ArrayList titles = new ArrayList();
    private ArrayList values = new ArrayList();
    private int color;

    public void setData(ArrayList titles, ArrayList values, int color) {
        this.titles = titles;
        this.values = values;
        this.color = color;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With 3 titles and 2 values this returns 2, so onBindViewHolder never indexes past the
        // end of either list.
        return Math.min(titles.size(), values.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tile, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.titleLabel.setText(String.valueOf(titles.get(position)));
        holder.valueLabel.setText(String.valueOf(values.get(position)));
        // Only the value takes the colour; the title keeps the colour from the layout.
        holder.valueLabel.setTextColor(color);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView titleLabel, valueLabel;

        private ViewHolder(View itemView) {
            super(itemView);
            titleLabel = itemView.findViewById(R.id.title_text);
            valueLabel = itemView.findViewById(R.id.amount_text);
        }
    }
}
