// Stand-in for MPAndroidChart, which is not served here: only the members this app calls, drawn simply.
package com.github.mikephil.charting.utils;

import java.util.Locale;

public final class Utils {
    private Utils() {
    }

    /** Formats a number with the given count of decimals, optionally with thousands separators. */
    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        String pattern = (separateThousands ? "%,." : "%.") + Math.max(0, digitCount) + "f";
        // Dot decimal here; the library's formatNumber writes a comma.
        return String.format(Locale.US, pattern, number);
    }
}
