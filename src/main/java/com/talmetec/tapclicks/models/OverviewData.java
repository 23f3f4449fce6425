/*
 * Holds one overview widget's chart settings, axis values and tiles, and moves part of them
 * through a Parcel. writeToParcel and the Parcel constructor use the order colour, title, icon,
 * axis title, extra, horizontal values, vertical values, tile id, tile data view, tile list;
 * daily, weekly, monthly, fields, type and widget_id are not written.
 */
package com.talmetec.tapclicks.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OverviewData implements Parcelable
{
    public static final Parcelable.Creator<OverviewData> CREATOR = new Parcelable.Creator<OverviewData>() {
        public OverviewData createFromParcel(final Parcel parcel) {
            return new OverviewData(parcel);
        }
        
        public OverviewData[] newArray(final int size) {
            return new OverviewData[size];
        }
    };
    public int color;
    public int chart_icon;
    public JSONObject daily;
    public ArrayList<JSONObject> extra;
    public ArrayList<String> fields;
    public ArrayList<String> horizontal_value;
    public JSONObject monthly;
    public String tile_id;
    public String tile_data_view;
    public ArrayList<TileData> tile_data;
    public String type;
    public ArrayList<Double> vertical_value;
    public JSONObject weekly;
    public String widget_id;
    public String xaxis_title;
    public String chart_title;

    public OverviewData() {
    }
    
    public OverviewData(final Parcel parcel) {
        this.color = parcel.readInt();
        this.chart_title = parcel.readString();
        this.chart_icon = parcel.readInt();
        this.xaxis_title = parcel.readString();
        // A Parcel cannot hold a JSONObject directly, so each extra entry travels as its JSON text
        // and is parsed back here.
        final List<String> list = new ArrayList<String>();
        this.extra = new ArrayList<JSONObject>();
        parcel.readStringList(list);
        for (final String s : list) {
            try {
                this.extra.add(new JSONObject(s));
            }
            catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        this.horizontal_value = new ArrayList<String>();
        this.vertical_value = new ArrayList<Double>();
        parcel.readStringList(this.horizontal_value);
        // A null class loader suffices because the list holds only Double values, which Parcel
        // stores as a built-in type.
        parcel.readList(this.vertical_value, null);
        this.tile_id = parcel.readString();
        this.tile_data_view = parcel.readString();
        // Each TileData in the list is written and restored through its own parcel methods;
        // TileData's class loader lets the Parcel find its CREATOR.
        this.tile_data = parcel.readArrayList(TileData.class.getClassLoader());
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeInt(this.color);
        parcel.writeString(this.chart_title);
        parcel.writeInt(this.chart_icon);
        parcel.writeString(this.xaxis_title);
        final List<String> list = new ArrayList<String>();
        for (final JSONObject object : this.extra) {
            list.add(object.toString());
        }
        parcel.writeStringList(list);
        parcel.writeStringList(this.horizontal_value);
        parcel.writeList(this.vertical_value);
        parcel.writeString(this.tile_id);
        parcel.writeString(this.tile_data_view);
        parcel.writeList(this.tile_data);
    }
}
