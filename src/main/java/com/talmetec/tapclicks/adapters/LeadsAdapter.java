/*
 * Feeds a RecyclerView with leads, choosing for each row between a loading spinner, an empty
 * message and a lead card. Two flags set the row count and row kinds: isLoading replaces the whole
 * list with one loading row, and loadingMore adds one loading row after the last lead. The caller
 * owns the list passed in and appends leads to it before calling addLead; setLoading is the one
 * place the adapter changes it, by clearing it. Taps on a card go back to the caller by position
 * through OnLeadClickListener, and setPlaying picks the row whose audio button shows the stop
 * icon.
 */
package com.talmetec.tapclicks.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.models.LeadData;

import java.util.ArrayList;

public class LeadsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder to pick a
     * layout and holder.
     */
    private static final int CELL_LOADING = 0, CELL_LEAD = 1, CELL_EMPTY = 2;

    private Context mContext;
    /**
     * isLoading shrinks the list to a single loading row; loadingMore keeps the leads and adds one
     * loading row after them.
     */
    private boolean isLoading, loadingMore;
    /**
     * Held by reference, so leads the caller appends appear here once a notify call redraws the
     * rows.
     */
    private ArrayList<LeadData> leadData;
    private OnLeadClickListener mListener;

    /**
     * Row whose audio button shows the stop icon; -1 means no row is playing.
     */
    private int playingPosition = -1;

    /**
     * Each callback gets the row's layout position, which equals the lead's index in the list
     * because no row comes before the leads.
     */
    public interface OnLeadClickListener {
        void onLeadClick(int position);

        void onAudioClick(int position);

        void onEmailClick(int position);

        void onPhoneClick(int position);
    }

    /**
     * Starting with an empty list means data is still on its way, so the first frame shows the
     * spinner rather than the empty message.
     */
    public LeadsAdapter(Context context, ArrayList<LeadData> leadData, OnLeadClickListener listener) {
        mContext = context;
        this.leadData = leadData;
        this.mListener = listener;
        if (leadData.isEmpty()) {
            isLoading = true;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An unknown view type falls back to the loading layout.
        switch (viewType) {
            case CELL_LOADING:
                View loadingView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_loading, parent, false);
                return new ViewHolderLoading(loadingView);

            case CELL_LEAD:
                View leadView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_lead_with_menu, parent, false);
                return new ViewHolderLeadNew(leadView);

            case CELL_EMPTY:
                View emptyView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_empty, parent, false);
                return new ViewHolderEmpty(emptyView);

            default:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_loading, parent, false);
                return new ViewHolderLoading(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolderLead) {
            ViewHolderLead holderLead = (ViewHolderLead) holder;
            LeadData item = leadData.get(position);
            // Title falls back from name to formatted phone to raw phone.
            if (item.name != null)
                holderLead.titleLabel.setText(item.name);
            else if (item.formattedPhone != null)
                holderLead.titleLabel.setText(item.formattedPhone);
            else
                holderLead.titleLabel.setText(item.phone);
            holderLead.sourceLabel.setText(mContext.getString(R.string.label_source, item.source));
            holderLead.typeLabel.setText(mContext.getString(R.string.label_type, item.type));
            holderLead.statusLabel.setText(item.status);
            holderLead.dateLabel.setText(item.date);
            // Each branch sets both visibility and colour, so a recycled holder never keeps the
            // colour of the lead it showed before.
            switch (item.quality) {
                case "High":
                    holderLead.qualityLabel.setVisibility(View.VISIBLE);
                    holderLead.qualityLabel.setTextColor(mContext.getResources().getColor(R.color.green));
                    break;
                case "Acceptable":
                    holderLead.qualityLabel.setVisibility(View.VISIBLE);
                    holderLead.qualityLabel.setTextColor(mContext.getResources().getColor(R.color.yellow));
                    break;
                case "Junk":
                    holderLead.qualityLabel.setVisibility(View.VISIBLE);
                    holderLead.qualityLabel.setTextColor(mContext.getResources().getColor(R.color.red));
                    break;
                default:
                    holderLead.qualityLabel.setVisibility(View.INVISIBLE);
                    holderLead.qualityLabel.setTextColor(mContext.getResources().getColor(R.color.defaultText));
                    break;
            }
            // Text is set even when the label is hidden; for example, quality "Junk" gives "Junk
            // quality" in red.
            holderLead.qualityLabel.setText(item.quality + " quality");
            // A missing recording, email or phone hides its button with GONE, so the remaining
            // buttons close up.
            if (item.call_url == null)
                holderLead.audioButton.setVisibility(View.GONE);
            else
                holderLead.audioButton.setVisibility(View.VISIBLE);
            if (item.email == null)
                holderLead.emailButton.setVisibility(View.GONE);
            else
                holderLead.emailButton.setVisibility(View.VISIBLE);
            if (item.phone == null)
                holderLead.phoneButton.setVisibility(View.GONE);
            else
                holderLead.phoneButton.setVisibility(View.VISIBLE);

            // Both icons are set explicitly so a recycled holder that once showed stop goes back
            // to the sound icon.
            if (playingPosition == position) {
                holderLead.audioButton.setImageResource(R.drawable.ic_stop);
            } else {
                holderLead.audioButton.setImageResource(R.drawable.ic_sound);
            }
        } else if (holder instanceof ViewHolderLeadNew) {
            ViewHolderLeadNew holderLead = (ViewHolderLeadNew) holder;
            LeadData item = leadData.get(position);
            // Last name is appended only after a first name; for example, "Ann" and "Lee" give
            // "Ann Lee", while a last name alone is ignored and the phone is shown instead.
            if (item.name != null) {
                String name = item.name;
                if (item.lastName != null)
                    name = name + " " + item.lastName;
                holderLead.titleLabel.setText(name);
            } else if (item.formattedPhone != null)
                holderLead.titleLabel.setText(item.formattedPhone);
            else
                holderLead.titleLabel.setText(item.phone);

            // Chooses the phone or the mail icon within whichever colour group the status selects
            // below.
            boolean isCall = item.type.equals("call");
            // Statuses fall into four colour groups. A status not listed gets the grey of the
            // closed ones, so a reused holder keeps nothing of the lead it showed before.
            switch (item.status) {
                case "New":
                    holderLead.statusImage.setImageResource(R.drawable.ic_ring_1);
                    holderLead.statusLabel.setTextColor(mContext.getResources().getColor(R.color.blue));
                    holderLead.typeImage.setImageResource(isCall ? R.drawable.ic_phone_blue : R.drawable.ic_mail_blue);
                    break;
                case "Attempted":
                case "In Contact":
                case "On Hold":
                    holderLead.statusImage.setImageResource(R.drawable.ic_ring_2);
                    holderLead.statusLabel.setTextColor(mContext.getResources().getColor(R.color.yellow));
                    holderLead.typeImage.setImageResource(isCall ? R.drawable.ic_phone_yellow : R.drawable.ic_mail_yellow);
                    break;
                case "Closed - Won":
                    holderLead.statusImage.setImageResource(R.drawable.ic_ring_3);
                    holderLead.statusLabel.setTextColor(mContext.getResources().getColor(R.color.green));
                    holderLead.typeImage.setImageResource(isCall ? R.drawable.ic_phone_green : R.drawable.ic_mail_green);
                    break;
                case "Closed - Lost":
                case "No Contact":
                default:
                    holderLead.statusImage.setImageResource(R.drawable.ic_ring_0);
                    holderLead.statusLabel.setTextColor(mContext.getResources().getColor(R.color.lightText));
                    holderLead.typeImage.setImageResource(isCall ? R.drawable.ic_phone : R.drawable.ic_mail);
                    break;
            }
            holderLead.statusLabel.setText(item.status);

            // INVISIBLE rather than GONE keeps the play label's space, so rows with and without a
            // recording stay aligned.
            if (item.call_url == null)
                holderLead.playLabel.setVisibility(View.INVISIBLE);
            else
                holderLead.playLabel.setVisibility(View.VISIBLE);

            // Known qualities get white text on a coloured badge; anything else hides the badge
            // and resets it to blue on bg_quality_not for reuse.
            switch (item.quality) {
                case "High":
                    holderLead.qualityLabel.setVisibility(View.VISIBLE);
                    holderLead.qualityLabel.setTextColor(mContext.getResources().getColor(R.color.white));
                    holderLead.qualityLabel.setBackgroundResource(R.drawable.bg_quality_high);
                    break;
                case "Acceptable":
                    holderLead.qualityLabel.setVisibility(View.VISIBLE);
                    holderLead.qualityLabel.setTextColor(mContext.getResources().getColor(R.color.white));
                    holderLead.qualityLabel.setBackgroundResource(R.drawable.bg_quality_acceptable);
                    break;
                case "Junk":
                    holderLead.qualityLabel.setVisibility(View.VISIBLE);
                    holderLead.qualityLabel.setTextColor(mContext.getResources().getColor(R.color.white));
                    holderLead.qualityLabel.setBackgroundResource(R.drawable.bg_quality_low);
                    break;
                default:
                    holderLead.qualityLabel.setVisibility(View.INVISIBLE);
                    holderLead.qualityLabel.setTextColor(mContext.getResources().getColor(R.color.blue));
                    holderLead.qualityLabel.setBackgroundResource(R.drawable.bg_quality_not);
                    break;
            }
            holderLead.qualityLabel.setText(item.quality + " quality");
            if (item.email == null)
                holderLead.emailButton.setVisibility(View.GONE);
            else
                holderLead.emailButton.setVisibility(View.VISIBLE);
            if (item.phone == null)
                holderLead.phoneButton.setVisibility(View.GONE);
            else
                holderLead.phoneButton.setVisibility(View.VISIBLE);

        } else if (holder instanceof ViewHolderEmpty) {
            ViewHolderEmpty holderEmpty = (ViewHolderEmpty) holder;
            holderEmpty.emptyLabel.setText(R.string.empty_leads);
        }
    }

    /**
     * With isLoading, position 0 is the spinner. With three leads and loadingMore, positions 0 to
     * 2 are leads and 3 is the spinner. An empty list that is not loading gives one empty row.
     */
    @Override
    public int getItemViewType(int position) {
        if (isLoading && position == 0)
            return CELL_LOADING;
        if (leadData.isEmpty())
            return CELL_EMPTY;
        if (position == leadData.size())
            return CELL_LOADING;
        return CELL_LEAD;
    }

    @Override
    public int getItemCount() {
        // isLoading is checked before emptiness, so an empty list still being fetched shows the
        // spinner and not the empty message.
        if (isLoading)
            return 1;
        if (leadData.isEmpty())
            return 1;
        if (loadingMore)
            return leadData.size() + 1;
        return leadData.size();
    }

    /**
     * Clearing loadingMore drops the trailing spinner row from the count. The first lead after
     * loading needs a full refresh, because the single spinner row becomes lead rows.
     */
    public void addLead() {
        loadingMore = false;
        if (isLoading) {
            isLoading = false;
            notifyDataSetChanged();
        }
        // Reports an insert at the index of the lead just added, the last one.
        notifyItemInserted(leadData.size() - 1);
    }

    /**
     * Ends both loading states; a non-empty list then shows just its leads.
     */
    public void loadFailed() {
        isLoading = false; //with no data this shows the empty cell
        loadingMore = false;
        notifyDataSetChanged();
    }

    /**
     * Clears the list it shares with the caller, so the caller's list is emptied too, and the
     * count drops to the single spinner row.
     */
    public void setLoading() {
        isLoading = true;
        leadData.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds the trailing spinner row to the count; it goes away again on addLead or loadFailed.
     */
    public void isLoadingMore() {
        loadingMore = true;
        notifyDataSetChanged();
    }

    /**
     * Clears the old row first, then marks the new one; -1 for either side skips it. For example,
     * setPlaying(2, 5) turns row 2 back to the sound icon and row 5 to stop, and setPlaying(5, -1)
     * stops playback with no new row.
     */
    public void setPlaying(int fromPosition, int toPosition) {
        if (fromPosition != -1) {
            playingPosition = -1;
            notifyItemChanged(fromPosition);
        }
        if (toPosition != -1) {
            playingPosition = toPosition;
            notifyItemChanged(toPosition);
        }
    }

    private class ViewHolderLoading extends RecyclerView.ViewHolder {

        private ViewHolderLoading(View itemView) {
            super(itemView);
        }
    }

    private class ViewHolderEmpty extends RecyclerView.ViewHolder {

        private TextView emptyLabel;

        private ViewHolderEmpty(View itemView) {
            super(itemView);
            emptyLabel = itemView.findViewById(R.id.text_empty);
        }
    }

    /**
     * Card with separate audio, email and phone buttons; a tap anywhere else on the card counts as
     * a lead click.
     */
    private class ViewHolderLead extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TextView titleLabel, sourceLabel, typeLabel, qualityLabel,
                statusLabel, dateLabel;
        private ImageButton audioButton, emailButton, phoneButton;

        private ViewHolderLead(View itemView) {
            super(itemView);
            titleLabel = itemView.findViewById(R.id.text_name);
            sourceLabel = itemView.findViewById(R.id.text_source);
            typeLabel = itemView.findViewById(R.id.text_type);
            qualityLabel = itemView.findViewById(R.id.text_quality);
            statusLabel = itemView.findViewById(R.id.text_status);
            dateLabel = itemView.findViewById(R.id.text_date);
            audioButton = itemView.findViewById(R.id.image_audio);
            emailButton = itemView.findViewById(R.id.image_email);
            phoneButton = itemView.findViewById(R.id.image_call);
            audioButton.setOnClickListener(this);
            emailButton.setOnClickListener(this);
            phoneButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        /**
         * The tapped view is matched by identity against the three buttons; anything else, such as
         * the item view, reports a lead click.
         */
        @Override
        public void onClick(View v) {
            if (mListener == null)
                return;
            if (v == audioButton)
                mListener.onAudioClick(getLayoutPosition());
            else if (v == emailButton)
                mListener.onEmailClick(getLayoutPosition());
            else if (v == phoneButton)
                mListener.onPhoneClick(getLayoutPosition());
            else
                mListener.onLeadClick(getLayoutPosition());
        }
    }

    /**
     * Card without an audio button: a tap on the card itself plays the recording when the lead has
     * one.
     */
    private class ViewHolderLeadNew extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ImageView statusImage, typeImage;
        private TextView titleLabel, playLabel, qualityLabel, statusLabel;
        private ImageButton emailButton, phoneButton;

        private ViewHolderLeadNew(View itemView) {
            super(itemView);
            statusImage = itemView.findViewById(R.id.image_status);
            typeImage = itemView.findViewById(R.id.image_type);
            titleLabel = itemView.findViewById(R.id.text_name);
            playLabel = itemView.findViewById(R.id.button_play);
            qualityLabel = itemView.findViewById(R.id.text_quality);
            statusLabel = itemView.findViewById(R.id.text_status);
            emailButton = itemView.findViewById(R.id.image_email);
            phoneButton = itemView.findViewById(R.id.image_call);
            emailButton.setOnClickListener(this);
            phoneButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        /**
         * Email and phone go to their own callbacks. A tap on the card reports an audio click when
         * the lead's call_url is set, and a lead click when it is not.
         */
        @Override
        public void onClick(View v) {
            if (mListener == null)
                return;
            if (v == playLabel) {
                if (leadData.get(getLayoutPosition()).call_url != null)
                    mListener.onAudioClick(getLayoutPosition());
                else
                    mListener.onLeadClick(getLayoutPosition());
            } else if (v == emailButton)
                mListener.onEmailClick(getLayoutPosition());
            else if (v == phoneButton)
                mListener.onPhoneClick(getLayoutPosition());
            else if (leadData.get(getLayoutPosition()).call_url != null)
                mListener.onAudioClick(getLayoutPosition());
            else
                mListener.onLeadClick(getLayoutPosition());
        }
    }
}
