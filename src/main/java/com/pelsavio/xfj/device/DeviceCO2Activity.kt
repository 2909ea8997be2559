/*
 * Shows one device's current CO₂ reading and a scrollable line chart of its recent history.
 * onCreate reads the "deviceId" and "co2" extras, then sets up the title bar, the heartbeat
 * intent, two push channels, the tabs and the chart, and finally calls setData. initChartView must
 * run before setData so that the axes setData rescales already exist. setData asks DeviceViewModel
 * for "co2" history in the unit chosen by is24Hour, and the observer rebuilds the entries, the
 * y-axis maximum and the x-axis labels. Live readings come from the sticky "jPushDeviceStatus" bus
 * and from the JPushReceiver callback, and both update tv_volume only for the matching deviceId.
 */
package com.pelsavio.xfj.device

import android.content.Intent
import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.base.BaseDeviceStatusActivity
import com.pelsavio.xfj.device.model.DeviceChartStatus
import com.pelsavio.xfj.device.model.DeviceError
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.home.HeartBeatService
import com.pelsavio.xfj.push.JPushDeviceOnlineStatus
import com.pelsavio.xfj.push.JPushReceiver
import com.pelsavio.xfj.push.JPushStatusListener
import com.pelsavio.xfj.util.TimeUtil
import com.pelsavio.xfj.view.chart.DetailsMarkerView
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import kotlinx.android.synthetic.main.activity_device_co2.*
import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceCO2Activity : BaseDeviceStatusActivity(), JPushStatusListener, OnChartValueSelectedListener {

    private lateinit var viewModel: DeviceViewModel
    /**
     * Stays null until initHeartBeatService builds it, which is why onResume and onPause check for
     * null before starting or stopping the service.
     */
    private var startHeartBeatServiceIntent: Intent? = null
    /**
     * lateinit, so initJPushMessage must run in onCreate before onDestroy removes this activity as
     * a listener.
     */
    private lateinit var jPushReceiver: JPushReceiver
    private var deviceId: String? = null
    private var co2: String? = null
    var xAxis: XAxis? = null
    var yAxis: YAxis? = null
    /**
     * Chooses the time unit in setData and which x-axis formatter is installed. The tab handlers
     * also test it so that tapping the tab that is already active does not reload.
     */
    var is24Hour = true
    /**
     * Largest value in the most recent load, reset to 0 at the start of each observer run, and
     * used to derive the y-axis maximum.
     */
    var maxValue = 0f
    /**
     * Replaced on every load, and read by index in the x-axis formatters, so label i comes from
     * the date of element i.
     */
    var deviceChartStatusList = mutableListOf<DeviceChartStatus>()
    /**
     * Entry x values are list indices 0..n-1, not timestamps, which lets the formatters map x
     * straight back into deviceChartStatusList.
     */
    val entryList = mutableListOf<Entry>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_co2)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        DiStatusBar.setStatusBar(this, true, Color.parseColor("#00b9dc"), false)

        deviceId = intent.getStringExtra("deviceId")
        co2 = intent.getStringExtra("co2")

        initModelData()
        initHeartBeatService()
        initJPushMessage()
        pushDeviceStatus()
        initTab()
        initChartView()
        setData()
    }

    /**
     * 初始化Tab
     */
    private fun initTab() {
        //24小时
        tv_24hour.setOnClickListener {
            // Runs only when switching from the 30-day tab; it restyles both tabs and then reloads
            // through setData with the "d" unit.
            if (!is24Hour) {
                is24Hour = true
                tv_24hour.setTextColor(resources.getColor(R.color.color_brand))
                tv_30day.setTextColor(resources.getColor(R.color.color_text))

                tv_30day.textSize = 12f
                tv_24hour.textSize = 13f

                tv_24hour.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    null,
                    null,
                    getDrawable(R.drawable.shape_line_brand_24)
                )
                tv_30day.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                setData()
            }
        }
        //30天
        tv_30day.setOnClickListener {
            // Mirror of the 24-hour handler: it switches to the "m" unit and moves the brand
            // underline and larger text to tv_30day.
            if (is24Hour) {
                is24Hour = false
                tv_24hour.setTextColor(resources.getColor(R.color.color_text))
                tv_30day.setTextColor(resources.getColor(R.color.color_brand))

                tv_30day.textSize = 13f
                tv_24hour.textSize = 12f

                tv_24hour.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                tv_30day.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    null,
                    null,
                    getDrawable(R.drawable.shape_line_brand)
                )
                setData()
            }
        }
    }

    /**
     * 初始化图表视图
     */
    private fun initChartView() {
        line_chart_co2.setBackgroundColor(Color.WHITE)
        // no description text
        line_chart_co2.description.isEnabled = false

        // Chart selections, including the one made programmatically at the end of setData, go to
        // onValueSelected.
        line_chart_co2.setOnChartValueSelectedListener(this)

        //是否可以拖动
        line_chart_co2.setDrawGridBackground(false)
        line_chart_co2.setDragYEnabled(false)
        line_chart_co2.setDragXEnabled(true)

        // disable scaling
        line_chart_co2.setScaleEnabled(false)
        line_chart_co2.setDrawGridBackground(false)

        // highlight values while dragging
        line_chart_co2.setHighlightPerDragEnabled(true)

        line_chart_co2.setPinchZoom(false)

        // hide the legend
        val l = line_chart_co2.legend
        l.isEnabled = false

        // A duration of 0 draws the data at once, with no visible animation.
        line_chart_co2.animateX(0)

        // 设置viewport拖动减速摩擦系数
        line_chart_co2.dragDecelerationFrictionCoef = 0.8f
        // 空数据展示文本
        line_chart_co2.setNoDataText("暂无数据")
        // 空数据字体颜色
        line_chart_co2.setNoDataTextColor(resources.getColor(R.color.color_hint))

        // Offsets 偏移值
        line_chart_co2.setExtraLeftOffset(10f)
        line_chart_co2.setExtraRightOffset(10f)

        createMakerView()
        // create a custom XAxis
        xAxis = createXAxis()
        // create a custom YAxis
        yAxis = createYAxis()

        // Both axes were assigned on the two lines above, so the !! cannot fail here.
        createLimitLine(xAxis!!, yAxis!!)
    }

    private fun setData() {
        // Clears any maximum left from the previous load; the observer sets a new one once data
        // arrives.
        yAxis?.resetAxisMaximum()
        //显示动画
        showLoading()
        // "d" is requested for the 24-hour tab and "m" for the 30-day tab; deviceId must be
        // present because of the !! below.
        val timeUnit = if (is24Hour) {
            "d"
        } else {
            "m"
        }
        viewModel.getDeviceChartStatus(deviceId!!, "co2", timeUnit)
            //添加状态监听
            .observe(this, androidx.lifecycle.Observer {
                // A null result skips the whole redraw, but hideLoading after this block still
                // dismisses the spinner.
                it?.let {
                    maxValue = 0f
                    line_chart_co2.zoom(0f, 0f, 0f, 0f)
                    deviceChartStatusList.clear()
                    entryList.clear()
                    deviceChartStatusList = it.toMutableList()
                    // Fills the entries and tracks the largest value in the same pass. For
                    // example, values 400, 900 and 1050 give maxValue 1050.
                    for (i in it.indices) {
                        entryList.add(Entry(i.toFloat(), it[i].value.toFloat()))
                        if (it[i].value.toFloat() > maxValue) {
                            maxValue = it[i].value.toFloat()
                        }
                    }
                    // Adds 50% headroom and then clamps it. 1050 becomes 1575, which falls in
                    // [1500, 1700) and becomes 1700. 2100 becomes 3150, which becomes 3200. 4000
                    // becomes 6000, which is capped to 5000. An all-zero load gives 0, which also
                    // becomes 5000. The two bands keep the 1500 and 3000 limit lines from sitting
                    // right at the top edge.
                    var max = maxValue * 1.5f
                    if (max > 5000 || max.toInt() == 0) {
                        max = 5000f
                    }
                    if (max >= 1500 && max < 1700) {
                        max = 1700f
                    }
                    if (max >= 3000 && max < 3200) {
                        max = 3200f
                    }
                    yAxis?.axisMaximum = max
                    // Six labels are forced evenly from 0 to max, so a maximum of 5000 gives a
                    // label every 1000.
                    yAxis?.setLabelCount(6, true)
                    yAxis?.mAxisMinimum = 0f
                    val set1 = getLineDataSet(entryList)
                    // create a data object with the data sets
                    val data = LineData(set1)
                    // set data
                    line_chart_co2.data = data

                    // Both formatters fall back to the raw float text for any x at or beyond the
                    // list size. The 24-hour one prints hour and minute, and the 30-day one prints
                    // month and day.
                    if (is24Hour) {
                        xAxis?.valueFormatter = object : IAxisValueFormatter {
                            override fun getFormattedValue(
                                value: Float,
                                axis: AxisBase?
                            ): String {
                                val valueOf = value.toInt()
                                if (valueOf < deviceChartStatusList.size) {
                                    val millisecond =
                                        TimeUtil.parseToMilliseconds(deviceChartStatusList[valueOf].date)
                                    return TimeUtil.parseMillisecondsToHourMin(millisecond)
                                }
                                return value.toString()
                            }
                        }
                    } else {
                        xAxis?.valueFormatter = object : IAxisValueFormatter {
                            override fun getFormattedValue(
                                value: Float,
                                axis: AxisBase?
                            ): String {
                                val valueOf = value.toInt()
                                if (valueOf < deviceChartStatusList.size) {
                                    val millisecond =
                                        TimeUtil.parseToMilliseconds(deviceChartStatusList[valueOf].date)
                                    return TimeUtil.parseMillisecondsToMonthDay(millisecond)
                                }
                                return value.toString()
                            }
                        }
                    }

                    // Zooms x by (n-1)/7 so that about seven intervals fill the screen. For
                    // example, 25 points give 24/7 ≈ 3.43×, and the rest is reached by dragging.
                    line_chart_co2.zoom((entryList.size - 1).toFloat() / 7, 1f, 0f, 0f)
                    // Scrolls to the newest point, which is the last index.
                    line_chart_co2.moveViewToX((entryList.size - 1).toFloat())
                    //刷新图表视图，画最后一个点的高亮
                    line_chart_co2.highlightValue((entryList.size - 1).toFloat(), 0)

                    // refresh
                    line_chart_co2.invalidate()
                    hideLoading()
                }
                hideLoading()
            })
    }

    /**
     * Builds the single styled data set that setData wraps in LineData.
     */
    internal fun getLineDataSet(values: MutableList<Entry>): LineDataSet {
        var set: LineDataSet

        // create a dataset and give it a type
        set = LineDataSet(values, "")
        // A new LineDataSet starts in LINEAR mode, so this toggle always ends in CUBIC_BEZIER.
        set.mode = if (set.mode == LineDataSet.Mode.CUBIC_BEZIER) {
            LineDataSet.Mode.LINEAR
        } else {
            LineDataSet.Mode.CUBIC_BEZIER
        }
        // Icons must be drawn so that the icon refreshChartView places on the selected entry shows
        // up.
        set.setDrawIcons(true)
        set.color = Color.parseColor("#09B9DC")
        set.setCircleColor(Color.parseColor("#09B9DC"))
        set.lineWidth = 1.5f
        set.setDrawCircleHole(true)
        set.formLineWidth = 1f
        set.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        set.formSize = 15f
        set.enableDashedHighlightLine(10f, 5f, 0f)
        set.setDrawFilled(true)
        // Circles and value labels are hidden, so only the icon and the highlight line mark the
        // selected point.
        set.setDrawCircles(false)
        set.setDrawValues(false)
        // filled color
        set.fillDrawable = ContextCompat.getDrawable(this, R.drawable.shape_chart_brand)
        set.setDrawVerticalHighlightIndicator(true)
        // Only a vertical dashed line marks the highlighted x.
        set.setDrawHorizontalHighlightIndicator(false)

        set.highLightColor = Color.parseColor("#09B9DC")
        set.highlightLineWidth = 1.0f
        return set
    }


    /**
     * y轴限制线
     */
    private fun createLimitLine(xAxis: XAxis, yAxis: YAxis) {
        // Red threshold at 3000 and amber threshold at 1500, both dashed and labelled at the top
        // right.
        val ll = LimitLine(3000f, "污浊")
        ll.lineWidth = 1f
        ll.enableDashedLine(5f, 5f, 0f)
        ll.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        ll.lineColor = Color.parseColor("#FF5E58")
        ll.textSize = 10f
        ll.textColor = Color.parseColor("#FF5E58")

        val ll2 = LimitLine(1500f, "良好")
        ll2.lineWidth = 1f
        ll2.enableDashedLine(5f, 5f, 0f)
        ll2.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        ll2.lineColor = Color.parseColor("#F8BF00")
        ll2.textColor = Color.parseColor("#F8BF00")
        ll2.textSize = 10f

        // Limit lines are drawn under the curve. The x-axis gets the same flag but no lines are
        // added to it.
        yAxis.setDrawLimitLinesBehindData(true)
        xAxis.setDrawLimitLinesBehindData(true)

        yAxis.addLimitLine(ll)
        yAxis.addLimitLine(ll2)
    }

    /**
     * 创建Y轴
     */
    private fun createYAxis(): YAxis {
        val leftAxis = line_chart_co2.axisLeft

        // Only the left axis is shown.
        val rightAxis = line_chart_co2.axisRight
        // disable dual axis (only use LEFT axis)
        rightAxis.isEnabled = false

        // dashed grid lines
        leftAxis.enableGridDashedLine(14f, 14f, 0f)
        leftAxis.gridLineWidth = 0.5f
        leftAxis.gridColor = Color.parseColor("#303E4158")
        leftAxis.setTextColor(Color.parseColor("#3E4157"))
        leftAxis.textSize = 9f
        leftAxis.axisLineColor = Color.parseColor("#707070")
        leftAxis.setAxisLineWidth(1f)

        // Truncates labels to whole numbers, so 1000.0 prints as "1000".
        leftAxis.valueFormatter = object : IAxisValueFormatter {

            override fun getFormattedValue(value: Float, axis: AxisBase?): String {
                val valueOf = value.toInt()
                return "$valueOf"
            }
        }

        // 轴最小值
        leftAxis.axisMinimum = 0f
        // 轴最大值
        leftAxis.axisMaximum = 5000f
        // 设置个数
        leftAxis.setLabelCount(6, true)

        return leftAxis
    }

    /**
     * 创建X轴
     */
    private fun createXAxis(): XAxis {

        val xAxis = line_chart_co2.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        xAxis.gridLineWidth = 0.5f
        xAxis.gridColor = Color.parseColor("#15707070")
        xAxis.setDrawAxisLine(true)
        xAxis.setTextColor(Color.parseColor("#3E4157"))
        xAxis.textSize = 9f
        xAxis.axisLineColor = Color.parseColor("#707070")
        xAxis.setAxisLineWidth(1f)
        xAxis.spaceMax = 0.01f
        // Seven x labels match the seven visible intervals set by the zoom in setData.
        xAxis.setLabelCount(7)
        return xAxis
    }

    /**
     * 创建CO2MakerView
     */
    private fun createMakerView() {
        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        val mv =
            DetailsMarkerView(
                this@DeviceCO2Activity,
                R.layout.chart_marker_view,
                line_chart_co2
            )
        // set the marker to the chart
        mv.chartView = line_chart_co2
        line_chart_co2.marker = mv
    }

    /**
     * 启动消息的监听
     */
    private fun pushDeviceStatus() {
        // The sticky observer also receives the last status posted before subscribing. The it!!
        // throws on a null post. A reading is shown only when open is "01"; any other value shows
        // "--".
        DiDataBus.with("jPushDeviceStatus")
            //添加状态监听
            .observerSticky(this, true, Observer<DeviceStatus?> {
                if (deviceId == it!!.deviceId) {
                    if (it.open == "01") {
                        tv_volume.text = it.co2
                    } else {
                        tv_volume.text = "--"
                    }
                }
            })
    }

    /**
     * 初始化后台心跳
     */
    private fun initHeartBeatService() {
        // Only builds the intent; the service runs just while the screen is resumed.
        startHeartBeatServiceIntent = Intent(this, HeartBeatService::class.java)
    }

    override fun onResume() {
        super.onResume()

        if (startHeartBeatServiceIntent != null) {
            // From API 26 onward, startForegroundService is used to start the service, and
            // startService below that.
            if (Build.VERSION.SDK_INT >= 26) {
                startForegroundService(startHeartBeatServiceIntent)
            } else {
                startService(startHeartBeatServiceIntent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (startHeartBeatServiceIntent != null) {
            // Stops the heartbeat whenever the screen leaves the foreground.
            stopService(startHeartBeatServiceIntent)
        }
    }

    /**
     * 初始化模型
     */
    private fun initModelData() {
        //初始化Title
        nav_bar.setTitle("CO₂")
        nav_bar.setNavListener(View.OnClickListener {
            //调用Activity的返回事件
            onBackPressed()
        }, false)
        //返回图标
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new_white)
        //字体
        nav_bar.titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        //字体颜色
        nav_bar.titleView?.setTextColor(Color.WHITE)
        // Shows the value passed in the intent until a push updates it.
        tv_volume.text = co2
    }

    /**
     * 初始化JPush消息监听
     */
    private fun initJPushMessage() {
        //JPush自定义广播
        jPushReceiver = JPushReceiver()
        // Registers this activity for the three JPushStatusListener callbacks; onDestroy
        // unregisters it.
        jPushReceiver.addJPushStatusListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        jPushReceiver.removeJPushStatusListener(this)
    }

    override fun deviceOnlineStatus(jPushDeviceOnlineStatus: JPushDeviceOnlineStatus) {

    }

    override fun deviceErrorStatus(deviceErrorData: DeviceError) {

    }

    /**
     * Views are touched inside runOnUiThread. Unlike the bus observer, this path ignores the open
     * flag and always shows status.co2 for the matching device.
     */
    override fun deviceStatus(status: DeviceStatus) {
        runOnUiThread {
            if (deviceId == status.deviceId) {
                tv_volume.text = status.co2
            }
        }
    }


    /**
     * On a user or programmatic selection, moves the marker icon to the chosen entry and
     * re-applies the highlight before redrawing.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        if (e != null) {
            refreshChartView(e)
            line_chart_co2.highlightValue(h)
            line_chart_co2.invalidate()
        }
    }

    override fun onNothingSelected() {
    }

    /**
     * 刷新图表视图
     */
    private fun refreshChartView(e: Entry) {
        // Gives the marker icon to every entry whose x equals the selected x and clears it on all
        // others. Because x values are integer indices, exact float equality matches: selecting
        // x=5 marks entry 5 only. setData builds a single data set, so the first branch is the one
        // taken here.
        val dataSetCount = line_chart_co2!!.data.dataSetCount
        val entryX = e.x

        if (dataSetCount == 1) {
            val dataSetByIndex = line_chart_co2!!.data.getDataSetByIndex(0)
            val entryCount = dataSetByIndex.entryCount
            for (entryIndex in 0 until entryCount) {
                val entryForIndex = dataSetByIndex.getEntryForIndex(entryIndex)
                if (dataSetByIndex.getEntryForIndex(entryIndex).x == entryX) {
                    entryForIndex.icon = resources.getDrawable(R.drawable.shape_marker_position)
                } else {
                    entryForIndex.icon = null
                }
            }
        } else {
            // With several data sets, the same match-and-clear pass runs over each set in turn.
            for (dataSetIndex in 0 until dataSetCount) {
                val dataSetByIndex = line_chart_co2!!.data.getDataSetByIndex(dataSetIndex)

                val entryCount = dataSetByIndex.entryCount
                for (entryIndex in 0 until entryCount) {
                    val entryForIndex = dataSetByIndex.getEntryForIndex(entryIndex)
                    if (dataSetByIndex.getEntryForIndex(entryIndex).x == entryX) {
                        entryForIndex.icon = resources.getDrawable(R.drawable.shape_marker_position)
                    } else {
                        entryForIndex.icon = null
                    }
                }
            }
        }
    }

}
