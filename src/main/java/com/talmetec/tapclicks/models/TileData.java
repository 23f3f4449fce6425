/*
 * Holds one overview tile's title, value, change percentage, icon ids and source settings, and
 * moves a subset of them through a Parcel. writeToParcel and the Parcel constructor carry nine
 * fields in the order title, value, percentage, date created, id, data view, field, icon,
 * highlighted icon; the server settings, format and axis value lists are not written.
 */
package com.talmetec.tapclicks.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class TileData implements Parcelable
{
    public static final Parcelable.Creator<TileData> CREATOR = new Parcelable.Creator<TileData>() {
        public TileData createFromParcel(final Parcel parcel) {
            return new TileData(parcel);
        }
        
        public TileData[] newArray(final int size) {
            return new TileData[size];
        }
    };
    public String server_api;
    public String server_feed;
    public String server_parameters;
    public String tile_data_view;
    public String tile_date_created;
    public String tile_field;
    public String tile_format;
    public int tile_icon;
    public int tile_icon_highlighted;
    public String tile_id;
    public String tile_percentage;
    public String tile_title;
    public String tile_value;
    public ArrayList<String> tile_xaxis_value;
    public ArrayList<Double> tile_yaxis_value;
    
    /**
     * Leaves every field null or zero for callers to fill directly.
     */
    public TileData() {
    }
    
    public TileData(final Parcel parcel) {
        this.tile_title = parcel.readString();
        this.tile_value = parcel.readString();
        this.tile_percentage = parcel.readString();
        this.tile_date_created = parcel.readString();
        this.tile_id = parcel.readString();
        this.tile_data_view = parcel.readString();
        this.tile_field = parcel.readString();
        this.tile_icon = parcel.readInt();
        this.tile_icon_highlighted = parcel.readInt();
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this.tile_title);
        parcel.writeString(this.tile_value);
        parcel.writeString(this.tile_percentage);
        parcel.writeString(this.tile_date_created);
        parcel.writeString(this.tile_id);
        parcel.writeString(this.tile_data_view);
        parcel.writeString(this.tile_field);
        // The two icon ints come last; the constructor reads them after the seven strings, so any
        // new field must go at the same position on both sides.
        parcel.writeInt(this.tile_icon);
        parcel.writeInt(this.tile_icon_highlighted);
    }
}
