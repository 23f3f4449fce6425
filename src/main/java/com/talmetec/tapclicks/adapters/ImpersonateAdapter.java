/*
 * Feeds ImpersonateUserModel rows to SortedListAdapter, which keeps them in the order of the
 * comparator given at construction. It uses the models' isSameModelAs and isContentTheSameAs to
 * tell moved rows from changed ones. Each row is a data-bound ItemImpersonateUserBinding: the
 * listener is set once when the holder is created, and the model is replaced on every bind.
 */
package com.talmetec.tapclicks.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.github.quarenia.sortedlistadapter.SortedListAdapter;
import com.talmetec.tapclicks.databinding.ItemImpersonateUserBinding;
import com.talmetec.tapclicks.models.ImpersonateUserModel;

import java.util.Comparator;

/**
 * The users an admin may view the app as, kept sorted; a tap reaches the Listener through the row's
 * binding.
 */
public class ImpersonateAdapter extends SortedListAdapter<ImpersonateUserModel> {

    public interface Listener {
        void onUserClicked(ImpersonateUserModel model);
    }

    private final Listener mListener;

    public ImpersonateAdapter(Context context, Comparator<ImpersonateUserModel> comparator, Listener listener) {
        super(context, ImpersonateUserModel.class, comparator);
        mListener = listener;
    }

    @NonNull
    @Override
    protected ViewHolder<? extends ImpersonateUserModel> onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent, int viewType) {
        ItemImpersonateUserBinding binding = ItemImpersonateUserBinding.inflate(inflater, parent, false);
        // Set once per holder rather than on each bind, because mListener is final and never
        // changes.
        binding.setListener(mListener);
        return new UserViewHolder(binding);
    }

    private static class UserViewHolder extends SortedListAdapter.ViewHolder<ImpersonateUserModel> {

        private final ItemImpersonateUserBinding mBinding;

        private UserViewHolder(ItemImpersonateUserBinding binding) {
            super(binding.getRoot());
            mBinding = binding;
        }

        @Override
        protected void performBind(@NonNull ImpersonateUserModel item) {
            mBinding.setModel(item);
            // Runs the pending bindings now instead of on the next frame, so the row's views show
            // this item as soon as the bind returns.
            mBinding.executePendingBindings();
        }
    }
}
