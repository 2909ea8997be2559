/*
 * Shows a device's electricity use: two totals, one since the start of the day and one since the
 * start of the week, plus a line chart that switches between a day series and a month series.
 * onCreate must call initIntent first, because the lateinit deviceInfo and viewModel are used by
 * every later step. It must also call initChartView before setData, because the chart observer
 * writes to xAxis and yAxis. Series data comes from DeviceViewModel LiveData and is scaled by
 * 1/1000 into chart entries, and the axis formatters read dates back from deviceChartStatusList by
 * entry index. Tapping a point runs onValueSelected, which puts a marker icon on the matching
 * entries and highlights them.
 */
package com.pelsavio.xfj.device.control.kt

import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Bundle
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.LogUtil
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.TimeUtil
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.control.kt.util.KTUtils
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.KtDeviceElectricityValue
import com.pelsavio.xfj.ui.view.chart.DetailsMarkerView
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import kotlinx.android.synthetic.main.activity_electric_kt.*
import java.util.Locale

class KTElectricUseActivity : DiBaseActivity(), OnChartValueSelectedListener {

    private lateinit var deviceInfo: DeviceInfo
    private lateinit var viewModel: DeviceViewModel

    var xAxis: XAxis? = null
    var yAxis: YAxis? = null
    /**
     * Selects the series: true requests type "d", rounds values to 3 decimals and labels x as
     * hour:minute; false requests "m", rounds to 2 decimals and labels x as month-day.
     */
    var isDay = true
    /**
     * Raw items of the series on screen. The x-axis formatters index into it with an entry's x
     * value, so it must stay aligned with entryList.
     */
    var deviceChartStatusList = mutableListOf<KtDeviceElectricityValue>()
    /**
     * Largest raw value divided by 1000 in the current series. It sets the y-axis top and how many
     * decimals the y labels show.
     */
    var maxValue = 0f
    val entryList = mutableListOf<Entry>()
    /**
     * LiveData from the last getElectricityItems call, kept so setData can remove its observers
     * before it subscribes again.
     */
    private var itemsLiveData: LiveData<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_electric_kt)

        initIntent()
        initNav()
        initTab()

        initView()
        initChartView()
        setData()
    }

    private fun initIntent() {
        // The cast throws if the "deviceInfo" extra is missing or is not a DeviceInfo, so the
        // activity cannot start without it.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        this.viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
    }

    private fun initNav() {
        nav_bar.setTitle("电量使用")
        nav_bar.setNavListener({
            onBackPressed()
        }, false)

        nav_bar.backView?.setImageResource(R.drawable.ic_back_new)
        nav_bar.titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }

    private fun initView() {
        // Day total: electricity is divided by 1000 and shown with two decimals, so 12345 becomes
        // "12.35°". The unit field is shown as hours.
        viewModel.getElectricity(deviceInfo.deviceId, KTUtils.startOfDay, KTUtils.currentTime).observe(this, Observer {
            if (it == null) return@Observer
            tv_day_use.text = "${String.format("%.2f", (it.electricity.toDouble() / 1000))}°"
            tv_day_time.text = "${it.unit}小时"
        })

        // Week total over the same window end (currentTime) but starting at startOfWeek. Only the
        // amount is shown, no hours.
        viewModel.getElectricity(deviceInfo.deviceId, KTUtils.startOfWeek, KTUtils.currentTime).observe(this, Observer {
            if (it == null) return@Observer
            tv_week_use.text = "${String.format("%.2f", (it.electricity.toDouble() / 1000))}°"
        })
    }

    private fun initTab() {
        // A click on the tab that is already active does nothing, because of the isDay guard, so
        // no repeat request is made. Switching tabs restyles both labels, then reloads the chart.
        tv_day.setOnClickListener {
            if (!isDay) {
                tv_day.setTextColor(resources.getColor(R.color.color_brand))
                tv_month.setTextColor(resources.getColor(R.color.color_text))
                tv_month.textSize = 12f
                tv_day.textSize = 13f
                tv_day.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, getDrawable(R.drawable.shape_line_brand_24))
                tv_month.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                isDay = true
                setData()
            }
        }

        tv_month.setOnClickListener {
            if (isDay) {
                tv_day.setTextColor(resources.getColor(R.color.color_text))
                tv_month.setTextColor(resources.getColor(R.color.color_brand))
                tv_month.textSize = 13f
                tv_day.textSize = 12f
                tv_day.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                tv_month.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, getDrawable(R.drawable.shape_line_brand))
                isDay = false
                setData()
            }
        }
    }

    private fun setData() {
        // Drops the fixed maximum from the previous series before the new request. The observer
        // sets it again once data arrives.
        yAxis?.resetAxisMaximum()

        val timeType = if (isDay) "d" else "m"
        // The observer from the previous call is removed before a new one is added with this
        // activity as owner, so only the latest request updates the chart.
        itemsLiveData?.removeObservers(this)
        val liveData = viewModel.getElectricityItems(deviceInfo.deviceId, timeType)
        itemsLiveData = liveData
        liveData.observe(this, Observer {
            // A null or empty list clears the chart data and returns early, leaving maxValue, the
            // lists and the formatters untouched.
            if (it.isNullOrEmpty()) {
                line_chart_electric.data = null
                line_chart_electric.invalidate()
                return@Observer
            }

            tv_no_data.visibility = View.GONE

            // State from the previous series is reset so that maxValue and the entries only
            // reflect the list just received.
            maxValue = 0f
            line_chart_electric.zoom(0f, 0f, 0f, 0f)
            deviceChartStatusList.clear()
            entryList.clear()

            // Replaced with a copy of the new list; the clear above only empties the old instance.
            deviceChartStatusList = it.toMutableList()

            // Each entry's x is its list index, which is why the x formatters can look up a date
            // with value.toInt().
            for (i in 0 until it.size) {
                // Raw values are divided by 1000 and rounded through a string: 3 decimals for the
                // day view, 2 for the month view. String.format uses Locale.US, so the decimal
                // separator is always a dot and toFloat can parse it.
                entryList.add(Entry(i.toFloat(), if (isDay) String.format(Locale.US, "%.3f", (it[i].value.toDouble() / 1000)).toFloat() else String.format(Locale.US, "%.2f", (it[i].value.toDouble() / 1000)).toFloat()))
                // The maximum uses the unrounded scaled value, for example a raw value of 2345
                // gives 2.345.
                if ((it[i].value.toFloat() / 1000) > maxValue) maxValue = (it[i].value.toFloat() / 1000)
            }

            // number of decimals for the y-axis labels, based on the label step
            val format = if (maxValue / 6 < 0.001f) {
                4
            } else if (maxValue / 6 < 0.01f) {
                3
            } else if (maxValue / 6 < 0.1f) {
                2
            } else {
                1
            }

            // Worked cases for the decimals chosen above: maxValue 0.5 gives a step of 0.083,
            // which is below 0.1, so labels get 2 decimals. maxValue 3 gives 0.5, so labels get 1
            // decimal.
            if (isDay) {
                yAxis?.valueFormatter = object : IAxisValueFormatter {
                    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                        return String.format("%." + format + "f", value)
                    }
                }
            } else {
                yAxis?.valueFormatter = object : IAxisValueFormatter {
                    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                        return String.format("%." + format + "f", value)
                    }
                }
            }

            // The top is 20% above the peak, and with 6 forced labels from 0 the steps are even: a
            // peak of 2.5 gives a top of 3.0 and labels 0, 0.6, …, 3.0.
            yAxis?.axisMaximum = 1.2f * maxValue
            yAxis?.setLabelCount(6, true)
            yAxis?.mAxisMinimum = 0f

            val lineDataSet = getLineDataSet(entryList)
            LogUtil.d("dcw", "data.lineDataSet = ${lineDataSet.entryCount}")

            val data = LineData(lineDataSet)
            LogUtil.d("dcw", "data.dataSetCount = ${data.dataSetCount}")
            line_chart_electric.data = data

            // Clears any x minimum and limit lines left from an earlier series before the new data
            // is drawn.
            xAxis?.resetAxisMinimum()
            xAxis?.removeAllLimitLines()

            line_chart_electric.invalidate()

            if (isDay) {

                // Day view: the label's index picks an item, whose date is parsed to milliseconds
                // and formatted as hour:minute. An index past the list end falls back to the raw
                // float as text.
                xAxis?.valueFormatter = object : IAxisValueFormatter {
                    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                        if (value.toInt() < deviceChartStatusList.size) {
                            return TimeUtil.parseMillisecondsToHourMin(TimeUtil.parseToMilliseconds(deviceChartStatusList[value.toInt()].date))
                        }
                        return "$value"
                    }
                }
            } else {
                // Month view: same index lookup as the day view, formatted as month-day.
                xAxis?.valueFormatter = object : IAxisValueFormatter {
                    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                        if (value.toInt() < deviceChartStatusList.size) {
                            return TimeUtil.parseMillisecondsToMonthDay(TimeUtil.parseToMilliseconds(deviceChartStatusList[value.toInt()].date))
                        }
                        return "$value"
                    }
                }
            }

            LogUtil.d("dcw", "entryList.size = ${entryList.size}")
            // A horizontal scale of (n − 1)/7 leaves about seven intervals on screen, for example
            // 25 entries zoom by 24/7 ≈ 3.43. The view then scrolls to the last, most recent
            // point.
            line_chart_electric.zoom(((entryList.size - 1).toFloat() / 7), 1f, 0f, 0f)
            line_chart_electric.moveViewToX((entryList.size - 1).toFloat())
            line_chart_electric.invalidate()
        })
    }

    private fun initChartView() {
        // The chart only drags horizontally: vertical drag, scaling and pinch zoom are off, while
        // drag highlighting stays on, so a drag moves the marker.
        line_chart_electric.setBackgroundColor(Color.WHITE)

        line_chart_electric.description.isEnabled = false

        line_chart_electric.setOnChartValueSelectedListener(this)
        line_chart_electric.setDrawGridBackground(false)

        line_chart_electric.isDragYEnabled = false
        line_chart_electric.isDragXEnabled = true
        line_chart_electric.isScaleEnabled = false
        line_chart_electric.setDrawGridBackground(false)
        line_chart_electric.isHighlightPerDragEnabled = true
        line_chart_electric.setPinchZoom(false)
        line_chart_electric.legend.isEnabled = false
        line_chart_electric.animateX(0)

        line_chart_electric.setDragDecelerationFrictionCoef(0.8f)
        line_chart_electric.setNoDataText("暂无数据")
        line_chart_electric.setNoDataTextColor(resources.getColor(R.color.color_hint))
        line_chart_electric.setExtraLeftOffset(10f)
        line_chart_electric.setExtraRightOffset(10f)

        createMakerView()

        xAxis = createXAxis()
        yAxis = createYAxis()
    }

    private fun createMakerView() {
        // The marker view is tied to this chart, so the popup follows the highlighted entry.
        val m = DetailsMarkerView(this, R.layout.chart_marker_view, line_chart_electric, false)
        m.setChartView(line_chart_electric) // For bounds control
        line_chart_electric.marker = m
    }

    /**
     * Builds the one styled data set used by setData: filled area, no circles and no value labels.
     * Icons are enabled so that the icon refreshChartView sets on the selected entry gets drawn.
     */
    fun getLineDataSet(values: MutableList<Entry>): LineDataSet {
        val lineDataSet = LineDataSet(values, "")

        //圆滑和尖锐模式转换
        lineDataSet.mode =
                if (lineDataSet.mode == LineDataSet.Mode.CUBIC_BEZIER)
                    LineDataSet.Mode.LINEAR
                else
                    LineDataSet.Mode.CUBIC_BEZIER

        lineDataSet.setDrawIcons(true)
        lineDataSet.color = Color.parseColor("#09B9DC")
        lineDataSet.setCircleColor(Color.parseColor("#09B9DC"))
        lineDataSet.lineWidth = 1.5f
        lineDataSet.setDrawCircleHole(true)
        lineDataSet.formLineWidth = 1.0f
        lineDataSet.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        lineDataSet.formSize = 15f

        // Dashed highlight line, used together with the vertical-only indicator set below.
        lineDataSet.enableDashedHighlightLine(10f, 5f, 0f)

        lineDataSet.setDrawFilled(true)
        lineDataSet.setDrawCircles(false)
        lineDataSet.setDrawValues(false)
        lineDataSet.fillDrawable = ContextCompat.getDrawable(this, R.drawable.shape_chart_brand)

        lineDataSet.setDrawVerticalHighlightIndicator(true)
        lineDataSet.setDrawHorizontalHighlightIndicator(false)
        lineDataSet.highLightColor = Color.parseColor("#09B9DC")
        lineDataSet.highlightLineWidth = 1f

        return lineDataSet
    }

    /**
     * Disables the right axis and styles the left one. Its range of 0 to 5000 with 6 forced labels
     * applies only until setData sets the maximum from data.
     */
    private fun createYAxis(): YAxis {
        val leftAxis = line_chart_electric.axisLeft
        val rightAxis = line_chart_electric.axisRight
        rightAxis.isEnabled = false

        leftAxis.enableGridDashedLine(14f, 14f, 0f)
        leftAxis.gridLineWidth = 0.5f
        leftAxis.gridColor = Color.parseColor("#303E4158")
        leftAxis.textColor = Color.parseColor("#3E4157")
        leftAxis.textSize = 9f
        leftAxis.axisLineColor = Color.parseColor("#707070")
        leftAxis.axisLineWidth = 1f
        leftAxis.axisMinimum = 0f
        leftAxis.axisMaximum = 5000f
        leftAxis.setLabelCount(6, true)

        return leftAxis
    }

    /**
     * Labels sit at the bottom, with up to 7 of them (not forced). The small spaceMax keeps the
     * last point near the right edge.
     */
    private fun createXAxis(): XAxis {
        val xAxis = line_chart_electric.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.gridLineWidth = 0.5f
        xAxis.gridColor = Color.parseColor("#15707070")
        xAxis.setDrawAxisLine(true)
        xAxis.textColor = Color.parseColor("#3E4157")
        xAxis.textSize = 9f
        xAxis.axisLineColor = Color.parseColor("#707070")
        xAxis.axisLineWidth = 1f
        xAxis.spaceMax = 0.01f
        xAxis.setLabelCount(7)

        return xAxis
    }

    override fun onNothingSelected() {
    }

    /**
     * A null entry is ignored. Otherwise the icons are updated first, then the highlight is
     * applied, and invalidate redraws both.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        if (e != null) {
            refreshChartView(e)
            line_chart_electric.highlightValue(h)
            line_chart_electric.invalidate()
        }
    }

    /**
     * 刷新图表 ui，将选中的点给为给定图标的 image
     */
    private fun refreshChartView(e: Entry) {
        // Every entry in every data set is visited: an entry whose x equals the selected x gets
        // the marker icon and all others lose theirs, so only the newest selection is marked. The
        // x values are integer indices, so the exact float comparison matches reliably.
        val lineDataSetCount = line_chart_electric.data.dataSetCount
        val xValue = e.x
        LogUtil.d("refreshChartView x = ${e.x}")
        if (lineDataSetCount == 1) {
            val dataSet = line_chart_electric.data.getDataSetByIndex(0)
            val entryCount = dataSet.entryCount
            for (i in 0 until entryCount) {
                val entry = dataSet.getEntryForIndex(i)
                val entry1 = dataSet.getEntryForIndex(i)
                if (entry1.x == xValue) {
                    entry.icon = resources.getDrawable(R.drawable.shape_marker_position)
                } else {
                    entry.icon = null
                }
            }
        } else {
            for (i in 0 until lineDataSetCount) {
                val dataSet = line_chart_electric.data.getDataSetByIndex(i)
                val entryCount = dataSet.entryCount
                for (j in 0 until entryCount) {
                    val entry = dataSet.getEntryForIndex(j)
                    val entry1 = dataSet.getEntryForIndex(j)
                    if (entry1.x == xValue) {
                        entry.icon = resources.getDrawable(R.drawable.shape_marker_position)
                    } else {
                        entry.icon = null
                    }
                }
            }
        }
    }
}
