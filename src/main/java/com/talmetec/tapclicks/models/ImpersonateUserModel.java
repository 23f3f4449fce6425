/*
 * Describes one user in the impersonation list and tells SortedListAdapter how to compare rows:
 * identity is the id, and content is the shown text together with the type.
 */
package com.talmetec.tapclicks.models;

import android.support.annotation.NonNull;

import com.github.quarenia.sortedlistadapter.SortedListAdapter;

/**
 * A user that can be impersonated: its id, the text shown for it and its user type.
 */
public class ImpersonateUserModel implements SortedListAdapter.ViewModel {

    private final String mId;
    private final String mShownData;
    private final String mType;

    public ImpersonateUserModel(String id, String shownData, String type) {
        mId = id;
        mShownData = shownData;
        mType = type;
    }

    public String getId() {
        return mId;
    }

    public String getShownData() {
        return mShownData;
    }

    public String getType() {
        return mType;
    }

    @Override
    public <T> boolean isSameModelAs(@NonNull T model) {
        // The same id means the same user, so a change of text is handled as an update of one row
        // instead of a removal and an insertion.
        return model instanceof ImpersonateUserModel && ((ImpersonateUserModel) model).mId.equals(mId);
    }

    @Override
    public <T> boolean isContentTheSameAs(@NonNull T model) {
        // Both visible fields are compared, so a row is rebound only when its shown text or its
        // type differs.
        return model instanceof ImpersonateUserModel && ((ImpersonateUserModel) model).mShownData.equals(mShownData)
                && ((ImpersonateUserModel) model).mType.equals(mType);
    }
}
