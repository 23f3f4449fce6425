/*
 * Holds one lead's contact, call and status details as public fields and moves all seventeen of
 * them through a Parcel. writeToParcel and the Parcel constructor must stay in lockstep: both go
 * id, name, lastName, type, source, duration, quality, status, date, call_url, email, phone,
 * formattedPhone, amount, location, server_feed, dateMillis, and adding, removing or reordering a
 * field on one side alone shifts every later read.
 */
package com.talmetec.tapclicks.models;

import android.os.Parcel;
import android.os.Parcelable;

public class LeadData implements Parcelable
{
    public static final Parcelable.Creator<LeadData> CREATOR = new Parcelable.Creator<LeadData>() {
        public LeadData createFromParcel(final Parcel parcel) {
            return new LeadData(parcel);
        }
        
        public LeadData[] newArray(final int size) {
            return new LeadData[size];
        }
    };
    public double amount;
    public String call_url;
    public String date;
    public long dateMillis;
    public String duration;
    public String email;
    public String formattedPhone;
    public String id;
    public String lastName;
    public String location;
    public String name;
    public String phone;
    public String quality;
    public String server_feed;
    public String source;
    public String status;
    public String type;
    
    /**
     * Leaves all fields null or zero for callers that set them one by one.
     */
    public LeadData() {
    }
    
    /**
     * Sets only the six display fields given; id, contact details, amount, dateMillis and the rest
     * stay null or zero.
     */
    public LeadData(final String name, final String type, final String duration, final String quality, final String status, final String date) {
        this.name = name;
        this.type = type;
        this.duration = duration;
        this.quality = quality;
        this.status = status;
        this.date = date;
    }
    
    public LeadData(final Parcel parcel) {
        this.id = parcel.readString();
        this.name = parcel.readString();
        this.lastName = parcel.readString();
        this.type = parcel.readString();
        this.source = parcel.readString();
        this.duration = parcel.readString();
        this.quality = parcel.readString();
        this.status = parcel.readString();
        this.date = parcel.readString();
        this.call_url = parcel.readString();
        this.email = parcel.readString();
        this.phone = parcel.readString();
        this.formattedPhone = parcel.readString();
        // amount is the only double and dateMillis the only long; each must be read with the
        // matching typed call at its exact slot, or the bytes after it are misread.
        this.amount = parcel.readDouble();
        this.location = parcel.readString();
        this.server_feed = parcel.readString();
        this.dateMillis = parcel.readLong();
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.lastName);
        parcel.writeString(this.type);
        parcel.writeString(this.source);
        parcel.writeString(this.duration);
        parcel.writeString(this.quality);
        parcel.writeString(this.status);
        parcel.writeString(this.date);
        parcel.writeString(this.call_url);
        parcel.writeString(this.email);
        parcel.writeString(this.phone);
        parcel.writeString(this.formattedPhone);
        parcel.writeDouble(this.amount);
        parcel.writeString(this.location);
        parcel.writeString(this.server_feed);
        parcel.writeLong(this.dateMillis);
    }
}
