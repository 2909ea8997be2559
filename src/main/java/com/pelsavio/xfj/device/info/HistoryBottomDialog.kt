/*
 * Bottom dialog that lets the user pick a year and a month, bounded by a creation date and the
 * current date. The constructor splits the preselected text, in the form "year.month", into year
 * and month. The creation date is parsed from the inherited mData as "Y-M-D", falling back to 2021
 * and 1. The year wheel runs from the creation year to the current year, and the month wheel is
 * rebuilt from currentIndex whenever the year changes. onStart selects the preset entries, and
 * confirm passes the chosen wheel items to the listener, which setOnItemClickListener must have
 * set beforehand.
 */
package com.pelsavio.xfj.device.info

import android.content.Context
import android.view.View

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.DateUtil

import org.ralvanix.di.ui.dialog.BaseBottomDialog
import org.ralvanix.di.ui.view.wheel.OnWheelChangedListener
import org.ralvanix.di.ui.view.wheel.WheelView

/**
 * 描述：历史换气次数月份选择弹窗
 */
class HistoryBottomDialog(context: Context, text: String, createTime: String) :
    BaseBottomDialog(context, createTime), View.OnClickListener {
    private lateinit var wvYear: WheelView
    private lateinit var wvMonth: WheelView
    /**
     * The "0" defaults match no wheel entry, so when the text is not in "a.b" form both index
     * lookups fall back to 0.
     */
    private var year: String = "0"
    private var month: String = "0"
    /**
     * Starts at the last entry, the current year; getMonthArray reads this to choose which months
     * to list.
     */
    private var currentIndex = getYearArray().size - 1
    private var onConfirmListener: OnConfirmListener? = null

    init {
        val split = text.split(".")
        // For example, "2023.5" gives year "2023" and month "5". A padded "05" matches no month
        // entry, so the month falls back to index 0.
        if (split.size == 2) {
            year = split[0] //年
            month = split[1] //月
        }
    }

    override fun onCreate() {
        setContentView(R.layout.history_dialog_item)
        findViewById<View>(R.id.history_dialog_confirm).setOnClickListener(this)
        findViewById<View>(R.id.history_dialog_cancel).setOnClickListener(this)
        wvYear = findViewById(R.id.history_wv_year)
        wvMonth = findViewById(R.id.history_wv_month)
        wvYear.setEntries(getYearArray())
        wvMonth.setEntries(getMonthArray())
        wvYear.setOnWheelChangedListener(object : OnWheelChangedListener {
            override fun onChanged(wheel: WheelView?, oldIndex: Int, newIndex: Int) {
                currentIndex = newIndex
                wvMonth.setEntries(getMonthArray())
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // currentIndex must be set before getMonthArray is called, because the month list depends
        // on the selected year.
        currentIndex = getIndexOfYear()
        wvYear.currentIndex = currentIndex
        wvMonth.setEntries(getMonthArray())
        wvMonth.currentIndex = getIndexOfMonth()
    }

    /**
     * 已选月份的index
     */
    private fun getIndexOfMonth(): Int {
        var index = 0
        for (item in getMonthArray()) {
            if (month == item) {
                return index
            }
            index++
        }
        return 0
    }

    /**
     * 月数组
     */
    private fun getMonthArray(): ArrayList<String> {
        val month = ArrayList<String>()
        // Example with creation 2022-03 and now 2024-06: the years are [2022, 2023, 2024]; index 0
        // lists 3..12, index 1 lists 1..12 and index 2 lists 1..6. A creation date of 2024-03
        // gives 3..6.
        if (getCreateYear().toString() == DateUtil.getCurrentYear().toString()) { //创建时间与当前月份同一年
            if (getCreateMonth() == DateUtil.getCurrentMonth()) { //创建时间与当前月份同一月
                month.add(getCreateMonth().toString())
            } else { //创建时间于当前月份同一年不同月份
                for (item in getCreateMonth()..DateUtil.getCurrentMonth()) {
                    month.add(item.toString())
                }
            }
        } else {
            if (getYearArray()[currentIndex] == getCreateYear().toString()) { //数据开始月份
                // For creation month 3, item runs from 0 to 9, which produces months 3 to 12.
                for (item in 0..(12 - getCreateMonth())) {
                    month.add((getCreateMonth() + item).toString())
                }
            } else if (getYearArray()[currentIndex] == DateUtil.getCurrentYear().toString()) {
                for (item in 0 until DateUtil.getCurrentMonth()) {
                    month.add((item + 1).toString())
                }
            } else {
                for (item in 0..11) {
                    month.add((item + 1).toString())
                }
            }
        }
        return month
    }

    /**
     * 年数组
     */
    private fun getYearArray(): ArrayList<String> {
        val year = ArrayList<String>()
        // One entry per year, inclusive: creation year 2022 with current year 2024 gives three
        // entries. If the creation year is later than the current year, the list is empty.
        for (item in 0..(DateUtil.getCurrentYear() - getCreateYear())) {
            year.add(item, (getCreateYear() + item).toString())
        }
        return year
    }

    /**
     * 已选年份的index
     */
    private fun getIndexOfYear(): Int {
        var index = 0
        for (item in getYearArray()) {
            if (year == item) {
                return index
            }
            index++
        }
        return 0
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.history_dialog_confirm -> {
                // The !! operator throws NullPointerException if setOnItemClickListener was never
                // called.
                onConfirmListener!!.confirm(
                    wvYear.currentItem.toString(),
                    wvMonth.currentItem.toString()
                )
                dismiss()
            }
            R.id.history_dialog_cancel -> {
                dismiss()
            }
        }
    }

    fun setOnItemClickListener(listener: OnConfirmListener) {
        onConfirmListener = listener
    }

    interface OnConfirmListener {
        fun confirm(year: String?, month: String?)
    }

    /**
     * 创建时间-年
     */
    private fun getCreateYear(): Int {
        mData.split("-").let {
            // "2022-03-15" gives 2022 and 3. Any other number of parts falls back to 2021 and 1,
            // and a non-numeric part makes toInt throw NumberFormatException.
            return if (it.size == 3) it[0].toInt() else 2021
        }
    }

    /**
     * 创建时间-月
     */
    private fun getCreateMonth(): Int {
        mData.split("-").let {
            return if (it.size == 3) it[1].toInt() else 1
        }
    }
}
