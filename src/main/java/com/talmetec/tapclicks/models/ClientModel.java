/*
 * Holds a client's integer id and name so it can sit in a SortedListAdapter and be passed through
 * a Parcel. The adapter uses the id to decide whether two entries are the same item and the name
 * to decide whether that item's shown content changed, while writeToParcel and the Parcel
 * constructor move the two fields in the same int-then-string order.
 */
package com.talmetec.tapclicks.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.github.quarenia.sortedlistadapter.SortedListAdapter;

public class ClientModel implements SortedListAdapter.ViewModel, Parcelable
{
    public static final Parcelable.Creator<ClientModel> CREATOR = new Parcelable.Creator<ClientModel>() {
        public ClientModel createFromParcel(final Parcel parcel) {
            return new ClientModel(parcel);
        }
        
        public ClientModel[] newArray(final int size) {
            return new ClientModel[size];
        }
    };
    private int mId;
    private String mName;
    
    public ClientModel(final int mId, final String mName) {
        this.mId = mId;
        this.mName = mName;
    }
    
    public ClientModel(final Parcel parcel) {
        this.mId = parcel.readInt();
        this.mName = parcel.readString();
    }
    
    public int describeContents() {
        return 0;
    }
    
    public int getId() {
        return this.mId;
    }
    
    public String getName() {
        return this.mName;
    }
    
    public <T> boolean isContentTheSameAs(@NonNull final T t) {
        if (!(t instanceof ClientModel)) {
            return false;
        }
        final ClientModel clientModel = (ClientModel)t;
        // Null-safe name compare: two null names count as equal, so a client with no name is not
        // flagged as changed.
        if (this.mName == null) {
            return clientModel.mName == null;
        }
        return this.mName.equals(clientModel.mName);
    }
    
    public <T> boolean isSameModelAs(@NonNull final T t) {
        // Identity rests on id alone: ids 7 and 7 with names A and B are the same model with
        // different content.
        return t instanceof ClientModel && ((ClientModel)t).mId == this.mId;
    }
    
    public void setId(final int mId) {
        this.mId = mId;
    }
    
    public void setName(final String mName) {
        this.mName = mName;
    }
    
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeInt(this.mId);
        parcel.writeString(this.mName);
    }
}
