/*
 * Bundles one filter's type code, title, current selection and option list, set once in the
 * constructor with no other access here.
 */
package com.talmetec.tapclicks.models;

public class FilterData
{
    String[] options;
    String selected;
    String title;
    int type;
    
    public FilterData(final int type, final String title, final String selected, final String[] options) {
        this.type = type;
        this.title = title;
        this.selected = selected;
        this.options = options;
    }
}
