/*
 * Turns the chart points from DeviceViewModel into the CO2 line chart on DeviceCO2Activity and
 * writes its results into that activity's fields. A null list clears the chart. Otherwise each
 * point becomes an entry at its list index, and the largest value sets the y maximum. The x labels
 * map back to each point's date, and the view is zoomed and scrolled to the newest point.
 */
package com.pelsavio.xfj.device.info

import androidx.lifecycle.Observer

import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.TimeUtil
import com.pelsavio.xfj.device.model.DeviceChartStatus
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.formatter.IAxisValueFormatter

internal class DeviceCO2DataObserver(private val activity: DeviceCO2Activity) :
    Observer<List<DeviceChartStatus>?> {
    override fun onChanged(it: List<DeviceChartStatus>?) {
        activity.hideLoading()
        // A null result empties the chart, which then shows its no-data text.
        if (it == null) {
            activity.findViewById<LineChart>(R.id.line_chart_co2).setData(null)
            activity.findViewById<LineChart>(R.id.line_chart_co2).invalidate()
        } else {
            // Resetting the peak stops the previous range's maximum from inflating this one; an
            // empty list leaves it at 0.
            activity.maxValue = 0F
            // Clears the scale left by the previous data set so the zoom applied at the end does
            // not compound on it.
            activity.findViewById<LineChart>(R.id.line_chart_co2).zoom(0F, 0F, 0F, 0F)
            activity.deviceChartStatusList.clear()
            activity.entryList.clear()
            activity.deviceChartStatusList = it.toMutableList()
            for (i in 0 until it.size) {
                val entry = it[i]
                val x = i.toFloat()
                val y = entry.value.toFloat()
                activity.entryList.add(Entry(x, y))
                if (entry.value.toFloat() > activity.maxValue) {
                    activity.maxValue = entry.value.toFloat()
                }
            }
            // The top is 1.5 times the peak, capped at 5000, and a peak of 0 also maps to 5000.
            // For example, a peak of 1100 gives 1650, bumped to 1700 so the 1500 line isn't at the
            // edge. A peak of 2100 gives 3150, bumped to 3200, and a peak of 4000 gives 6000,
            // capped to 5000.
            var maxY = activity.maxValue * 1.5F

            if (maxY > 5000||maxY.toInt()==0) {
                maxY = 5000F
            }

            if (maxY >= 1500 && maxY < 1700) {
                maxY = 1700F
            }

            if (maxY >= 3000 && maxY < 3200) {
                maxY = 3200F
            }

            if (activity.yAxis != null) activity.yAxis!!.setAxisMaximum(maxY)
            if (activity.yAxis != null)  activity.yAxis!!.setLabelCount(6, true)
           if (activity.yAxis != null)   activity.yAxis!!.mAxisMinimum = 0F
            val set1 = activity.getLineDataSet(activity.entryList)

            val data = LineData(set1)

            activity.findViewById<LineChart>(R.id.line_chart_co2).setData(data)

            // The formatter turns an x index into that point's date: hour:minute for 24 hours,
            // month/day for 30 days. Indices past the end of the list show the raw number.
            if (activity.is24Hour) {
                if (activity.xAxis != null) activity.xAxis!!.valueFormatter =
                    IAxisValueFormatter { value, axis ->
                        val valueInt: Int = value.toInt()
                        if (valueInt < activity.deviceChartStatusList.size) {
                            val dateTime = TimeUtil.parseToMilliseconds(activity.deviceChartStatusList[valueInt].date)
                            TimeUtil.parseMillisecondsToHourMin(dateTime)
                        } else {
                            value.toString()
                        }
                    }

            } else {
                if (activity.xAxis != null) activity.xAxis!!.valueFormatter =
                    IAxisValueFormatter { value, axis ->
                        val valueInt: Int = value.toInt()
                        if (valueInt < activity.deviceChartStatusList.size) {
                            val dateTime = TimeUtil.parseToMilliseconds(activity.deviceChartStatusList[valueInt].date)
                            TimeUtil.parseMillisecondsToMonthDay(dateTime)
                        } else {
                            value.toString()
                        }
                    }

            }
            // Scaling x by (n-1)/7 leaves about 7 index units on screen; 31 points give a scale of
            // about 4.3. moveViewToX then scrolls to the last point.
            activity.findViewById<LineChart>(R.id.line_chart_co2)
                .zoom((activity.entryList.size - 1).toFloat() / 7, 1f, 0f, 0f)
            activity.findViewById<LineChart>(R.id.line_chart_co2)
                .moveViewToX((activity.entryList.size - 1).toFloat())
            activity.findViewById<LineChart>(R.id.line_chart_co2).invalidate()
        }
    }
}
