/*
 * Maps a data source's name to one of four drawables by lower-case substring tests run in a fixed
 * order, so "phone sales" gives the phone icon, and a null, empty or unmatched name gives the
 * chart icon.
 */
package com.talmetec.tapclicks;

/**
 * Picks the drawable that stands for a data source, from its icon name or its title.
 */
public class GraphIcons {

    public static int getServiceIcon(String name) {
        String key = name == null ? "" : name.toLowerCase();
        if (key.contains("call") || key.contains("phone")) {
            return R.drawable.ic_phone_blue;
        }
        if (key.contains("mail")) {
            return R.drawable.ic_mail_blue;
        }
        if (key.contains("dollar") || key.contains("revenue") || key.contains("sales") || key.contains("cost")) {
            return R.drawable.dollarsign_selected;
        }
        return R.drawable.chart_selected;
    }
}
