/*
 * Shows a bottom sheet with two wheels for picking a year and a month, starting from a
 * "year.month" string given to the constructor. The month wheel is rebuilt from currentIndex
 * whenever the year changes, because the months offered depend on the year. onStart reapplies the
 * constructor's values each time the sheet appears. Confirm passes both wheel items, as strings,
 * to the listener.
 */
package com.pelsavio.xfj.device

import android.content.Context
import android.util.Log
import android.view.View
import com.pelsavio.xfj.R
import com.pelsavio.xfj.util.DateUtil
import org.ralvanix.di.ui.dialog.BaseBottomDialog
import org.ralvanix.di.ui.view.wheel.OnWheelChangedListener
import org.ralvanix.di.ui.view.wheel.WheelView

class HistoryBottomDialog(context: Context, text: String) : BaseBottomDialog(context),
    View.OnClickListener {

    private var onConfirmListener: OnConfirmListener? = null
    private var wvYear: WheelView? = null
    private var wvMonth: WheelView? = null
    /**
     * These stay "0" unless the text splits into exactly two parts, e.g. "2022.5" gives "2022" and
     * "5"; "0" matches no entry, so both wheels fall back to index 0.
     */
    private var year = "0"
    private var month = "0"
    // 默认选择当前年份
    private var currentIndex = getYearArray().size -1

    init {
        val list = text.split(".")
        if (list.size == 2) {
            year = list[0]
            month = list[1]
        }
    }

    override fun onCreate() {
        setContentView(R.layout.history_dialog_item)
        findViewById<View>(R.id.history_dialog_confirm).setOnClickListener(this)
        findViewById<View>(R.id.history_dialog_cancel).setOnClickListener(this)
        wvYear = findViewById(R.id.history_wv_year)
        wvMonth = findViewById(R.id.history_wv_month)

        wvYear!!.setEntries(getYearArray())
        wvMonth!!.setEntries(getMonthArray())
        // Rebuilding the months on each year change keeps them valid for that year, e.g. moving to
        // 2021 leaves only 8 to 12.
        wvYear!!.setOnWheelChangedListener(object : OnWheelChangedListener{
            override fun onChanged(wheel: WheelView, oldValue: Int, newValue: Int) {
                Log.d("dcw", "oldIndex: $oldValue ,newIndex: $newValue")
                currentIndex = newValue
                wvMonth!!.setEntries(getMonthArray())
            }
        })
    }

    override fun onStart() {
        super.onStart()
        // currentIndex must be set before the month entries are rebuilt, since getMonthArray and
        // getIndexOfMonth both read it.
        currentIndex = getIndexOfYear()
        wvYear!!.setCurrentIndex(currentIndex)
        wvMonth!!.setEntries(getMonthArray())
        wvMonth!!.setCurrentIndex(getIndexOfMonth())
    }

    /**
     * Linear search of the month list for the selected year; a month not in that list selects
     * index 0.
     */
    private fun getIndexOfMonth(): Int {
        var index = 0
        for (m in getMonthArray()) {
            if (month == m) return index
            index++
        }
        return 0
    }

    /**
     * "2021" gives months 8 to 12, the current year gives 1 up to DateUtil.getCurrentMonth(), any
     * other year 1 to 12; the 2021 test runs first.
     */
    private fun getMonthArray(): ArrayList<String> =
        ArrayList<String>().apply {
            if (getYearArray()[currentIndex] == "2021") {
                for (index in 0..4) {
                    add(index, (index + 8).toString())
                }
            } else if (getYearArray()[currentIndex] == DateUtil.getCurrentYear().toString()) {
                val currentMonth = DateUtil.getCurrentMonth()
                for (index in 0 until currentMonth) {
                    add(index, (index + 1).toString())
                }
            } else {
                for (index in 0..11) {
                    add(index, (index + 1).toString())
                }
            }
        }

    /**
     * Builds the current year and the two before it in ascending order, then drops only the first
     * if it is before 2021: in 2022, [2020, 2021, 2022] becomes [2021, 2022].
     */
    private fun getYearArray(): ArrayList<String> =
        ArrayList<String>().also {
            for (index in 0..2) {
                it.add(index, (DateUtil.getCurrentYear() - (2 - index)).toString())
            }
            if (it[0].toInt() < 2021) {
                it.removeAt(0)
            }
        }

    private fun getIndexOfYear(): Int {
        var index = 0
        for (y in getYearArray()) {
            if (year == y) return index
            index++
        }
        return 0
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.history_dialog_confirm -> {
                // setOnItemClickListener must be called before the user confirms, as the listener
                // is unwrapped with !!.
                onConfirmListener!!.confirm(wvYear!!.currentItem.toString(), wvMonth!!.currentItem.toString())
                dismiss()
            }
            R.id.history_dialog_cancel -> dismiss()
        }
    }

    fun setOnItemClickListener(listener: OnConfirmListener) {
        onConfirmListener = listener
    }

    interface OnConfirmListener {
        fun confirm(year: String, month: String)
    }
}
