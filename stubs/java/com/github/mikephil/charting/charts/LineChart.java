/*
 * Stand-in for the MPAndroidChart library (not served by any registry this build can reach).
 * A plain stand-in for a renderer: each chart keeps the data set on it and draws none of it.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.LineData;

public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
