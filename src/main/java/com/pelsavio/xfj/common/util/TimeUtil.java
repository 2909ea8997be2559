/*
 * Converts "yyyy-MM-dd HH:mm:ss" text to epoch milliseconds, and formats milliseconds as "MM/dd"
 * or "HH:mm" text using the default time zone.
 */
package com.pelsavio.xfj.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {
    private static final SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Synchronized because the one static SimpleDateFormat is shared and is not thread-safe.
     * Returns null for an empty or unparseable string, and a null argument throws.
     */
    public synchronized static Long parseToMilliseconds(String times) {
        if (times.isEmpty()) {
            return null;
        }
        try {
            return simpleFormat.parse(times).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String parseMillisecondsToMonthDay(long times) {
        return new SimpleDateFormat("MM/dd").format(new Date(times));
    }

    public static String parseMillisecondsToHourMin(long times) {
        return new SimpleDateFormat("HH:mm").format(new Date(times));
    }

}
