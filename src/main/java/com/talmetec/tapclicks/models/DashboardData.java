/*
 * Carries one dashboard widget's chart settings and loaded data as public fields that callers fill
 * and read directly, with no checks or derived values. Only ten of those fields (service type,
 * plot and grouping types, colour, group-by names, widget id, multi-group flag, title, icon and
 * chart type) are written by writeToParcel; the JSON objects, lists and axis arrays are not
 * written to the parcel.
 */
package com.talmetec.tapclicks.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardData implements Parcelable
{
    public static final Parcelable.Creator<DashboardData> CREATOR = new Parcelable.Creator<DashboardData>() {
        public DashboardData createFromParcel(final Parcel parcel) {
            return new DashboardData(parcel);
        }
        
        public DashboardData[] newArray(final int size) {
            return new DashboardData[size];
        }
    };
    public JSONObject chartGroupedMetric;
    public ArrayList<JSONObject> chartMetric;
    public ArrayList<Integer> chartMetric_color;
    public ArrayList<String> chartMetric_legend;
    public ArrayList<String> chartMetric_type;
    public ArrayList<JSONObject> chartMultiGroupMetric;
    public int chart_icon;
    public String chart_label;
    public String chart_title;
    public String chart_type;
    public Object[] chart_xaxis;
    public Object[] chart_yaxis;
    public int color;
    public JSONArray color_array;
    public String customEnd;
    public String customStart;
    public String data_source;
    public String filter_set_id;
    public ArrayList<String> funnelChart_label;
    public ArrayList<Double> funnelChart_values;
    public String[] groupby;
    public String[] groupbyName;
    public boolean isLoaded;
    public boolean is_multi_grouped;
    public JSONObject metric_barChart;
    public JSONObject metric_basicChart;
    public JSONObject metric_comboChart;
    public String metric_data_view;
    public String metric_format;
    public String metric_id;
    public ArrayList<ArrayList<String>> metric_lineGraph_xaxis;
    public ArrayList<ArrayList<Double>> metric_lineGraph_yaxis;
    public String metric_media_html;
    public String metric_media_url;
    public ArrayList<String> metric_pieChart_xaxis;
    public ArrayList<Double> metric_pieChart_yaxis;
    public String metric_serviceType;
    public String plot_type;
    public String relativeDateRange;
    public String server_api;
    public String server_feed;
    public String server_parameters;
    public String sort_order;
    public String sorted_by;
    public String timegrouping_type;
    public String type;
    public String widget_id;
    public String xaxis_title;
    
    /**
     * Leaves every field at its default (null, 0 or false) for the caller to fill.
     */
    public DashboardData() {
    }
    
    public DashboardData(final Parcel parcel) {
    }
    
    public int describeContents() {
        return 0;
    }
    
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Write order is the wire layout: a reader must take the values back in exactly this
        // sequence, string, string, string, int, string array, string, byte, string, int, string.
        parcel.writeString(this.metric_serviceType);
        parcel.writeString(this.plot_type);
        parcel.writeString(this.timegrouping_type);
        parcel.writeInt(this.color);
        // writeStringArray accepts a null groupby and records it as absent.
        parcel.writeStringArray(this.groupby);
        parcel.writeString(this.widget_id);
        // The flag is stored as a single byte, 1 for true and 0 for false.
        parcel.writeByte((byte)(this.is_multi_grouped ? 1 : 0));
        parcel.writeString(this.chart_title);
        parcel.writeInt(this.chart_icon);
        parcel.writeString(this.chart_type);
    }
}
