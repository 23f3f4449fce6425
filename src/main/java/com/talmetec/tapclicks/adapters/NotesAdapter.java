/*
 * Shows notes in a RecyclerView with a fixed add-note row at position 0, so note i sits at
 * position i + 1. Binding, deletion and the click callbacks all use adapter positions, and the
 * shift by one is applied wherever the list is read or changed. addNotes swaps in a new list and
 * redraws every row, while noteDeleted removes one note and animates only that row.
 */
package com.talmetec.tapclicks.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talmetec.tapclicks.DateUtils;
import com.talmetec.tapclicks.R;
import com.talmetec.tapclicks.models.NoteData;

import java.util.ArrayList;

public class NotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes: position 0 is always the add row and every other position is a note.
     */
    private static final int CELL_ADD = 0, CELL_NOTE = 1;

    private ArrayList<NoteData> noteData;
    private OnNoteClickListener mListener;

    /**
     * Positions passed here are adapter positions that include the add row, so a note's list index
     * is position minus one.
     */
    public interface OnNoteClickListener {
        void onAddClick(int position);

        void onEditClick(int position);

        void onDeleteClick(int position);
    }

    public NotesAdapter(ArrayList<NoteData> noteData, OnNoteClickListener listener) {
        this.noteData = noteData;
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case CELL_ADD:
                View addView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_add_note, parent, false);
                return new ViewHolderAdd(addView);

            case CELL_NOTE:
                View noteView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_note_with_menu, parent, false);
                return new ViewHolderNote(noteView);

            default:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_note_with_menu, parent, false);
                return new ViewHolderNote(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ViewHolderNote) {
            ViewHolderNote holderNote = (ViewHolderNote) holder;
            // Removes the add-row offset: position 1 shows note 0. The add row never reaches this
            // code because its holder is ViewHolderAdd.
            NoteData item = noteData.get(position - 1);
            holderNote.titleLabel.setText(item.userName);
            holderNote.contentLabel.setText(item.content);
            // createdAt is multiplied by 1000 before getTimeAgo; the L suffix makes the product a
            // long, so a large int value cannot overflow.
            holderNote.dateLabel.setText(DateUtils.getTimeAgo(item.createdAt * 1000L));
        }
    }

    @Override
    public int getItemCount() {
        return noteData.size() + 1; //to add add button
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return CELL_ADD;
        else
            return CELL_NOTE;
    }

    /**
     * Replaces the list reference; later deletions act on this list, not on the one given to the
     * constructor.
     */
    public void addNotes(ArrayList<NoteData> notes) {
        this.noteData = notes;
        notifyDataSetChanged();
    }

    /**
     * Expects the adapter position as onDeleteClick reports it; for example, position 3 removes
     * noteData index 2 and animates row 3 out.
     */
    public void noteDeleted(int position) {
        noteData.remove(position - 1);
        notifyItemRemoved(position);
    }

    /**
     * Add-note row; a tap anywhere on it reports onAddClick.
     */
    private class ViewHolderAdd extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ViewHolderAdd(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null)
                mListener.onAddClick(getLayoutPosition());
        }
    }

    private class ViewHolderNote extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TextView titleLabel, contentLabel, dateLabel;
        private Button editButton, deleteButton;

        private ViewHolderNote(View itemView) {
            super(itemView);
            titleLabel = itemView.findViewById(R.id.text_name);
            contentLabel = itemView.findViewById(R.id.text_content);
            dateLabel = itemView.findViewById(R.id.text_date);
            editButton = itemView.findViewById(R.id.button_edit);
            deleteButton = itemView.findViewById(R.id.button_delete);
            editButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);
        }

        /**
         * Only the edit and delete buttons have listeners; tapping elsewhere on a note does
         * nothing. The adapter position counts removals the list has not laid out yet, and a row
         * already removed has none.
         */
        @Override
        public void onClick(View v) {
            if (mListener == null || getAdapterPosition() == RecyclerView.NO_POSITION)
                return;
            if (v == editButton) {
                mListener.onEditClick(getAdapterPosition());
            } else if (v == deleteButton) {
                mListener.onDeleteClick(getAdapterPosition());
            }
        }
    }
}
