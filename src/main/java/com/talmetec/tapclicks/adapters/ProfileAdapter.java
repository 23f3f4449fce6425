/*
 * Builds a fixed six-row profile menu. Row 0 is a header showing the user's name and company. Rows
 * 1 to 5 are single-title entries whose taps report their position to OnItemClickListener, so the
 * listener and onBindViewHolder must agree on what each position means.
 */
package com.talmetec.tapclicks.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetec.tapclicks.R;

/**
 * The row count, the header at position 0 and the title for each position are all hard-coded
 * rather than taken from a list.
 */
public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CELL_HEADER = 0;
    private static final int CELL_SIMPLE = 1;

    private Context mContext;

    private OnItemClickListener mListener;

    /**
     * The three values are stored at construction and not refreshed, so changes need a new
     * adapter.
     */
    private String userName, company, imageUrl;

    /**
     * Receives adapter positions 1 to 5; the header row never calls it.
     */
    public interface OnItemClickListener{
        void onListItemClick(int position);
    }

    public ProfileAdapter (Context mContext, String userName, String company, String imageUrl, OnItemClickListener mListener){
        this.mContext = mContext;
        this.userName = userName;
        this.company = company;
        this.imageUrl = imageUrl;
        this.mListener = mListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType){
            case CELL_HEADER:
                View headerCell = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_profile_header, parent, false);
                // The header layout gets its own holder so that onBindViewHolder can tell it apart
                // by type.
                return new ProfileAdapter.ViewHolderHeader(headerCell);
            case CELL_SIMPLE:
                View simpleCell = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_profile, parent, false);
                return new ProfileAdapter.ViewHolderSimple(simpleCell);

            // Unknown view types fall back to the simple row layout.
            default:
                View defaultCell = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_profile, parent, false);
                return new ProfileAdapter.ViewHolderSimple(defaultCell);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branch is chosen by holder class rather than position, which gives the same result
        // because getItemViewType maps only position 0 to the header.
        if (holder instanceof ViewHolderHeader){
            ViewHolderHeader headerHolder = (ViewHolderHeader)holder;
            headerHolder.mName.setText(userName);
            headerHolder.mCompany.setText(company);
        } else {
            ViewHolderSimple simpleHolder = (ViewHolderSimple)holder;
            // The position picks the title; for example, position 3 shows the support title.
            // Positions outside 1 to 5 leave the title text unchanged.
            switch (position) {
                case 1:
                    simpleHolder.mTitle.setText(mContext.getResources().getString(R.string.title_notifications));
                    break;
                case 2:
                    simpleHolder.mTitle.setText(mContext.getResources().getString(R.string.title_about));
                    break;
                case 3:
                    simpleHolder.mTitle.setText(mContext.getResources().getString(R.string.title_support));
                    break;
                case 4:
                    simpleHolder.mTitle.setText(mContext.getResources().getString(R.string.title_privacy));
                    break;
                case 5:
                    simpleHolder.mTitle.setText(mContext.getResources().getString(R.string.title_signout));
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Six rows: the header plus the five titled entries listed in onBindViewHolder.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first row is the header.
        if (position == 0){
            return CELL_HEADER;
        } else {
            return CELL_SIMPLE;
        }
    }

    /**
     * Holds the header views; only the name and company are set in binding.
     */
    private class ViewHolderHeader extends RecyclerView.ViewHolder{

        private ImageView mImage;
        private TextView mName, mCompany;

        private ViewHolderHeader(View itemView) {
            super(itemView);
            mImage = (ImageView)itemView.findViewById(R.id.user_image);
            mName = (TextView)itemView.findViewById(R.id.name_text);
            mCompany = (TextView)itemView.findViewById(R.id.company_text);
        }

    }

    /**
     * Only simple rows register a click listener, so taps on the header are not reported.
     */
    private class ViewHolderSimple extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView mTitle;

        private ViewHolderSimple(View itemView) {
            super(itemView);
            mTitle = (TextView)itemView.findViewById(R.id.title_text);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null){
                // getLayoutPosition gives the row as currently laid out, 1 to 5 for these holders.
                mListener.onListItemClick(getLayoutPosition());
            }
        }

    }

}
