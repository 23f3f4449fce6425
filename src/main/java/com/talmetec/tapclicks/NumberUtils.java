/*
 * Turns a chart value into a short label by dividing by 1000 until it drops below 1000 or the last
 * suffix is reached.
 */
package com.talmetec.tapclicks;

import java.text.DecimalFormat;

/**
 * Short labels for chart values; callers add "%" or "$" themselves.
 */
public class NumberUtils {

    private static final String[] SUFFIXES = {"", "K", "M", "B", "T"};

    /**
     * 0 gives an empty label; otherwise thousands steps get K, M, B or T with at most one decimal,
     * e.g. 1234 gives "1.2K", 2500000 gives "2.5M" and 12.345 gives "12.35".
     */
    public static String shortenFormat(double value) {
        if (value == 0) {
            return "";
        }
        int step = 0;
        double shown = value;
        // Only the magnitude is tested, so the sign is kept (-1500 gives "-1.5K"), and T is the
        // cap, so 5e15 gives "5000T".
        while (Math.abs(shown) >= 1000 && step < SUFFIXES.length - 1) {
            shown /= 1000;
            step++;
        }
        return new DecimalFormat(step == 0 ? "#.##" : "#.#").format(shown) + SUFFIXES[step];
    }
}
