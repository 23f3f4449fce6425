/*
 * Shows reminder rows straight from a Cursor in item_note_with_menu cells, reading each row as a
 * NotificationModel when it is bound. The adapter owns its cursor: swapCursor closes the one it
 * replaces, so callers must not keep reading an old cursor after a swap. Each holder keeps the id
 * of the row it last bound, and a click passes that id to the listener. The cell's edit and delete
 * buttons are hidden.
 */
package com.talmetec.tapclicks.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.models.NotificationModel;

import java.text.DateFormat;
import java.util.Date;

/**
 * The saved reminders read from a cursor: name, days and time; a tap passes the reminder's id.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ViewHolder> {

    private Context mContext;
    private Cursor mCursor;
    private OnNotificationClickListener mListener;

    public interface OnNotificationClickListener {
        void onNotificationClick(int id);
    }

    public NotificationAdapter(Context context, Cursor cursor, OnNotificationClickListener listener) {
        mContext = context;
        mCursor = cursor;
        mListener = listener;
    }

    /**
     * Shows the new cursor's rows and closes the old cursor.
     */
    public void swapCursor(Cursor cursor) {
        // Passing the same cursor again must not close it, or the list would go on reading a
        // closed cursor; passing null empties the list.
        if (mCursor != null && mCursor != cursor) {
            mCursor.close();
        }
        mCursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_note_with_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // One cursor serves all rows, so it is moved to this position before reading. Binding
        // assumes a non-null cursor, which holds because getItemCount returns 0 without one.
        mCursor.moveToPosition(position);
        NotificationModel model = NotificationModel.fromCursor(mCursor);
        holder.id = model.getId();
        holder.nameLabel.setText(model.getName());
        holder.daysLabel.setText(model.getDays());
        // The stored time is epoch milliseconds, shown in the device locale's short time style,
        // e.g. 9:30 AM or 09:30.
        holder.timeLabel.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(model.getTime())));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Reminder id of the bound row, kept so a click needs no cursor access.
         */
        private int id;
        private TextView nameLabel, daysLabel, timeLabel;

        private ViewHolder(View itemView) {
            super(itemView);
            nameLabel = itemView.findViewById(R.id.text_name);
            daysLabel = itemView.findViewById(R.id.text_content);
            timeLabel = itemView.findViewById(R.id.text_date);
            itemView.findViewById(R.id.button_edit).setVisibility(View.GONE);
            itemView.findViewById(R.id.button_delete).setVisibility(View.GONE);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null)
                mListener.onNotificationClick(id);
        }
    }
}
