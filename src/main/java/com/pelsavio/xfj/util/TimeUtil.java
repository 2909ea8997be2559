/*
 * Converts "yyyy-MM-dd HH:mm:ss" text to epoch milliseconds, and formats milliseconds as "MM/dd"
 * or "HH:mm", using the default time zone and locale.
 */
package com.pelsavio.xfj.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    private static final SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Synchronized because one shared formatter keeps parse state between calls; empty input or a
     * ParseException gives null, while null input throws.
     */
    public static synchronized Long  parseToMilliseconds(String dateString){
        if (dateString.isEmpty()) return null;
        Date date;
        try {
            date = simpleFormat.parse(dateString);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String parseMillisecondsToMonthDay(long milliseconds) {
        SimpleDateFormat simpleFormat = new SimpleDateFormat("MM/dd");
        return simpleFormat.format(new Date(milliseconds));
    }

    public static String parseMillisecondsToHourMin(long milliseconds) {
        SimpleDateFormat simpleFormat = new SimpleDateFormat("HH:mm");
        return simpleFormat.format(new Date(milliseconds));
    }
}
