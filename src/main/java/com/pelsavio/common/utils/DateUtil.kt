/*
 * Parses in the default time zone and truncates. A time 3 days and 20 hours ago gives "3"; a
 * future time gives a negative count, shown as "0".
 */
package com.pelsavio.common.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

object DateUtil {

    /**
     * Whole days from time ("yyyy-MM-dd HH:mm:ss") to now, e.g. "3"; "0" when time is missing or
     * unreadable.
     */
    fun getLaseAutoTime(time: String?): String {
        if (time.isNullOrEmpty()) return "0"
        return try {
            // A new formatter is made per call, since SimpleDateFormat is not thread-safe.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(time)
                ?: return "0"
            val days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.time)
            if (days < 0) "0" else days.toString()
        } catch (e: ParseException) {
            "0"
        }
    }
}
