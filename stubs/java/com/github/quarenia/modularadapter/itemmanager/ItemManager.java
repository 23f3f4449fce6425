/*
 * Stand-in for the com.github.quarenia adapter library (not served by any registry this build can
 * reach); it keeps its items in android.support.v7.util.SortedList.
 */
package com.github.quarenia.modularadapter.itemmanager;

public interface ItemManager<T> {
    int getItemCount();

    T getItem(int position);
}
