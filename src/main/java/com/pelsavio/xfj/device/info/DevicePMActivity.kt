/*
 * Shows one device's PM2.5 history as a two-line chart, with the current reading in a text view
 * above it. In onCreate, the activity reads the device and the starting reading from the intent
 * and picks two threshold values by device type. It then configures the chart and its axes, and
 * calls setData. setData asks DeviceViewModel for the "pm25_out" and "pm25_in" series. Each reply
 * fills its own entry list and calls refreshData, which rescales the Y axis and draws only once
 * both lists hold entries. Two tabs flip is24Hour and reload, while MQTT sensor messages update
 * the reading only between onPostResume and onPause.
 */
package com.pelsavio.xfj.device.info

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.BaseMqttActivity
import com.pelsavio.xfj.common.base.mqtt.MqttMessageParser
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceError
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOTA
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOnline
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceSensor
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceStatus
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemAddMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemDeleteMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemReplyMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemShareMsg
import com.pelsavio.xfj.common.enums.ProductType
import com.pelsavio.xfj.common.util.TimeUtil
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceChartStatus
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.ui.view.chart.DetailsMarkerView
import com.github.mikephil.charting.charts.LineChart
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
import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * @Description: 查看PM2.5折线图界面
 */
class DevicePMActivity : BaseMqttActivity(), OnChartValueSelectedListener, IMqttMessageListener {

    /**
     * Created in onCreate before setData runs; setData calls getDeviceChartStatus on it for both
     * series.
     */
    private lateinit var viewModel: DeviceViewModel
    /**
     * Largest value across both series for the current request. setData resets it to 0, both reply
     * callbacks raise it, and refreshData reads it to size the Y axis.
     */
    private var maxValue = 0f
    /**
     * The launching intent must carry a DeviceInfo under "deviceInfo", since onCreate casts that
     * extra without a null check.
     */
    private lateinit var deviceInfo: DeviceInfo
    /**
     * Kept after initChartView so refreshData can swap its label formatter on each draw.
     */
    private var xAxis: XAxis? = null
    /**
     * Kept after initChartView so refreshData can reset its range and labels on each reply.
     */
    private var yAxis: YAxis? = null
    /**
     * True requests type "d" and labels the X axis with hour:minute; false requests "m" and labels
     * it with month/day.
     */
    private var is24Hour = true // 是否为24小时
    /**
     * Y value of the "良好" limit line; also pulls the Y maximum up to 60. onCreate overwrites it
     * before the chart is built.
     */
    private var cordonValue1 = 35
    /**
     * Y value of the "污浊" limit line; also pulls the Y maximum up to 100. For example, it is 75
     * for the XFJ product type and 150 for any other type.
     */
    private var cordonValue2 = 75
    // 用于存放数据，也用于查找
    private var deviceChartStatusList1 = mutableListOf<DeviceChartStatus>()
    /**
     * Entries of the "pm25_in" series; x is the position in the reply list, so points sit one unit
     * apart whatever their timestamps.
     */
    private val entryList1: MutableList<Entry> = ArrayList()
    /**
     * Entries of the "pm25_out" series, indexed the same way as entryList1.
     */
    private val entryList2: MutableList<Entry> = ArrayList()
    /**
     * Reused for every draw and cleared first, so it never holds more than the two current sets.
     */
    private val dataSetList = ArrayList<ILineDataSet>()
    /**
     * Starting reading from the intent's "pm25" extra; it stays in tv_volume until a sensor
     * message for this device replaces it.
     */
    private var pm25: String? = ""
    // 当前请求序号，旧请求的回调据此忽略
    private var chartRequest = 0

