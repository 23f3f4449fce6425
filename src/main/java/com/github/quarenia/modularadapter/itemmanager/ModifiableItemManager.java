/*
 * Declares an item manager that is changed through transactions: callers get one from
 * newTransaction, chain add, remove or replace calls that each return it, then call commit.
 */
package com.github.quarenia.modularadapter.itemmanager;

import android.support.annotation.NonNull;

import java.util.Collection;

/**
 * Callers often ignore the transaction returned by chained calls.
 */
@SuppressWarnings("UnusedReturnValue")
public interface ModifiableItemManager<T> extends ItemManager<T> {

    Transaction<T> newTransaction();

    interface Transaction<T> {

        Transaction<T> add(@NonNull T item);

        Transaction<T> add(@NonNull Collection<T> items);

        Transaction<T> remove(@NonNull T item);

        Transaction<T> remove(@NonNull Collection<T> items);

        Transaction<T> removeAll();

        Transaction<T> replaceAll(@NonNull Collection<T> items);

        void commit();
    }
}
