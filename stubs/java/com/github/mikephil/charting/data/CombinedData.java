/*
 * Stand-in for the MPAndroidChart library (not served by any registry this build can reach).
 * A plain stand-in for a renderer: each chart keeps the data set on it and draws none of it.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public class CombinedData extends ChartData<IDataSet<? extends Entry>> {
    /** The bar and line data sets are kept together, bars first as they were set. */
    public void setData(BarData data) {
        // Appends on every call; the library replaces the earlier bar data.
        getDataSets().addAll(data.getDataSets());
    }

    public void setData(LineData data) {
        getDataSets().addAll(data.getDataSets());
    }
}