    /**
     * Thresholds must be chosen before initChartView, because createLimitLine reads them once.
     * setData runs last, because its replies need the axes to exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_pm)
        DiStatusBar.setStatusBar(this, true, Color.parseColor("#00b9dc"), false)

        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)

        deviceInfo =
            intent.getSerializableExtra("deviceInfo") as DeviceInfo
        pm25 = intent.getStringExtra("pm25")
        // The ll_air block is shown only for the XFJ product type, and that type uses the lower
        // thresholds 35/75.
        if(deviceInfo.deviceType == ProductType.PRODUCT_TYPE_XFJ.productType){
            findViewById<LinearLayout>(R.id.ll_air).visibility = View.VISIBLE
            cordonValue1 = 35
            cordonValue2 = 75
        }else{
            findViewById<LinearLayout>(R.id.ll_air).visibility = View.GONE
            cordonValue1 = 75
            cordonValue2 = 150
        }
        initNav()
        initTab()
        initChartView()
        setData()
    }

    /**
     * Paired with onPause, so sensor messages reach this screen only while it is in the
     * foreground.
     */
    override fun onPostResume() {
        super.onPostResume()
        MqttMessageParser.registerMqttMessageListener(this)
    }

    /**
     * Hands BaseMqttActivity a list holding only this screen's device id.
     */
    override fun getDeviceList(): List<String> {
        return mutableListOf(deviceInfo.deviceId)
    }

    override fun onPause() {
        super.onPause()
        MqttMessageParser.unregisterMqttMessageListener(this)
    }

