/*
 * Binds TileData items to item_tile cells and tracks one selected position. The selected cell
 * shows the highlighted icon and has its view's selected state set. A tap moves the selection
 * through setSelectedPos, which rebinds every cell, and then reports the position to the listener.
 * Callers can also move the selection with setSelectedPos or replace the tiles with setTileData,
 * which leaves the selected index unchanged.
 */
package com.talmetec.tapclicks.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.models.TileData;

import java.util.ArrayList;

/**
 * The tiles of an overview card in a row: title, value and change, with the selected tile's
 * highlighted icon. A tap selects the tile and tells the listener.
 */
public class HorizontalTileAdapter extends RecyclerView.Adapter<HorizontalTileAdapter.ViewHolder> {

    private ArrayList<TileData> items = new ArrayList<>();
    /**
     * Index into items, starting on the first tile. It is not checked against the list size, so an
     * index past the end highlights no cell.
     */
    private int selectedPos = 0;
    private OnTileClickListener mListener;

    public interface OnTileClickListener {
        void onTileClick(int position);
    }

    public HorizontalTileAdapter(OnTileClickListener listener) {
        mListener = listener;
    }

    /**
     * Returns the adapter's own list, not a copy; changes made through it show only after a notify
     * call.
     */
    public ArrayList<TileData> getItems() {
        return items;
    }

    public void setTileData(ArrayList<TileData> tileData) {
        items = tileData;
        notifyDataSetChanged();
    }

    public void setSelectedPos(int position) {
        selectedPos = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list passed to setTileData counts as empty instead of failing here.
        return items == null ? 0 : items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tile, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TileData tile = items.get(position);
        holder.titleLabel.setText(tile.tile_title);
        holder.valueLabel.setText(tile.tile_value);
        holder.percentageLabel.setText(tile.tile_percentage);
        // The icon and the selected flag are set on every bind, so a recycled cell drops any
        // highlight it showed for another position.
        holder.iconImage.setImageResource(position == selectedPos ? tile.tile_icon_highlighted : tile.tile_icon);
        holder.itemView.setSelected(position == selectedPos);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleLabel, valueLabel, percentageLabel;
        private ImageView iconImage;

        private ViewHolder(View itemView) {
            super(itemView);
            titleLabel = itemView.findViewById(R.id.title_text);
            valueLabel = itemView.findViewById(R.id.amount_text);
            percentageLabel = itemView.findViewById(R.id.type_text);
            iconImage = itemView.findViewById(R.id.service_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The selection moves first and all cells are rebound; the listener then receives the
            // same layout position.
            setSelectedPos(getLayoutPosition());
            if (mListener != null)
                mListener.onTileClick(getLayoutPosition());
        }
    }
}
