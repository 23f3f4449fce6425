/*
 * Formats MPAndroidChart axis values through NumberUtils.shortenFormat and ignores the axis
 * argument. Axis labels therefore match the value labels from NumberDataFormatter.
 */
package com.talmetec.tapclicks.custom_views;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.talmetec.tapclicks.NumberUtils;

/**
 * Axis labels in the short form of NumberUtils, e.g. 1500 as "1.5K".
 */
public class NumberAxisFormatter implements IAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return NumberUtils.shortenFormat(value);
    }
}
