/*
 * Describes one scheduled notification (row id, name, comma-separated day names, time and type
 * code), built either from a database cursor row or from a Parcel. fromCursor reads the five
 * columns by name from the notification table contract, getDaysArray turns the stored day string
 * into a per-weekday flag map, and writeToParcel and the Parcel constructor carry the fields in
 * the order id, name, days, time, type. Only the time can change after construction.
 */
package com.talmetec.tapclicks.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

import com.talmetec.tapclicks.database.NotificationContract;

public class NotificationModel implements Parcelable
{
    public static final Parcelable.Creator<NotificationModel> CREATOR = new Parcelable.Creator<NotificationModel>() {
        public NotificationModel createFromParcel(final Parcel parcel) {
            return new NotificationModel(parcel);
        }
        
        public NotificationModel[] newArray(final int size) {
            return new NotificationModel[size];
        }
    };
    private String mDays;
    private int mId;
    private String mName;
    private long mTime;
    private int mType;
    
    public NotificationModel(final int mId, final String mName, final String mDays, final long mTime, final int mType) {
        this.mId = mId;
        this.mName = mName;
        this.mDays = mDays;
        this.mTime = mTime;
        this.mType = mType;
    }
    
    public NotificationModel(final Parcel parcel) {
        this.mId = parcel.readInt();
        this.mName = parcel.readString();
        this.mDays = parcel.readString();
        this.mTime = parcel.readLong();
        this.mType = parcel.readInt();
    }
    
    /**
     * The cursor must already sit on a row and contain all five contract columns; each column is
     * looked up by name, so the query's column order does not matter.
     */
    public static NotificationModel fromCursor(final Cursor cursor) {
        return new NotificationModel(cursor.getInt(cursor.getColumnIndex(NotificationContract.NotificationEntry._ID)), cursor.getString(cursor.getColumnIndex(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_NAME)), cursor.getString(cursor.getColumnIndex(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_DAYS)), cursor.getLong(cursor.getColumnIndex(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_TIME)), cursor.getInt(cursor.getColumnIndex(NotificationContract.NotificationEntry.COLUMN_NOTIFICATION_TYPE)));
    }
    
    public int describeContents() {
        return 0;
    }
    
    // Maps the comma-separated day names to week indexes, Sunday = 0
    public SparseBooleanArray getDaysArray() {
        // Capacity 7 and the explicit false entries give every weekday a key, so size() is 7 and
        // keyAt walks all seven days even when few are selected.
        final SparseBooleanArray sparseBooleanArray = new SparseBooleanArray(7);
        sparseBooleanArray.put(0, false);
        sparseBooleanArray.put(1, false);
        sparseBooleanArray.put(2, false);
        sparseBooleanArray.put(3, false);
        sparseBooleanArray.put(4, false);
        sparseBooleanArray.put(5, false);
        sparseBooleanArray.put(6, false);
        // Example: "Monday, Friday" splits into "Monday" and " Friday", trim removes the space,
        // and keys 1 and 5 become true while the other five stay false. Matching is exact and
        // case-sensitive, so "monday" or an abbreviation is ignored.
        for (final String day : this.mDays.split(",")) {
            switch (day.trim()) {
                case "Sunday": {
                    // append on a key already present overwrites its value, so each day keeps one
                    // entry and a repeated name does no harm.
                    sparseBooleanArray.append(0, true);
                    break;
                }
                case "Monday": {
                    sparseBooleanArray.append(1, true);
                    break;
                }
                case "Tuesday": {
                    sparseBooleanArray.append(2, true);
                    break;
                }
                case "Wednesday": {
                    sparseBooleanArray.append(3, true);
                    break;
                }
                case "Thursday": {
                    sparseBooleanArray.append(4, true);
                    break;
                }
                case "Friday": {
                    sparseBooleanArray.append(5, true);
                    break;
                }
                case "Saturday": {
                    sparseBooleanArray.append(6, true);
                    break;
                }
            }
        }
        return sparseBooleanArray;
    }
    
    public String getDays() {
        return this.mDays;
    }
    
    public int getId() {
        return this.mId;
    }
    
    public String getName() {
        return this.mName;
    }
    
    public long getTime() {
        return this.mTime;
    }
    
    public int getType() {
        return this.mType;
    }
    
    public void setTime(final long mTime) {
        this.mTime = mTime;
    }
    
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeInt(this.mId);
        parcel.writeString(this.mName);
        parcel.writeString(this.mDays);
        parcel.writeLong(this.mTime);
        parcel.writeInt(this.mType);
    }
}
