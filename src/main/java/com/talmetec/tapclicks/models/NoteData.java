/*
 * Holds one note attached to a lead, with author, text, edit permission and two timestamps, and
 * moves it through a Parcel. Both parcel methods use the order id, leadId, userId, userName,
 * content, createdAt, updatedAt, editable, which differs from the full constructor's argument
 * order, so a change on one parcel side needs the same change on the other.
 */
package com.talmetec.tapclicks.models;

import android.os.Parcel;
import android.os.Parcelable;

public class NoteData implements Parcelable
{
    public static final Parcelable.Creator<NoteData> CREATOR = new Parcelable.Creator<NoteData>() {
        public NoteData createFromParcel(final Parcel parcel) {
            return new NoteData(parcel);
        }
        
        public NoteData[] newArray(final int size) {
            return new NoteData[size];
        }
    };
    public String content;
    public long createdAt;
    public boolean editable;
    public String id;
    public String leadId;
    public long updatedAt;
    public String userId;
    public String userName;
    
    public NoteData() {
    }
    
    /**
     * Arguments are stored to their same-named fields; their order here does not affect the parcel
     * layout.
     */
    public NoteData(final String id, final String leadId, final String userId, final String userName, final String content, final boolean editable, final long createdAt, final long updatedAt) {
        this.leadId = leadId;
        this.userId = userId;
        this.id = id;
        this.content = content;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.userName = userName;
        this.editable = editable;
    }
    
    public NoteData(final Parcel parcel) {
        this.id = parcel.readString();
        this.leadId = parcel.readString();
        this.userId = parcel.readString();
        this.userName = parcel.readString();
        this.content = parcel.readString();
        this.createdAt = parcel.readLong();
        this.updatedAt = parcel.readLong();
        // Any non-zero byte reads back as true; writeToParcel only ever writes 1 or 0.
        this.editable = (parcel.readByte() != 0);
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.leadId);
        parcel.writeString(this.userId);
        parcel.writeString(this.userName);
        parcel.writeString(this.content);
        parcel.writeLong(this.createdAt);
        parcel.writeLong(this.updatedAt);
        parcel.writeByte((byte)(this.editable ? 1 : 0));
    }
}
