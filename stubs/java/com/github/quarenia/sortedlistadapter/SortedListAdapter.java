/*
 * Stand-in for the com.github.quarenia adapter library (not served by any registry this build can
 * reach); it keeps its items in android.support.v7.util.SortedList.
 */
package com.github.quarenia.sortedlistadapter;

import android.support.annotation.NonNull;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.util.SortedListAdapterCallback;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.github.quarenia.modularadapter.itemmanager.ModifiableItemManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SortedListAdapter<T extends SortedListAdapter.ViewModel>
        extends RecyclerView.Adapter<SortedListAdapter.ViewHolder<? extends T>> {

    public interface ViewModel {
        <T> boolean isSameModelAs(@NonNull T model);

        <T> boolean isContentTheSameAs(@NonNull T model);
    }

    public abstract static class ViewHolder<T extends ViewModel> extends RecyclerView.ViewHolder {
        private T mCurrentItem;

        public ViewHolder(android.view.View itemView) {
            super(itemView);
        }

        public final void bind(T item) {
            mCurrentItem = item;
            performBind(item);
        }

        public final T getCurrentItem() {
            return mCurrentItem;
        }

        protected abstract void performBind(@NonNull T item);
    }

    /** Orders models by the comparator given for their class, in the order the classes were given. */
    public static class ComparatorBuilder<T extends ViewModel> {
        private final Map<Class<?>, Comparator<?>> mComparators = new LinkedHashMap<>();

        public <M extends T> ComparatorBuilder<T> setOrderForModel(Class<M> modelClass, Comparator<M> comparator) {
            mComparators.put(modelClass, comparator);
            return this;
        }

        @SuppressWarnings("unchecked")
        public Comparator<T> build() {
            final List<Class<?>> order = new ArrayList<>(mComparators.keySet());
            return new Comparator<T>() {
                @Override
                public int compare(T a, T b) {
                    int classA = order.indexOf(a.getClass());
                    int classB = order.indexOf(b.getClass());
                    if (classA != classB) {
                        return Integer.compare(classA, classB);
                    }
                    Comparator<T> comparator = (Comparator<T>) mComparators.get(a.getClass());
                    return comparator == null ? 0 : comparator.compare(a, b);
                }
            };
        }
    }

    private final LayoutInflater mInflater;
    private final SortedList<T> mSortedList;

    public SortedListAdapter(android.content.Context context, Class<T> itemClass, final Comparator<T> comparator) {
        mInflater = LayoutInflater.from(context);
        mSortedList = new SortedList<>(itemClass, new SortedListAdapterCallback<T>(this) {
            @Override
            public int compare(T a, T b) {
                return comparator.compare(a, b);
            }

            @Override
            public boolean areContentsTheSame(T oldItem, T newItem) {
                return oldItem.isContentTheSameAs(newItem);
            }

            @Override
            public boolean areItemsTheSame(T item1, T item2) {
                return item1.isSameModelAs(item2);
            }
        });
    }

    protected abstract ViewHolder<? extends T> onCreateViewHolder(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent, int viewType);

    @NonNull
    @Override
    public final ViewHolder<? extends T> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return onCreateViewHolder(mInflater, parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onBindViewHolder(@NonNull ViewHolder<? extends T> holder, int position) {
        ((ViewHolder<T>) holder).bind(getItem(position));
    }

    @Override
    public int getItemCount() {
        return mSortedList.size();
    }

    public T getItem(int position) {
        return mSortedList.get(position);
    }

    /** Starts a change of the items; nothing changes until commit. */
    public ModifiableItemManager.Transaction<T> edit() {
        return new Transaction();
    }

    private class Transaction implements ModifiableItemManager.Transaction<T> {
        private final List<Runnable> mActions = new ArrayList<>();

        @Override
        public ModifiableItemManager.Transaction<T> add(@NonNull final T item) {
            mActions.add(new Runnable() {
                @Override
                public void run() {
                    mSortedList.add(item);
                }
            });
            return this;
        }

        @Override
        public ModifiableItemManager.Transaction<T> add(@NonNull final Collection<T> items) {
            mActions.add(new Runnable() {
                @Override
                public void run() {
                    mSortedList.addAll(items);
                }
            });
            return this;
        }

        @Override
        public ModifiableItemManager.Transaction<T> remove(@NonNull final T item) {
            mActions.add(new Runnable() {
                @Override
                public void run() {
                    mSortedList.remove(item);
                }
            });
            return this;
        }

        @Override
        public ModifiableItemManager.Transaction<T> remove(@NonNull final Collection<T> items) {
            mActions.add(new Runnable() {
                @Override
                public void run() {
                    for (T item : items) {
                        mSortedList.remove(item);
                    }
                }
            });
            return this;
        }

        @Override
        public ModifiableItemManager.Transaction<T> removeAll() {
            mActions.add(new Runnable() {
                @Override
                public void run() {
                    mSortedList.clear();
                }
            });
            return this;
        }

        @Override
        public ModifiableItemManager.Transaction<T> replaceAll(@NonNull final Collection<T> items) {
            mActions.add(new Runnable() {
                @Override
                public void run() {
                    mSortedList.replaceAll(items);
                }
            });
            return this;
        }

        @Override
        public void commit() {
            mSortedList.beginBatchedUpdates();
            for (Runnable action : mActions) {
                action.run();
            }
            mSortedList.endBatchedUpdates();
            mActions.clear();
        }
    }
}
