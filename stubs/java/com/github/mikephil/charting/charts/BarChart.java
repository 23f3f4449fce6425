/*
 * Stand-in for the MPAndroidChart library (not served by any registry this build can reach).
 * A plain stand-in for a renderer: each chart keeps the data set on it and draws none of it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return getData();
    }

    public void setFitBars(boolean enabled) {
    }

    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // Without data this throws NullPointerException; MPAndroidChart throws
        // IllegalArgumentException, then recalculates the chart.
        getData().groupBars(fromX, groupSpace, barSpace);
    }

    public void setDrawBarShadow(boolean enabled) {
    }
}
