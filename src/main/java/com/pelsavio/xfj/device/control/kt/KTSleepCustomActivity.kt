/*
 * Lets the user edit a custom sleep temperature curve for a device and save it. The activity
 * decodes the incoming hex string into entryList, and the line chart draws those entries. Finger
 * moves on the chart and drags on the DraggableCurveGraph both change the entries in place. Saving
 * hex-encodes entryList and sends it through DeviceViewModel.deviceConfig; on success it also
 * sends it to the device with sendCommandToDevice, then closes. The setup steps in onCreate must
 * keep their order, because later steps read the lateinit fields and axes that earlier steps fill.
 */
package com.pelsavio.xfj.device.control.kt

import android.content.Intent
import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Bundle
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.LogUtil
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.HexUtils
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.control.kt.view.DraggableCurveGraph
import com.pelsavio.xfj.device.model.DeviceInfo
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.google.android.material.button.MaterialButton

import org.ralvanix.di.ui.title.DiNavigationBar

class KTSleepCustomActivity: DiBaseActivity() {
    private lateinit var deviceInfo: DeviceInfo
    private lateinit var sleepTemperature: String
    private lateinit var viewModel: DeviceViewModel
    private var xAxis: XAxis? = null
    private var yAxis: YAxis? = null

    /**
     * Holds the curve points, with x values starting at 1. The chart data set is built from these
     * same Entry objects, so setting an entry's y and then calling notifyDataSetChanged redraws
     * it, and saving reads the values from here.
     */
    val entryList: MutableList<Entry> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_custom_kt)
        // initIntent goes first because every later step may read deviceInfo, sleepTemperature or
        // viewModel. initChart must come before setData, which sets the x label formatter through
        // the xAxis field that initChart fills.
        initIntent()
        initNav()
        initView()
        initChart()
        setData()
        initEvent()
    }

    private fun initEvent() {
        // Only ACTION_MOVE changes data, so a single tap without movement leaves the curve as it
        // is.
        findViewById<LineChart>(R.id.line_chart).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_MOVE -> {
                        updateDataOnTouch(event)
                    }
                }
                // Returning true consumes every touch, so the chart's own touch handling, such as
                // the drag set in initChart, is not invoked.
                return true
            }
        })
        // A point dragged on the curve graph moves the same entry on the chart, which save sends.
        findViewById<DraggableCurveGraph>(R.id.draggable_curve_graph).setOnPointChangeListener { index, value ->
            entryList[index].y = value
            findViewById<LineChart>(R.id.line_chart).notifyDataSetChanged()
            findViewById<LineChart>(R.id.line_chart).invalidate()
        }
    }

    private fun updateDataOnTouch(event: MotionEvent) {
        val data = findViewById<LineChart>(R.id.line_chart).data
        if(data != null && data.dataSetCount > 0){
            val set = data.getDataSetByIndex(0) as LineDataSet
            val chart = findViewById<LineChart>(R.id.line_chart)
            // The highlighter maps the touch pixel to the nearest entry. Its x is the 1-based
            // hour, so a highlight at x 3 selects set index 2.
            val highlight: Highlight? =  chart.highlighter.getHighlight(event.x, event.y)
            if(highlight == null) return
            val index: Int = highlight.x.toInt()
            if(index in 1..set.entryCount){
                val entry: Entry = set.getEntryForIndex(index - 1)
                val chart = findViewById<LineChart>(R.id.line_chart)
                val yAxis = chart.axisLeft
                val range = yAxis.axisMaximum - yAxis.axisMinimum
                val startFrom = yAxis.axisMinimum
                val chart1 = findViewById<LineChart>(R.id.line_chart)
                // Maps the touch height linearly onto the axis range and truncates it. With axis
                // 16..31 (range 15), a chart height of 300 px and event.y 100, the result is 16 +
                // 15 - 0.05 * 100 = 26.
                val y = (startFrom + range - (range / chart1.height) * event.y).toInt()
                entry.y = y.toFloat()
                // Clamps the value to the 16..31 axis bounds, so a touch above or below the plot
                // cannot push a point off the scale.
                if(y < 16) entry.y = 16f
                if(y > 31) entry.y = 31f
            }
        }
        // The redraw runs even when no entry was hit or the data was empty.
        findViewById<LineChart>(R.id.line_chart).notifyDataSetChanged()
        findViewById<LineChart>(R.id.line_chart).invalidate()
    }

    private fun initView() {
        findViewById<MaterialButton>(R.id.bt_save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Builds one hex chunk per point in list order. This string, unlike getCustomData,
                // is not uppercased.
                var result = ""
                for (i in entryList){
                    val s = HexUtils.integerToHexString(i.y.toInt())
                    result += s
                }
                viewModel.deviceConfig(deviceInfo.deviceId, result).observe(this@KTSleepCustomActivity, object: Observer<Any?> {
                    override fun onChanged(value: Any?) {
                        // The observed value has three cases: true means the config was accepted,
                        // false is treated as a network error, and any other value is shown to the
                        // user as text in a dialog.
                        if(value == true){
                            // The device command is the fixed prefix 0E02 followed by the
                            // uppercased point string.
                            sendCommandToDevice("0E02${getCustomData()}")
                            showToast("保存成功")
                            finish()
                        } else if(value == false) {
                            showToast("网络错误")
                        } else {
                            showCustomDialog("$value", false)
                        }
                    }
                })
            }
        })
    }

    /**
     * Encodes the points the same way the save handler does, then uppercases the whole string for
     * the device command.
     */
    fun getCustomData(): String {
        var data = ""
        for (i in entryList){
            val s = HexUtils.integerToHexString(i.y.toInt())
            data += s
        }
        return data.uppercase()
    }

    /**
     * Always reports RESULT_OK with isRefresh set to true, whether or not anything was saved; the
     * nav bar back button also goes through here.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("isRefresh", true)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    private fun setData() {
        val data = mutableListOf<Float>()
        val sleepData = sleepTemperature
        // Reads two characters per point, so an odd trailing character is ignored. A 16-character
        // string gives 8 entries with x values 1..8, and an empty string gives none.
        val count = sleepData.length / 2
        for (i in 0 until count) {
            val res = sleepData.substring(i * 2, i * 2 + 2)
            val tmp = HexUtils.hexStringToByte(res).toFloat()
            // x is i + 1 so that hours start at 1, which matches the 1-based index used in
            // updateDataOnTouch.
            entryList.add(Entry((i + 1).toFloat(), tmp))
            data.add(tmp)
        }
        // 没有数据时，用 8 个 26 度的默认点填充
        if(entryList.size == 0){
            for (index in 1..8) {
                entryList.add(Entry(index.toFloat(), 26f))
            }
        }
        // The list passed here holds only the points parsed from sleepTemperature.
        findViewById<DraggableCurveGraph>(R.id.draggable_curve_graph).setDataPoints(data)
        val lineDataSet = getLineDataSet(entryList)
        val lineData = LineData(lineDataSet)
        val lineChart = findViewById<LineChart>(R.id.line_chart)
        lineChart.data = lineData
        // Labels x values as hours, so an x of 3 shows as "3h". The safe call skips this if
        // initChart has not yet set xAxis.
        xAxis?.valueFormatter = IAxisValueFormatter { value, _ ->
            "${value.toInt()}h"
        }
    }

    //  获取折线渲染
    private fun getLineDataSet(values: MutableList<Entry>) : LineDataSet {
        val set1 = LineDataSet(values, "")
        // A new set starts in LINEAR mode, so this expression keeps the line linear.
        set1.mode = if (set1.mode == LineDataSet.Mode.LINEAR) LineDataSet.Mode.LINEAR else LineDataSet.Mode.CUBIC_BEZIER
        set1.setDrawIcons(true)
        set1.color = Color.parseColor("#09B9DC")
        set1.circleColor = Color.parseColor("#09B9DC")
        set1.lineWidth = 1.5f
        set1.setDrawCircleHole(true)
        set1.formLineWidth = 1.0f
        set1.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        set1.formSize = 15.0f
        set1.enableDashedHighlightLine(10f, 5f, 0f)
        set1.setDrawFilled(true)
        set1.setDrawCircles(true)
        set1.setDrawValues(true)
        set1.valueTextSize = 10.0f
        set1.valueTextColor = Color.parseColor("#333333")
        set1.fillDrawable = ContextCompat.getDrawable(this, R.drawable.shape_chart_brand)
        // 竖线
        set1.setDrawVerticalHighlightIndicator(false)
        set1.setDrawHorizontalHighlightIndicator(false)
        set1.highLightColor = Color.parseColor("#09B9DC")
        set1.highlightLineWidth = 1.0f
        // Point labels show whole numbers, the same granularity that updateDataOnTouch stores.
        set1.valueFormatter = IValueFormatter { value, entry, dataSetIndex, viewPortHandler ->
            "${value.toInt()}"
        }
        return set1
    }

    private fun initChart() {
        findViewById<LineChart>(R.id.line_chart).setBackgroundColor(Color.WHITE)
        findViewById<LineChart>(R.id.line_chart).description.isEnabled = false
        findViewById<LineChart>(R.id.line_chart).setDrawGridBackground(false)
        findViewById<LineChart>(R.id.line_chart).setTouchEnabled(true)
        // 启用/禁用y方向上的拖动（平移）
        findViewById<LineChart>(R.id.line_chart).setDragYEnabled(true)

        // 启用/禁用在x方向上拖动（平移）
        findViewById<LineChart>(R.id.line_chart).setDragXEnabled(false)

        findViewById<LineChart>(R.id.line_chart).setScaleEnabled(false)
        findViewById<LineChart>(R.id.line_chart).setDrawGridBackground(false)
        findViewById<LineChart>(R.id.line_chart).isHighlightPerDragEnabled = false
        findViewById<LineChart>(R.id.line_chart).setPinchZoom(false)
        findViewById<LineChart>(R.id.line_chart).legend.isEnabled = false
        findViewById<LineChart>(R.id.line_chart).animateX(0)
        // 设置视图被抛后的拖动或实际转换的摩擦系数完美的动量
        findViewById<LineChart>(R.id.line_chart).setDragDecelerationFrictionCoef(0.8f)
        findViewById<LineChart>(R.id.line_chart).setNoDataText("暂无数据")
        findViewById<LineChart>(R.id.line_chart).setNoDataTextColor(resources.getColor(R.color.color_hint))
        findViewById<LineChart>(R.id.line_chart).setExtraLeftOffset(10f)
        findViewById<LineChart>(R.id.line_chart).setExtraRightOffset(10f)

        // The axes are kept in fields so that setData can later attach the x formatter.
        xAxis = createXAxis()
        yAxis = createYAxis()
    }

    private fun createYAxis(): YAxis {
        val y = findViewById<LineChart>(R.id.line_chart).axisLeft
        val rightAxis = findViewById<LineChart>(R.id.line_chart).axisRight
        rightAxis.isEnabled = false
        // 是否启用y轴上的虚线
        y.enableGridDashedLine(14f, 14f, 0f)
        // 网格线宽度
        y.gridLineWidth = 0.5f
        // 网格线颜色
        y.gridColor = Color.parseColor("#28A6AAB8")
        // 设置 Y 轴坐标轴样式
        y.textColor = Color.parseColor("#333333")
        y.textSize = 9.0f
        y.axisLineColor = Color.parseColor("#D3D3D3")
        y.axisLineWidth = 1.0f
        y.valueFormatter = IAxisValueFormatter { value, axis -> "${value.toInt()}" }
        // These bounds match the clamp in updateDataOnTouch, and the drag formula reads them to
        // turn pixels into degrees.
        y.axisMinimum = 16f
        y.axisMaximum = 31f
        // Forcing 16 labels over 16..31 gives exactly one label per degree.
        y.setLabelCount(16, true)
        return y
    }

    private fun createXAxis(): XAxis {
        val x = findViewById<LineChart>(R.id.line_chart).xAxis
        // X 轴显示在底部
        x.position = XAxis.XAxisPosition.BOTTOM
        // 是否启用 X 轴上的虚线
        x.enableGridDashedLine(14f, 14f, 0f)
        // 网格线宽度
        x.gridLineWidth = 0.5f
        // 网格线颜色
        x.gridColor = Color.parseColor("#28A6AAB8")
        // 设置X轴是否显示图表绘制轴线
        x.setDrawAxisLine(true)
        // 设置 X 轴坐标轴样式
        x.textColor = Color.parseColor("#333333")
        x.textSize = 9.0f
        x.axisLineColor = Color.parseColor("#D3D3D3")
        x.axisLineWidth = 1.0f
        // X 轴末端留白
        x.spaceMax = 0.01f
        x.setLabelCount(7)
        return x
    }

    private fun initIntent() {
        // If either extra is missing, these non-null casts throw, and onCreate does not finish.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        sleepTemperature = intent.getStringExtra("sleepTemperature") as String
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
    }

    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("修改自定义")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener({
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTypeface(BRIApplication.typefaceHarmonyOS_Sans_SC_Medium)
    }

    fun sendCommandToDevice(command: String) {
        LogUtil.d("command = $command")
        showLoading()
        // Each emitted value hides the loader. Success stays silent, false shows a network error,
        // and any other value shows the device as offline.
        viewModel.sendCommand(deviceInfo.deviceId, command).observe(this, object: Observer<Any?> {
            override fun onChanged(value: Any?) {
                hideLoading()
                if(value == true){
                    // 发送成功时不提示
                } else if(value == false) {
                    showToast("网络错误")
                } else {
                    showToast("设备已离线")
                }
            }
        })
    }
}