    /**
     * Each tab returns early when it is already selected, so tapping it again sends no new
     * request. Otherwise it swaps colour, size and underline with the other tab, flips is24Hour
     * and reloads.
     */
    private fun initTab() {
        findViewById<TextView>(R.id.tv_24hour).setOnClickListener(View.OnClickListener {
            if (is24Hour) return@OnClickListener
            findViewById<TextView>(R.id.tv_24hour).setTextColor(resources.getColor(R.color.color_brand))
            findViewById<TextView>(R.id.tv_30day).setTextColor(resources.getColor(R.color.color_text))
            findViewById<TextView>(R.id.tv_30day).textSize = 12f
            findViewById<TextView>(R.id.tv_24hour).textSize = 13f
            findViewById<TextView>(R.id.tv_24hour).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                null,
                getDrawable(R.drawable.shape_line_brand_24)
            )
            findViewById<TextView>(R.id.tv_30day).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                null,
                null
            )
            is24Hour = true
            // Every call to setData adds new LiveData observers tied to this activity. Earlier
            // observers stay attached but skip their replies (chartRequest).
            setData()
        })
        // Mirror of the 24-hour tab: it sets is24Hour to false, so the next setData requests type
        // "m".
        findViewById<TextView>(R.id.tv_30day).setOnClickListener(View.OnClickListener {
            if (!is24Hour) return@OnClickListener
            findViewById<TextView>(R.id.tv_24hour).setTextColor(resources.getColor(R.color.color_text))
            findViewById<TextView>(R.id.tv_30day).setTextColor(resources.getColor(R.color.color_brand))
            findViewById<TextView>(R.id.tv_30day).textSize = 13f
            findViewById<TextView>(R.id.tv_24hour).textSize = 12f
            findViewById<TextView>(R.id.tv_24hour).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                null,
                null
            )
            findViewById<TextView>(R.id.tv_30day).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                null,
                getDrawable(R.drawable.shape_line_brand)
            )
            is24Hour = false
            setData()
        })
    }

    /**
     * Configures the chart once per activity. Both axes are created before createLimitLine, which
     * is why the non-null assertions there hold.
     */
    private fun initChartView() {
        //图表背景颜色
        findViewById<LineChart>(R.id.line_chart_pm).setBackgroundColor(Color.WHITE)
        //去除图表右下角描述
        findViewById<LineChart>(R.id.line_chart_pm).description.isEnabled = false
        //数据点选择事件
        findViewById<LineChart>(R.id.line_chart_pm).setOnChartValueSelectedListener(this)
        //不绘制网格背景
        findViewById<LineChart>(R.id.line_chart_pm).setDrawGridBackground(false)
        //禁用Y轴方向移动
        findViewById<LineChart>(R.id.line_chart_pm).isDragYEnabled = false
        //允许X轴方向移动
        findViewById<LineChart>(R.id.line_chart_pm).isDragXEnabled = true
        //禁用拉伸缩放
        findViewById<LineChart>(R.id.line_chart_pm).setScaleEnabled(false)
        //不绘制网格背景
        findViewById<LineChart>(R.id.line_chart_pm).setDrawGridBackground(false)
        //拖动时高亮数据点
        findViewById<LineChart>(R.id.line_chart_pm).isHighlightPerDragEnabled = true
        //禁用缩放
        findViewById<LineChart>(R.id.line_chart_pm).setPinchZoom(false)
        //禁用图例
        findViewById<LineChart>(R.id.line_chart_pm).legend.isEnabled = false
        // A duration of 0 draws the X axis with no animation.
        findViewById<LineChart>(R.id.line_chart_pm).animateX(0)
        //设置视图平移的摩擦系数。（0-1f） 值越小，物体就会移动得越远，注意请勿设置0
        findViewById<LineChart>(R.id.line_chart_pm).dragDecelerationFrictionCoef = 0.8f
        findViewById<LineChart>(R.id.line_chart_pm).setNoDataText("暂无数据")
        findViewById<LineChart>(R.id.line_chart_pm).setNoDataTextColor(resources.getColor(R.color.color_hint))
        // Side padding keeps the first and last X labels from being clipped at the chart edges.
        findViewById<LineChart>(R.id.line_chart_pm).extraLeftOffset = 10f
        findViewById<LineChart>(R.id.line_chart_pm).extraRightOffset = 10f

        //创建点击折线点上方的文本提示框
        createMakerView()
        //创建X轴
        xAxis = createXAxis()
        //创建Y轴
        yAxis = createYAxis()

        //标准线
        createLimitLine(xAxis!!, yAxis!!)
    }

    /**
     * Clears both entry lists and maxValue before asking again, so a reload never appends to the
     * previous series. The captured request number lets replies from earlier calls be dropped.
     */
    private fun setData() {
        showLoading()
        entryList2.clear()
        entryList1.clear()
        maxValue = 0f
        // The period code sent to the view model, chosen by the selected tab.
        val type = if (is24Hour) "d" else "m"
        // For example, after two tab taps chartRequest is 2, so any reply still carrying request 1
        // returns at the check below.
        val request = ++chartRequest
        viewModel.getDeviceChartStatus(deviceInfo.deviceId,"pm25_out",type).observe(this, Observer<List<DeviceChartStatus>?> {
            if (request != chartRequest) return@Observer
            hideLoading()
            // A null or empty reply clears the chart data, so the chart falls back to its "暂无数据"
            // text.
            if(it == null || it.isEmpty()) {
                findViewById<LineChart>(R.id.line_chart_pm).setData(null)
                findViewById<LineChart>(R.id.line_chart_pm).invalidate()
                return@Observer
            }
            // Adds the outside series and raises maxValue if any point exceeds it.
            for (index in it.indices) {
                entryList2.add(Entry(index.toFloat(), it[index].value.toFloat()))
                if ((it[index].value.toFloat() > maxValue)) {
                    maxValue = it[index].value.toFloat()
                }
            }
            refreshData()
        })
        viewModel.getDeviceChartStatus(deviceInfo.deviceId,"pm25_in",type).observe(this, Observer<List<DeviceChartStatus>?> {
            if (request != chartRequest) return@Observer
            hideLoading()
            if(it == null || it.isEmpty()) {
                findViewById<LineChart>(R.id.line_chart_pm).setData(null)
                findViewById<LineChart>(R.id.line_chart_pm).invalidate()
                return@Observer
            }
            // The inside reply replaces deviceChartStatusList1, which the X axis formatter indexes
            // for its date labels. Labels therefore follow this series' dates.
            deviceChartStatusList1.clear()
            deviceChartStatusList1 = it.toMutableList()
            for (index in it.indices) {
                entryList1.add(Entry(index.toFloat(), it[index].value.toFloat()))
                if ((it[index].value.toFloat() > maxValue)) {
                    maxValue = it[index].value.toFloat()
                }
            }
            refreshData()
        })


    }

    /**
     * Y maximum is 1.5 × maxValue, then clamped. For example, maxValue 30 gives 45, which is at
     * least the 35 threshold and below 60, so it becomes 60. maxValue 700 gives 1050, which is
     * capped to 999. A result under 1 also becomes 999.
     */
    private fun refreshData() {
        var yMaxValue = maxValue * 1.5f
        if (yMaxValue > 999 || yMaxValue.toInt() == 0) {
            yMaxValue = 999f
        }
        if (yMaxValue >= cordonValue1 && yMaxValue < 60) {
            yMaxValue = 60f
        }
        // Second bump: with thresholds 35/75, maxValue 60 gives 90, which passes 75 and so becomes
        // 100.
        if (yMaxValue >= cordonValue2 && yMaxValue < 100) {
            yMaxValue = 100f
        }
        // The axis is updated on every reply, even when the other series has not arrived yet.
        yAxis?.axisMaximum = yMaxValue
        yAxis?.setLabelCount(6, true)
        //坐标轴的最小值
        yAxis?.axisMinimum = 0f
        // 两组数据未全部返回时，等待另一组返回
        if (entryList1.size == 0 || entryList2.size == 0) {
            // refreshData is called from both series callbacks, so the chart is drawn when the
            // later of the two arrives. When either series comes back empty, nothing is drawn.
            return
        }

        // Drops the previous zoom to the chart's minimum scale, so the zoom factor below starts
        // from the unzoomed view.
        findViewById<LineChart>(R.id.line_chart_pm).zoom(0f, 0f, 0f, 0f)

        // isFirst true gives the inside series its #09B9DC line and brand fill; the outside series
        // gets #3159E4 and the blue fill.
        val set1 = getLineDataSet(entryList1, true)
        val set2 = getLineDataSet(entryList2, false)

        dataSetList.clear()
        // The outside set is added first, so the inside set is drawn over it.
        dataSetList.add(set2)
        dataSetList.add(set1)

        findViewById<LineChart>(R.id.line_chart_pm).setData(LineData(dataSetList))
        // Both formatters map an x index into deviceChartStatusList1's date string. An index past
        // that list falls back to printing the raw float.
        if (is24Hour) {
            xAxis?.setValueFormatter(IAxisValueFormatter { value, axis ->
                if (value.toInt() < deviceChartStatusList1.size) {
                    TimeUtil.parseMillisecondsToHourMin(
                        TimeUtil.parseToMilliseconds(deviceChartStatusList1[value.toInt()].date)
                    )
                } else {
                    "$value"
                }
            })
        } else {
            xAxis?.setValueFormatter(IAxisValueFormatter { value, axis ->
                if (value.toInt() < deviceChartStatusList1.size) {
                    TimeUtil.parseMillisecondsToMonthDay(
                        TimeUtil.parseToMilliseconds(deviceChartStatusList1[value.toInt()].date)
                    )
                } else {
                    "$value"
                }
            })
        }
        // Shows whole numbers on the Y axis; fractions are truncated by toInt.
        yAxis?.setValueFormatter(IAxisValueFormatter { value, axis -> value.toInt().toString() })
        // Sets the scale so about seven x units fit on screen. For example, 25 entries give 24/7 ≈
        // 3.43 of the full width, and moveViewToX then scrolls to the newest point.
        findViewById<LineChart>(R.id.line_chart_pm).zoom((entryList1.size - 1).toFloat() / 7f, 1f, 0f, 0f)
        findViewById<LineChart>(R.id.line_chart_pm).moveViewToX((entryList1.size - 1).toFloat())
        hideLoading()
        findViewById<LineChart>(R.id.line_chart_pm).invalidate()
    }

    /**
     * Builds one styled series for the chart; only colours and fill drawable differ between the
     * two calls.
     */
    private fun getLineDataSet(
        values: MutableList<Entry>,
        isFirst: Boolean
    ): LineDataSet {
        val fillColor = if (isFirst) "#09B9DC" else "#3159E4"
        val set = LineDataSet(values, "")
        // A new LineDataSet starts in the library's LINEAR mode, so this toggle sets CUBIC_BEZIER
        // and the lines are drawn curved.
        set.mode =
            if (set.mode === LineDataSet.Mode.CUBIC_BEZIER) LineDataSet.Mode.LINEAR else LineDataSet.Mode.CUBIC_BEZIER
        // Needed for the marker icons that refreshChartView places on selected entries to appear.
        set.setDrawIcons(true)
        //设置折线的颜色
        set.color = Color.parseColor(fillColor)
        //设置圆点的颜色
        set.setCircleColor(Color.parseColor(fillColor))
        set.lineWidth = 1.5f
        set.setDrawCircleHole(true)
        set.formLineWidth = 1f
        set.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        set.formSize = 15f
        set.enableDashedHighlightLine(10f, 5f, 0f)
        set.setDrawFilled(true)
        // Point circles and value labels are off; only the line, its fill and the dashed vertical
        // highlight are drawn.
        set.setDrawCircles(false)
        set.setDrawValues(false)
        //区域填充
        set.fillDrawable = if (isFirst) ContextCompat.getDrawable(
            this,
            R.drawable.shape_chart_brand
        ) else ContextCompat.getDrawable(this, R.drawable.shape_chart_blue)
        //线的高亮线
        set.setDrawVerticalHighlightIndicator(true)
        set.setDrawHorizontalHighlightIndicator(false)
        set.highLightColor = Color.parseColor("#09B9DC")
        set.highlightLineWidth = 1f
        return set
    }

    /**
     * 创建两个限制线
     */
    private fun createLimitLine(xAxis: XAxis, yAxis: YAxis) {
        // The higher threshold (cordonValue2), drawn as a red dashed line labelled "污浊".
        val limitLine1 = LimitLine(cordonValue2.toFloat(), "污浊")
        limitLine1.lineWidth = 1f
        limitLine1.enableDashedLine(5f, 5f, 0f)
        limitLine1.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        limitLine1.lineColor = Color.parseColor("#FF5E58")
        limitLine1.textColor = Color.parseColor("#FF5E58")
        limitLine1.textSize = 10f

        // The lower threshold (cordonValue1), drawn as a yellow dashed line labelled "良好".
        val limitLine2 = LimitLine(cordonValue1.toFloat(), "良好")
        limitLine2.lineWidth = 1f
        limitLine2.enableDashedLine(5f, 5f, 0f)
        limitLine2.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        limitLine2.lineColor = Color.parseColor("#F8BF00")
        limitLine2.textColor = Color.parseColor("#F8BF00")
        limitLine2.textSize = 10f

        // Limit lines sit behind the series, so the filled areas cover them where they overlap.
        yAxis.setDrawLimitLinesBehindData(true)
        xAxis.setDrawLimitLinesBehindData(true)

        //添加到Y轴上
        yAxis.addLimitLine(limitLine1)
        yAxis.addLimitLine(limitLine2)
    }

    /**
     * 创建Y轴
     */
    private fun createYAxis(): YAxis {
        // Only the left axis is used. Its 0–999 range and six forced labels hold until refreshData
        // narrows the range.
        val yAxis = findViewById<LineChart>(R.id.line_chart_pm).getAxisLeft()
        findViewById<LineChart>(R.id.line_chart_pm).getAxisRight().setEnabled(false)
        //Y轴网格线设为虚线
        yAxis.enableGridDashedLine(14f, 14f, 0f)
        //线宽
        yAxis.gridLineWidth = 0.5f
        //线的颜色
        yAxis.gridColor = Color.parseColor("#303E4158")
        yAxis.textColor = Color.parseColor("#3E4157")
        yAxis.textSize = 9f
        yAxis.axisLineColor = Color.parseColor("#707070")
        yAxis.axisLineWidth = 1f
        //坐标轴的最小值
        yAxis.axisMinimum = 0f
        //坐标轴的最大值
        yAxis.axisMaximum = 999f
        // Forced count spreads six evenly spaced labels from minimum to maximum; for a maximum of
        // 100 they read 0, 20, 40, 60, 80, 100.
        yAxis.setLabelCount(6, true)
        return yAxis
    }

    /**
     * 创建X轴
     */
    private fun createXAxis(): XAxis {
        // The X axis sits at the bottom with up to seven labels. Its text is set later by the
        // formatter in refreshData.
        val xAxis = findViewById<LineChart>(R.id.line_chart_pm).getXAxis()

        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.gridLineWidth = 0.5f
        xAxis.gridColor = Color.parseColor("#15707070")
        xAxis.setDrawAxisLine(true)
        xAxis.textColor = Color.parseColor("#3E4157")
        xAxis.textSize = 9f
        xAxis.axisLineColor = Color.parseColor("#707070")
        xAxis.axisLineWidth = 0.5f
        // Adds only slight padding past the last point, so the newest value sits near the right
        // edge.
        xAxis.spaceMax = 0.01f
        xAxis.setLabelCount(7)
        return xAxis
    }

    /**
     * 创建点击折线点上方的文本提示框
     */
    private fun createMakerView() {
        // Installs DetailsMarkerView as the chart's marker, drawn over highlighted points.
        val mv = DetailsMarkerView(this, R.layout.chart_marker_view, findViewById<LineChart>(R.id.line_chart_pm),true)
        // set the marker to the chart
        mv.setChartView(findViewById<LineChart>(R.id.line_chart_pm))
        findViewById<LineChart>(R.id.line_chart_pm).setMarker(mv)
    }

    /**
     * Back navigation goes through onBackPressed, so the result below is set however the user
     * leaves. tv_volume starts with the intent's reading.
     */
    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("PM2.5")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(
            View.OnClickListener { onBackPressed() },
            false
        )
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new_white)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTextColor(Color.WHITE)
        findViewById<TextView>(R.id.tv_volume).text = pm25
    }

    override fun onBackPressed() {
        // Every back exit reports RESULT_OK with an empty intent to the caller.
        setResult(Activity.RESULT_OK, Intent())
        super.onBackPressed()
    }

    /**
     * Ignores null entries. Otherwise it marks the selected column, re-applies the highlight and
     * redraws so both the icons and the marker show.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        if (e == null) return
        refreshChartView(e)
        findViewById<LineChart>(R.id.line_chart_pm).highlightValue(h)
        findViewById<LineChart>(R.id.line_chart_pm).invalidate()
    }

    /**
     * Walks every entry of every set and gives the marker icon to entries whose x equals the
     * selected x, clearing all others. Because both series share index-based x values, one tap
     * marks the same position on both lines.
     */
    private fun refreshChartView(e: Entry) {
        val setCount = findViewById<LineChart>(R.id.line_chart_pm).data.dataSetCount
        val selectX = e.x
        // The single-set branch does the same walk as the loop below, limited to set 0.
        if (setCount == 1) {
            val dataSet: ILineDataSet = findViewById<LineChart>(R.id.line_chart_pm).data
                .getDataSetByIndex(0)
            for (i in 0 until dataSet.entryCount) {
                val iData = dataSet.getEntryForIndex(i)
                val dataEntryForIndex = dataSet.getEntryForIndex(i)
                if (dataEntryForIndex.x == selectX) {
                    iData.icon = resources.getDrawable(R.drawable.shape_marker_position)
                } else {
                    iData.icon = null
                }
            }
        } else {
            for (setIndex in 0 until setCount) {
                val dataSet = findViewById<LineChart>(R.id.line_chart_pm).data
                    .getDataSetByIndex(setIndex)
                for (index in 0 until dataSet.entryCount) {
                    val iData = dataSet.getEntryForIndex(index)
                    val dataEntryForIndex = dataSet.getEntryForIndex(index)
                    if (dataEntryForIndex.x == selectX) {
                        iData.icon = resources.getDrawable(R.drawable.shape_marker_position)
                    } else {
                        iData.icon = null
                    }
                }
            }
        }
    }

    /**
     * Leaves any placed icons in place when the selection is cleared.
     */
    override fun onNothingSelected() {
    }

    /**
     * Messages for other devices are ignored; a match replaces the shown reading with the
     * message's pm25 value.
     */
    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
        if(deviceInfo.deviceId == mqttDeviceSensor.deviceId){
            findViewById<TextView>(R.id.tv_volume).text = mqttDeviceSensor.pm25.toString()
        }
    }

    /**
     * The remaining MQTT callbacks are empty, so status, error, online, OTA and system messages do
     * not change this screen.
     */
    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
    }

    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {
    }

    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {
    }

    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {
    }

    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {
    }

    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {
    }

    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {
    }

    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {
    }

}
