/*
 * Sorted adapter for ClientModel rows bound through data binding. SortedListAdapter keeps the rows
 * in comparator order, and each row's layout calls the Listener through its binding.
 */
package com.talmetec.tapclicks.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.github.quarenia.sortedlistadapter.SortedListAdapter;
import com.talmetec.tapclicks.databinding.ItemClientBinding;
import com.talmetec.tapclicks.models.ClientModel;

import java.util.Comparator;

/**
 * The clients of the filter screen, kept sorted; a tap reaches the Listener through the row's
 * binding.
 */
public class ClientAdapter extends SortedListAdapter<ClientModel> {

    public interface Listener {
        void onClientClicked(ClientModel model);
    }

    private final Listener mListener;

    public ClientAdapter(Context context, Comparator<ClientModel> comparator, Listener listener) {
        super(context, ClientModel.class, comparator);
        mListener = listener;
    }

    @NonNull
    @Override
    protected ViewHolder<? extends ClientModel> onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int viewType) {
        ItemClientBinding binding = ItemClientBinding.inflate(inflater, parent, false);
        // The listener is the same for every row, so it is bound once per inflated view rather
        // than in performBind.
        binding.setListener(mListener);
        return new ClientViewHolder(binding);
    }

    private static class ClientViewHolder extends SortedListAdapter.ViewHolder<ClientModel> {

        private final ItemClientBinding mBinding;

        private ClientViewHolder(ItemClientBinding binding) {
            super(binding.getRoot());
            mBinding = binding;
        }

        @Override
        protected void performBind(@NonNull ClientModel item) {
            mBinding.setModel(item);
            // Applies the binding now instead of on the next frame, so a recycled row does not
            // show the previous client while the list lays out.
            mBinding.executePendingBindings();
        }
    }
}
