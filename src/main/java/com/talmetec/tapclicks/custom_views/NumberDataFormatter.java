/*
 * Formats MPAndroidChart value labels through NumberUtils.shortenFormat, ignoring the entry and
 * the data set index. Every series therefore shares the short number style used on the axes.
 */
package com.talmetec.tapclicks.custom_views;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.talmetec.tapclicks.NumberUtils;

/**
 * Value labels on bars and points in the short form of NumberUtils.
 */
public class NumberDataFormatter implements IValueFormatter {

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex) {
        return NumberUtils.shortenFormat(value);
    }
}
