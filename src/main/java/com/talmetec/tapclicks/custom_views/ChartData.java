/*
 * Holds one funnel band as values fixed at construction. Only the value and the colour have
 * getters; the label is stored but has no getter.
 */
package com.talmetec.tapclicks.custom_views;

/**
 * One band of the FunnelChart: its label, value and colour.
 */
public class ChartData {

    private String label;
    private int pyramid_value;
    private int color;

    public ChartData(String label, int pyramid_value, int color) {
        this.label = label;
        this.pyramid_value = pyramid_value;
        this.color = color;
    }

    public int getPyramid_value() {
        return pyramid_value;
    }

    public int getColor() {
        return color;
    }
}
