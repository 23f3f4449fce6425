/*
 * Chart axis formatter that maps whole-number axis values to entries of a label list and shows
 * nothing between them.
 */
package com.talmetec.tapclicks.custom_views;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;

public class DateAxisFormatter implements IAxisValueFormatter
{

    private ArrayList<String> labels;

    public DateAxisFormatter(final BarLineChartBase<?> chart, final ArrayList<String> labels)
    {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(final float value, final AxisBase axis)
    {
        final int index = (int) value;
        // Example: 2.0 gives index 2 and returns labels.get(2). 2.5 truncates to 2 but is not
        // whole, so it returns an empty string, as does any index at or past the list's size.
        final boolean is_integer = value - index == 0;
        if (this.labels != null)
        {
            if (this.labels.size() > index && is_integer)
            {
                return this.labels.get(index);
            }
            else
            {
                return "";
            }

        }
        else
        {
            return "";
        }
    }

}
