/*
 * Computes facts about the current moment from a China-locale Calendar: the season, the month, the
 * year and a zero-padded day, plus a date-range label for a "year-month" string. Each getter
 * builds its own Calendar. Two calls made across a month boundary can therefore disagree.
 */
package com.pelsavio.xfj.common.util

import java.util.Calendar
import java.util.Locale

object DateUtil {

    enum class Season {
        SPRING,
        SUMMER,
        AUTUMN,
        WINTER
    }

    fun getSeason(): Season {
        // getCurrentMonth is 1-based, so 12, 1 and 2 fall together as winter.
        return when (getCurrentMonth()) {
            1, 2, 12 -> {
                Season.WINTER
            }
            3, 4, 5 -> {
                Season.SPRING
            }
            6, 7, 8 -> {
                Season.SUMMER
            }
            9, 10, 11 -> {
                Season.AUTUMN
            }
            else -> {
                Season.SPRING
            }
        }
    }

    /**
     * 1-12
     */
    fun getCurrentMonth(): Int {
        // Calendar.MONTH counts from 0, so adding 1 turns January's 0 into 1.
        return Calendar.getInstance(Locale.CHINA)[Calendar.MONTH] + 1
    }

    /**
     * 1-31
     */
    private fun getCurrentDay(): String {
        val date = Calendar.getInstance(Locale.CHINA)[Calendar.DAY_OF_MONTH]
        // Pads to two digits, so day 5 becomes "05" and day 12 stays "12".
        return if (date < 10) {
            "0$date"
        } else {
            date.toString()
        }
    }

    fun getCurrentYear(): Int {
        return Calendar.getInstance(Locale.CHINA)[Calendar.YEAR]
    }

    fun getCurrentYearAndMonth(): String {
        return "${getCurrentYear()}-${getCurrentMonth()}"
    }

    fun getCurrentMonthAndDay(selectDate: String): String {
        // Expects "year-month" with numeric parts; toInt throws on anything else. The current
        // month gives a label from .01 up to today, such as "3.01-3.07". Any other month runs to
        // its last day, such as "2.01-2.28".
        val list = selectDate.split("-")
        val year = list[0]
        val month = list[1]
        return if (year.toInt() == getCurrentYear() && month.toInt() == getCurrentMonth()) {
            "${getCurrentMonth()}.01-${getCurrentMonth()}.${getCurrentDay()}"
        } else {
            "$month.01-$month.${getDayOfMonth(year.toInt(), month.toInt())}"
        }
    }

    /**
     * year - 年   month - 1-12
     */
    private fun getDayOfMonth(year:Int, month:Int):Int{
        // Month is passed 1-based, but Calendar months are 0-based. Day 0 of the following 0-based
        // month rolls back to the last day of the requested month, so month 2 in a leap year gives
        // 29.
        val cal = Calendar.getInstance(Locale.CHINA)
        //获取某月最大天数
        cal.set(year, month, 0)
        // 获取月份中的最大天数
        return cal.get(Calendar.DAY_OF_MONTH)
    }

}
