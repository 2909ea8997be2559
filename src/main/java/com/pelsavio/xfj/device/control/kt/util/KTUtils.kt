/*
 * Stateless helpers for the air-conditioner screens. They read the per-model custom data cached in
 * SPUtil, turn timer fields and set points into display text or hex command parts, and give the
 * start of the day, the start of the week and the current time as strings. The date getters build
 * a fresh Calendar or Date on each read, so every read reflects the moment it is called.
 */
package com.pelsavio.xfj.device.control.kt.util

import com.google.gson.Gson
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.common.util.HexUtils
import com.pelsavio.xfj.device.model.KtCustomData
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 空调工具类
 */
object KTUtils {

    private const val TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"

    /**
     * 定制化数据: the customData JSON that the device list caches in SP under the model; null when
     * nothing is cached for the model yet.
     */
    fun getKtCustomData(model: String?): KtCustomData? {
        if (model.isNullOrEmpty()) return null
        // The model string itself is the SPUtil key.
        val json = SPUtil.getString(model) ?: return null
        return Gson().fromJson(json, KtCustomData::class.java)
    }

    /** "10" is online, like every other online check in the app. */
    fun isOnline(online: String?): Boolean = online == "10"

    /**
     * 定时文字: clockTimeRemain is hours and minutes as two hex bytes, clockOpen "01" is a timed
     * power-on and "00" a timed power-off, e.g. ("0105", "01") gives "01:05后开机"; no running
     * timer gives "关闭".
     */
    fun getClockTimeOfCommand(clockTimeRemain: String, clockOpen: String): String {
        // A value of fewer than four characters cannot hold both bytes. Such a value and a zero
        // remainder both give "关闭" without any parsing.
        if (clockTimeRemain.length < 4 || clockTimeRemain == "0000") return "关闭"
        val hour = HexUtils.hexStringToByte(clockTimeRemain.substring(0, 2)).toInt()
        val min = HexUtils.hexStringToByte(clockTimeRemain.substring(2, 4)).toInt()
        val time = String.format(Locale.ROOT, "%02d:%02d", hour, min)
        return when (clockOpen) {
            "01" -> "${time}后开机"
            "00" -> "${time}后关机"
            else -> "关闭"
        }
    }

    /** 设定温度 → two hex bytes of tenths of a degree: 26.5 → "0109". */
    fun tempToHexCommand(temp: Float): String =
        String.format(Locale.ROOT, "%04X", Math.round(temp * 10) and 0xFFFF)

    /** 设定湿度 → one hex byte: 55 → "37". */
    fun humpToHexCommand(hump: Int): String = HexUtils.integerToHexString(hump)

    /** Today 00:00:00. */
    val startOfDay: String
        get() {
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return format(calendar.time)
        }

    /** Monday 00:00:00 of this week. */
    val startOfWeek: String
        get() {
            val calendar = Calendar.getInstance()
            // firstDayOfWeek is set first, so setting DAY_OF_WEEK to Monday stays inside a
            // Monday-to-Sunday week. On a Sunday this gives the Monday six days earlier.
            calendar.firstDayOfWeek = Calendar.MONDAY
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return format(calendar.time)
        }

    /** Now. */
    val currentTime: String
        get() = format(Date())

    /**
     * A new SimpleDateFormat per call means no instance is shared between threads, which that
     * class does not support. Locale.ROOT keeps ASCII digits whatever the device locale.
     */
    private fun format(date: Date): String = SimpleDateFormat(TIME_PATTERN, Locale.ROOT).format(date)
}
