/*
 * Shows titles and values as two parallel arrays indexed by row position, followed by one Apply
 * row at position titles.length. The adapter keeps the values array it was given and writes picks
 * into it through setSelection, which also enables Apply and refreshes both rows. Row taps report
 * their layout position, which equals the array index because the option rows come first.
 */
package com.talmetec.tapclicks.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talmetec.tapclicks.R;

/**
 * One row per option (its title and the value picked for it), then an Apply row. Apply is enabled
 * from the start when applyEnabled is set, otherwise once a value has been picked.
 */
public class FilterLeadsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CELL_OPTION = 0, CELL_APPLY = 1;

    private String[] titles;
    private String[] values;
    private boolean applyEnabled;
    private OnFilterClickListener mListener;

    public interface OnFilterClickListener {
        void onOptionClick(int position);

        void onApplyFilter();
    }

    public FilterLeadsAdapter(String[] titles, String[] values, boolean applyEnabled, OnFilterClickListener listener) {
        this.titles = titles;
        this.values = values;
        this.applyEnabled = applyEnabled;
        this.mListener = listener;
    }

    /**
     * position must be below titles.length; any pick enables Apply, even one back to Any, which is
     * passed as null.
     */
    public void setSelection(int position, String value) {
        values[position] = value;
        applyEnabled = true;
        notifyItemChanged(position);
        // titles.length is the position of the Apply row, redrawn so its button picks up the
        // enabled state.
        notifyItemChanged(titles.length);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below titles.length are options; the one after them is Apply.
        return position < titles.length ? CELL_OPTION : CELL_APPLY;
    }

    @Override
    public int getItemCount() {
        return titles.length + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == CELL_APPLY) {
            return new ViewHolderApply(inflater.inflate(R.layout.item_filter_apply, parent, false));
        }
        return new ViewHolderOption(inflater.inflate(R.layout.item_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderOption) {
            ViewHolderOption option = (ViewHolderOption) holder;
            option.titleLabel.setText(titles[position]);
            option.valueLabel.setText(values[position] == null ? "Any" : values[position]);
        } else {
            ((ViewHolderApply) holder).applyButton.setEnabled(applyEnabled);
        }
    }

    private class ViewHolderOption extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView titleLabel, valueLabel;

        private ViewHolderOption(View itemView) {
            super(itemView);
            titleLabel = itemView.findViewById(R.id.title_text);
            valueLabel = itemView.findViewById(R.id.text_content);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The layout position equals the index into titles and values, since the option rows
            // start at 0.
            if (mListener != null)
                mListener.onOptionClick(getLayoutPosition());
        }
    }

    private class ViewHolderApply extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Button applyButton;

        private ViewHolderApply(View itemView) {
            super(itemView);
            // The root of item_filter_apply is itself the button, so the click listener goes on
            // it.
            applyButton = (Button) itemView;
            applyButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null)
                mListener.onApplyFilter();
        }
    }
}
