/*
 * Shows one device's PM2.5 reading and a chart comparing its indoor and outdoor PM2.5 history over
 * either 24 hours or 30 days. onCreate reads the device id and the initial reading from the
 * intent, then builds the navigation bar, the push listeners, the tabs and the chart. setData
 * requests both series from DeviceViewModel and fills the entry lists from the LiveData observers.
 * refreshData polls once a second until both lists have entries, then builds the LineData and the
 * axis formatters. The live reading is updated from both a sticky data-bus subscription and the
 * JPush listener callback, and a heartbeat service runs only between onResume and onPause.
 */
package com.pelsavio.xfj.device

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Build
import android.os.Bundle
import android.widget.TextView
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
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import kotlinx.android.synthetic.main.activity_device_pm.*
import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.library.util.MainHandler

class DevicePMActivity : BaseDeviceStatusActivity(), JPushStatusListener, OnChartValueSelectedListener {
    private lateinit var viewModel : DeviceViewModel
    private var deviceId : String? = null
    private var pm25 : String? = null
    private var startHeartBeatServiceIntent : Intent? = null
    private lateinit var jPushReceiver : JPushReceiver
    /**
     * Largest value seen in either series since the last setData call; refreshData scales the Y
     * axis from it.
     */
    private var maxValue = 0.0f
    private var yAxis : YAxis? = null
    private var xAxis : XAxis? = null
    /**
     * Chooses the request interval in setData ("d" when true, "m" when false) and which date
     * format the X-axis labels use.
     */
    private var is24Hour = true
    /**
     * Raw indoor records; X-axis labels use an entry's x as an index into this list to find its
     * date.
     */
    private var deviceChartStatusList1 = mutableListOf<DeviceChartStatus>()
    /**
     * entryList1 holds the indoor series and entryList2 holds the outdoor series, both indexed by
     * position from zero.
     */
    private val entryList1 = mutableListOf<Entry>()
    private val entryList2 = mutableListOf<Entry>()
    private val dataSetList = mutableListOf<ILineDataSet>()
    /**
     * Bumped on every setData call so that observers left over from an earlier tab can tell their
     * results are stale.
     */
    private var chartRequestId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_pm)

        DiStatusBar.setStatusBar(this, true, Color.parseColor("#00b9dc"), false)

        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        // Must be present in the intent: setData force-unwraps deviceId for both chart requests.
        deviceId = intent.getStringExtra("deviceId")
        pm25 = intent.getStringExtra("pm25")

        // 初始化头部导航条
        initNav()
        // 初始化心跳服务
        initHeartBeatService()
        // 初始化极光消息
        initJPushMessage()
        // 推送设备状态
        pushDeviceStatus()

        // 切换24小时、30天
        initTab()
        // 初始化图表View
        initChartView()
        // 设置数据
        setData()
    }

    /**
     * Each tab reloads the chart only when it is not already the active one, so repeated taps on
     * the current tab do nothing.
     */
    private fun initTab() {
        findViewById<TextView>(R.id.tv_24hour).setOnClickListener {
            if (!is24Hour) {
                tv_24hour.setTextColor(resources.getColor(R.color.color_brand))
                tv_30day.setTextColor(resources.getColor(R.color.color_text))
                tv_30day.textSize = 12.0f
                tv_24hour.textSize = 13.0f
                tv_24hour.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, getDrawable(R.drawable.shape_line_brand_24))
                tv_30day.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                is24Hour = true
                setData()
            }
        }

        findViewById<TextView>(R.id.tv_30day).setOnClickListener {
            if (is24Hour) {
                tv_24hour.setTextColor(resources.getColor(R.color.color_text))
                tv_30day.setTextColor(resources.getColor(R.color.color_brand))
                tv_30day.textSize = 13.0f
                tv_24hour.textSize = 12.0f
                tv_24hour.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                tv_30day.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, getDrawable(R.drawable.shape_line_brand))
                is24Hour = false
                setData()
            }
        }
    }

    /**
     * 初始化图表View方法
     */
    private fun initChartView() {
        line_chart_pm.setBackgroundColor(Color.WHITE)
        // 描述文字设置
        line_chart_pm.description.isEnabled = false
        // 点击Chart图标监听器
        line_chart_pm.setOnChartValueSelectedListener(this)
        // 是否绘制背景色
        line_chart_pm.setDrawGridBackground(false)
        // 拖拽Y轴
        line_chart_pm.dragYEnabled = false
        // 拖拽X轴
        line_chart_pm.dragXEnabled = true
        // 图表缩放
        line_chart_pm.setScaleEnabled(false)
        // 背景色
        line_chart_pm.setDrawGridBackground(false)
        // 突出显示不同组件值的线
        line_chart_pm.isHighlightPerDragEnabled = true
        // 是否允许手势缩放
        line_chart_pm.setPinchZoom(false)
        // 设置比例图标示
        val l = line_chart_pm.legend
        l.isEnabled = false
        // xy轴动画效果
        line_chart_pm.animateX(0)
        // 允许惯性拖动X轴
        line_chart_pm.dragDecelerationFrictionCoef = 0.8f

        // 设置无数据视图显示
        line_chart_pm.setNoDataText("暂无数据")
        line_chart_pm.setNoDataTextColor(resources.getColor(R.color.color_hint))

        line_chart_pm.setExtraLeftOffset(10.0F)
        line_chart_pm.setExtraRightOffset(10.0F)

        // 设置markerView弹出显示
        createMakerView()

        // The axes must be created before createLimitLine, which force-unwraps both of them.
        xAxis = createXAxis()

        yAxis = createYAxis()

        createLimitLine(xAxis!!, yAxis!!)
    }

    /**
     * 设置数据方法
     */
    private fun setData() {
        // Clears the old points and starts both requests. refreshData is called straight away,
        // before either observer has necessarily delivered, and it then keeps retrying until both
        // lists are filled.
        showLoading()
        // 清除旧数据
        entryList2.clear()
        entryList1.clear()
        maxValue = 0.0f
        val interval = if (is24Hour) "d" else "m"
        val requestId = ++chartRequestId
        // PM2.5室外
        viewModel.getDeviceChartStatus(deviceId!!, "pm25_out", interval).observe(this, Observer {
            // Drops results from a request started before the latest setData, so a quick tab
            // switch cannot mix 24-hour and 30-day points.
            if (requestId != chartRequestId) return@Observer
            it?.let {value->
                for (i in value.indices) {
                    entryList2.add(Entry(i.toFloat(), value[i].value.toFloat()))
                    if (value[i].value.toFloat() > maxValue) {
                        maxValue = value[i].value.toFloat()
                    }
                }
            } ?: hideLoading()
        })
        // PM2.5室内
        viewModel.getDeviceChartStatus(deviceId!!, "pm25_in", interval).observe(this, Observer {
            if (requestId != chartRequestId) return@Observer
            it?.let {value->
                deviceChartStatusList1.clear()
                // Replaces the label source with this request's indoor records, so labels always
                // match the indoor series.
                deviceChartStatusList1 = value.toMutableList()
                for (i in value.indices) {
                    entryList1.add(Entry(i.toFloat(), value[i].value.toFloat()))
                    if (value[i].value.toFloat() > maxValue) {
                        maxValue = value[i].value.toFloat()
                    }
                }
            } ?: hideLoading()
        })
        // 刷新
        refreshData()
    }

    /**
     * 刷新
     */
    private fun refreshData() {
        // 数据设置不能为空，如为空则过一秒查看一次
        var max = maxValue * 1.5f
        // Headroom and snapping, traced: maxValue 30 gives 45 and snaps to 60; maxValue 60 gives
        // 90 and snaps to 100; maxValue 0 or 700 gives 0 or 1050 and becomes 999. Values from 60
        // to 75, such as 70, are kept as they are.
        if (max > 999 || max.toInt() == 0) {
            max = 999.0f
        }
        if (max >= 35 && max < 60) {
            max = 60.0f
        }
        if (max >= 75 && max < 100) {
            max = 100.0f
        }
        yAxis?.axisMaximum = max
        yAxis?.setLabelCount(6, true)
        yAxis?.axisMinimum = 0.0f
        // Polls once a second until both series have at least one point. The isDestroyed check
        // ends the loop after the activity is gone. Each retry recomputes the Y maximum from the
        // current maxValue.
        if (entryList1.size == 0 || entryList2.size == 0) { // 数据不能为空
            MainHandler.postDelay(1000, Runnable {
                if (!isDestroyed) {
                    refreshData()
                }
            })
            return
        }
        // 重置视图
        line_chart_pm.zoom(0.0f, 0.0f, 0.0f, 0.0f)
        val lineDataSet1 = getLineDataSet(entryList1, true)
        val lineDataSet2 = getLineDataSet(entryList2, false)
        dataSetList.clear()
        // Outdoor is added first, so it is data set index 0 and is drawn before indoor.
        dataSetList.add(lineDataSet2)
        dataSetList.add(lineDataSet1)
        line_chart_pm.data = LineData(dataSetList)
        if (is24Hour) { // 是否24小时
            // x is the entry index, so the outdoor point i is also labeled with the date of indoor
            // record i. An index past the indoor list is shown as the raw float.
            xAxis?.valueFormatter = object : IAxisValueFormatter {
                override fun getFormattedValue(value: Float, p1: AxisBase?): String {
                    return if (value.toInt() < deviceChartStatusList1.size) {
                        val time = TimeUtil.parseToMilliseconds(deviceChartStatusList1[value.toInt()].date)
                        TimeUtil.parseMillisecondsToHourMin(time)
                    } else {
                        value.toString()
                    }
                }
            }
        } else {
            xAxis?.valueFormatter = object : IAxisValueFormatter {
                override fun getFormattedValue(value: Float, p1: AxisBase?): String {
                    return if (value.toInt() < deviceChartStatusList1.size) {
                        val time = TimeUtil.parseToMilliseconds(deviceChartStatusList1[value.toInt()].date)
                        TimeUtil.parseMillisecondsToMonthDay(time)
                    } else {
                        value.toString()
                    }
                }
            }
        }
        // Shows Y labels as whole numbers by truncating; for example, 199.8 shows as 199.
        yAxis?.valueFormatter = object : IAxisValueFormatter {
            override fun getFormattedValue(value: Float, p1: AxisBase?): String {
                return value.toInt().toString()
            }
        }
        // 重置显示7条数据
        val zoomX = (entryList1.size - 1) / 7.0F
        line_chart_pm.zoom(zoomX, 1.0f, 0.0f, 0.0f)
        // Scrolls to the newest point, at index size - 1.
        line_chart_pm.moveViewToX((entryList1.size - 1).toFloat().toInt().toFloat())
        // Pre-selects the newest point of data set 0, the outdoor series, which also shows the
        // marker view.
        line_chart_pm.highlightValue((entryList1.size - 1).toFloat(), 0)
        hideLoading()
        line_chart_pm.invalidate()
    }

    // 设置样式
    private fun getLineDataSet(values : List<Entry>, isFirst : Boolean) : LineDataSet {
        var drawableId = "#09B9DC"
        if (!isFirst) {
            drawableId = "#3159E4"
        }
        // 对chart进行数据设置
        val set1 = LineDataSet(values, "")
        // 圆滑曲线
        set1.mode = if (set1.mode === LineDataSet.Mode.CUBIC_BEZIER) LineDataSet.Mode.LINEAR else LineDataSet.Mode.CUBIC_BEZIER
        // Needed so that the position icons set in refreshChartView are drawn.
        set1.setDrawIcons(true)
        set1.color = Color.parseColor(drawableId)
        set1.setCircleColor(Color.parseColor(drawableId))
        // 线宽
        set1.lineWidth = 1.5f
        // 是否显示CircleHole
        set1.setDrawCircleHole(true)

        // 有关Highlight线的设置
        set1.formLineWidth = 1.0f
        set1.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        set1.formSize = 15f
        set1.enableDashedHighlightLine(10f, 5f, 0f)
        // 是否填充
        set1.setDrawFilled(true)
        // 是否圆点
        set1.setDrawCircles(false)
        // 是否显示数据
        set1.setDrawValues(false)
        //线下填充的颜色
        set1.fillDrawable = if (isFirst) {
            ContextCompat.getDrawable(this, R.drawable.shape_chart_brand)
        } else {
            ContextCompat.getDrawable(this, R.drawable.shape_chart_blue)
        }
        //不显示横向高亮线
        set1.setDrawHorizontalHighlightIndicator(false)
        set1.setDrawVerticalHighlightIndicator(true)
        set1.highLightColor = Color.parseColor("#09B9DC") //点选产品的辅助线
        set1.highlightLineWidth = 1f
        return set1
    }

    // 创建标准线
    private fun createLimitLine(xAxis : XAxis, yAxis : YAxis) {
        // The thresholds at 75 and 35 match the ranges that refreshData snaps to 100 and 60, so
        // each line has room above it when the data comes near it.
        val ll2 = LimitLine(75.0f, "污浊")
        ll2.lineWidth = 1.0f
        ll2.enableDashedLine(5f, 5f, 0f)
        ll2.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        ll2.lineColor = Color.parseColor("#FF5E58")
        ll2.textColor = Color.parseColor("#FF5E58")
        ll2.textSize = 10f

        val ll1 = LimitLine(35.0f, "良好")
        ll1.lineWidth = 1.0f
        ll1.enableDashedLine(5f, 5f, 0f)
        ll1.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        ll1.lineColor = Color.parseColor("#F8BF00")
        ll1.textColor = Color.parseColor("#F8BF00")
        ll1.textSize = 10f

        // Draws the threshold lines under the curves and fills so they never hide data.
        yAxis.setDrawLimitLinesBehindData(true)
        xAxis.setDrawLimitLinesBehindData(true)
        yAxis.addLimitLine(ll2)
        yAxis.addLimitLine(ll1)
    }

    // 创建Y轴
    private fun createYAxis() : YAxis {
        // Only the left axis is used. Its range starts at 0 to 999 until refreshData rescales it
        // from the data.
        val leftAxis = line_chart_pm.axisLeft
        // 获取右边的轴线
        val rightAxis = line_chart_pm.axisRight
        // 设置图表右边的y轴禁用
        rightAxis.isEnabled = false
        leftAxis.enableGridDashedLine(14f, 14f, 0f)
        leftAxis.gridLineWidth = 0.5f
        leftAxis.gridColor = Color.parseColor("#303E4158")
        leftAxis.textColor = Color.parseColor("#3E4157")
        leftAxis.textSize = 9.0f
        leftAxis.axisLineColor = Color.parseColor("#707070")
        leftAxis.axisLineWidth = 1.0f
        leftAxis.axisMinimum = 0f
        leftAxis.setAxisMaximum(999.0F)
        // 标签个数
        leftAxis.setLabelCount(6, true);
        return leftAxis
    }

    // 创建X轴
    private fun createXAxis() : XAxis {
        val xAxis = line_chart_pm.xAxis
        // 设置x轴的显示位置
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.gridLineWidth = 0.5f
        xAxis.gridColor = Color.parseColor("#15707070")
        // 绘制x轴
        xAxis.setDrawAxisLine(true)
        xAxis.textColor = Color.parseColor("#3E4157")
        xAxis.textSize = 9.0f
        xAxis.axisLineColor = Color.parseColor("#707070")
        xAxis.axisLineWidth = 0.5f

        // A small margin past the last point so the newest point is not cut off at the right edge.
        xAxis.spaceMax = 0.01f
        xAxis.setLabelCount(7)
        return xAxis
    }

    // 创建maker弹窗
    private fun createMakerView() {
        // The marker view receives the chart both in its constructor and through setChartView
        // before it is attached.
        val detailsMarkerView = DetailsMarkerView(this, R.layout.chart_marker_view, line_chart_pm)
        detailsMarkerView.setChartView(line_chart_pm)
        // 对图标设置该detailsMarkerView
        line_chart_pm.marker = detailsMarkerView
    }

    /**
     * 订阅设备状态数据，刷新页面
     */
    private fun pushDeviceStatus() {
        // The subscription is sticky, so the last posted status is delivered at once on subscribe.
        // Statuses for other devices are ignored. The reading shows only when open equals "01";
        // otherwise "--" is shown.
        DiDataBus.with("jPushDeviceStatus").observerSticky(this, true, Observer<DeviceStatus> {
            if (deviceId == it.deviceId) {
                if (it.open == "01") {
                    this.tv_volume.text = it.pm25
                } else {
                    this.tv_volume.text = "--"
                }
            }
        })
    }

    /**
     * 初始化心跳服务
     */
    private fun initHeartBeatService() {
        // Only builds the intent. The service is started in onResume and stopped in onPause.
        startHeartBeatServiceIntent = Intent(this, HeartBeatService::class.java)
    }

    override fun onResume() {
        super.onResume()
        startHeartBeatServiceIntent?.let {
            // From API 26 (Android O), a service started from here must use
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(it)
            } else {
                startService(it)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        startHeartBeatServiceIntent?.let {
            // Stops the heartbeat whenever the screen leaves the foreground, so it runs only while
            // this activity is visible.
            stopService(it)
        }
    }

    /**
     * 初始化头部导航条
     */
    private fun initNav() {
        nav_bar.setTitle("PM2.5")
        nav_bar.setNavListener({
            onBackPressed()
        }, false)
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new_white)
        nav_bar.titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        nav_bar.titleView?.setTextColor(Color.WHITE)
        // Shows the reading passed in the intent until a push or bus update replaces it.
        this.tv_volume.text = pm25
    }

    /**
     * 初始化极光消息
     */
    private fun initJPushMessage() {
        // The listener registered here is removed in onDestroy, which relies on this lateinit
        // being set during onCreate.
        jPushReceiver = JPushReceiver()
        jPushReceiver.addJPushStatusListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        jPushReceiver.removeJPushStatusListener(this)
    }

    override fun onBackPressed() {
        // Always returns RESULT_OK with an empty intent to the caller.
        setResult(Activity.RESULT_OK, Intent())
        super.onBackPressed()
    }

    override fun deviceStatus(deviceStatus: DeviceStatus) {
        // Push callbacks may arrive off the main thread, so the view update is posted to the UI
        // thread. Unlike the bus path, this one does not check the open flag.
        runOnUiThread {
            if (deviceId == deviceStatus.deviceId) {
                this.tv_volume.text = deviceStatus.pm25
            }
        }
    }

    /**
     * Error and online-status pushes are accepted but ignored on this screen.
     */
    override fun deviceErrorStatus(deviceErrorData: DeviceError) {}

    override fun deviceOnlineStatus(jPushDeviceOnlineStatus: JPushDeviceOnlineStatus) {}

    /**
     * 点击折线图点标识
     */
    override fun onValueSelected(e : Entry?, h : Highlight?) {
        // Taps on empty space give a null entry and are ignored.
        e?.let {
            refreshChartView(it)
            line_chart_pm.highlightValue(h)
            line_chart_pm.invalidate()
        }
    }

    /**
     * Clearing the selection leaves the existing icons in place.
     */
    override fun onNothingSelected() {}

    /**
     * 点击图表显示指示器方法
     */
    private fun refreshChartView(e : Entry) {
        // Puts the position icon on every entry, in every data set, whose x equals the tapped x,
        // and clears it from all other entries. Only one point per series is marked, and both
        // series are marked at the same index. The single-set branch does the same work for data
        // set 0 only.
        val dataSetCount = line_chart_pm.data.dataSetCount
        val selectedXValue = e.x
        if (dataSetCount == 1) {
            val intSet = line_chart_pm.data.getDataSetByIndex(0)
            for (i in 0 until intSet.entryCount) {
                val value = intSet.getEntryForIndex(i)
                if (value.x == selectedXValue) {
                    value.icon = resources.getDrawable(R.drawable.shape_marker_position)
                } else {
                    value.icon = null
                }
            }
        } else {
            for (j in 0 until dataSetCount) {
                val intSet = line_chart_pm.data.getDataSetByIndex(j)
                for (i in 0 until intSet.entryCount) {
                    val value = intSet.getEntryForIndex(i)
                    if (value.x == selectedXValue) {
                        value.icon = resources.getDrawable(R.drawable.shape_marker_position)
                    } else {
                        value.icon = null
                    }
                }
            }
        }
    }
}
