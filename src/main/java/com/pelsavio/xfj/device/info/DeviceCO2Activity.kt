/*
 * Shows one device's CO2 reading and a line chart of its history, switching between a 24-hour and
 * a 30-day range. The device comes from the "deviceId" intent extra and the starting reading from
 * the "co2" extra. onCreate reads the extras, sets up the nav bar, tabs and chart, then calls
 * setData, which asks DeviceViewModel for chart data and hands the result to
 * DeviceCO2DataObserver. The observer writes into this activity's shared fields (maxValue,
 * entryList, deviceChartStatusList, the axes) and redraws the chart, so the axes must exist before
 * data arrives. While resumed, the activity also takes MQTT sensor messages and updates the live
 * reading for the same device.
 */
package com.pelsavio.xfj.device.info

import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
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
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceChartStatus
import com.pelsavio.xfj.ui.view.chart.DetailsMarkerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * Takes chart selection callbacks to mark the tapped point, and MQTT listener callbacks, of which
 * only the sensor callback has a body.
 */
class DeviceCO2Activity :BaseMqttActivity(), OnChartValueSelectedListener, IMqttMessageListener  {

    /**
     * Read from the intent in onCreate; the !! in getDeviceList and setData means the activity
     * needs this extra to be present.
     */
    private var deviceId: String ? = null
    private var co2:String ? = null
    /**
     * Holds the LiveData of the latest request so setData can detach its observer before it starts
     * a new request.
     */
    private var chartData: LiveData<*>? = null

    /**
     * Largest y value of the current data set, reset and recomputed by DeviceCO2DataObserver to
     * size the y axis.
     */
    internal var maxValue = 0f

    private lateinit var viewModel: DeviceViewModel

    /**
     * Set by initChartView; the observer null-checks both axes before it changes the y range and
     * the x label formatter.
     */
    internal var xAxis: XAxis ?= null
    internal var yAxis: YAxis ?= null

    /**
     * True selects rank "d" and hour:minute x labels, false selects rank "m" and month/day labels.
     */
    internal var is24Hour = true

     /**
      * Raw points of the current data set, in the same order as entryList, so the x formatter can
      * turn an entry's x index back into its date.
      */
     var deviceChartStatusList: MutableList<DeviceChartStatus> = mutableListOf()
    /**
     * Chart entries built by the observer, each with x equal to its list index and y equal to the
     * point's value.
     */
    internal val entryList: MutableList<Entry> = mutableListOf()



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_co2)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        DiStatusBar.setStatusBar(this, true, Color.parseColor("#00b9dc"), false)
        // The extras are read before initModelData, which shows co2 as the first reading, and
        // initChartView runs before setData so the axes exist when the observer fires.
        deviceId = intent.getStringExtra("deviceId")
        co2 = intent.getStringExtra("co2")
        initModelData()
        initTab()
        initChartView()
        setData()
    }

    /**
     * Gives the base class just this activity's device; the !! throws if the "deviceId" extra was
     * missing.
     */
    override fun getDeviceList(): List<String> {
        return mutableListOf(deviceId!!)
    }

    override fun onPostResume() {
        super.onPostResume()
        // The listener is registered after resume and removed in onPause, so live readings reach
        // the screen only while it is in the foreground.
        MqttMessageParser.registerMqttMessageListener(this)
    }

    override fun onPause() {
        super.onPause()
        MqttMessageParser.unregisterMqttMessageListener(this)
    }
    /**
     * Each tab acts only when it is not already selected, so tapping the active tab neither
     * restyles nor refetches. Otherwise the tab swaps the colors, sizes and underline drawables,
     * flips is24Hour and reloads the data.
     */
    private fun initTab() {
        findViewById<TextView>(R.id.tv_24hour).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!is24Hour) {
                    findViewById<TextView>(R.id.tv_24hour).setTextColor(resources.getColor(R.color.color_brand))
                    findViewById<TextView>(R.id.tv_30day).setTextColor(resources.getColor(R.color.color_text))

                    findViewById<TextView>(R.id.tv_30day).setTextSize(12F)
                    findViewById<TextView>(R.id.tv_24hour).setTextSize(13F)

                    findViewById<TextView>(R.id.tv_24hour)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            getDrawable(R.drawable.shape_line_brand_24)
                        )
                    findViewById<TextView>(R.id.tv_30day)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)

                    // is24Hour must change before setData, because setData derives the request
                    // rank from it.
                    is24Hour = true
                    setData()
                }
            }


        })
        findViewById<TextView>(R.id.tv_30day).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (is24Hour) {
                    findViewById<TextView>(R.id.tv_24hour).setTextColor(resources.getColor(R.color.color_text))
                    findViewById<TextView>(R.id.tv_30day).setTextColor(resources.getColor(R.color.color_brand))
                    findViewById<TextView>(R.id.tv_30day).setTextSize(13F)
                    findViewById<TextView>(R.id.tv_24hour).setTextSize(12F)

                    findViewById<TextView>(R.id.tv_24hour)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
                    findViewById<TextView>(R.id.tv_30day)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            null,
                            null,
                            null,
                            getDrawable(R.drawable.shape_line_brand)
                        )
                    // Same order as the other tab: the flag flips first so setData requests rank
                    // "m".
                    is24Hour = false
                    setData()
                }
            }


        })
    }

    /**
     * Sets up the chart for horizontal dragging only, with no scaling, legend or description. It
     * then installs the marker view, creates both axes and adds the limit lines.
     */
    private fun initChartView() {
        findViewById<LineChart>(R.id.line_chart_co2).setBackgroundColor(Color.WHITE)

        findViewById<LineChart>(R.id.line_chart_co2).description.isEnabled = false
        findViewById<LineChart>(R.id.line_chart_co2).setOnChartValueSelectedListener(this)
        findViewById<LineChart>(R.id.line_chart_co2).setDrawGridBackground(false)
        // With Y drag and scaling off, the observer's zoom decides how many points fit, and the
        // user scrolls horizontally through the rest.
        findViewById<LineChart>(R.id.line_chart_co2).setDragYEnabled(false)
        findViewById<LineChart>(R.id.line_chart_co2).setDragXEnabled(true)
        findViewById<LineChart>(R.id.line_chart_co2).setScaleEnabled(false)
        findViewById<LineChart>(R.id.line_chart_co2).setDrawGridBackground(false)
        // The highlight follows the drag, so the marker moves with the finger.
        findViewById<LineChart>(R.id.line_chart_co2).setHighlightPerDragEnabled(true)
        findViewById<LineChart>(R.id.line_chart_co2).setPinchZoom(false)

        val l: Legend = findViewById<LineChart>(R.id.line_chart_co2).legend
        l.isEnabled = false

        findViewById<LineChart>(R.id.line_chart_co2).animateX(0)

        findViewById<LineChart>(R.id.line_chart_co2).dragDecelerationFrictionCoef = 0.8f


        // This text appears when the observer sets null data.
        findViewById<LineChart>(R.id.line_chart_co2).setNoDataText("暂无数据")
        findViewById<LineChart>(R.id.line_chart_co2).setNoDataTextColor(resources.getColor(R.color.color_hint))
        findViewById<LineChart>(R.id.line_chart_co2).extraLeftOffset = 10F
        findViewById<LineChart>(R.id.line_chart_co2).extraRightOffset = 10F
        createMakerView()

        // The axes are kept in fields because DeviceCO2DataObserver later changes the y maximum
        // and the x label formatter.
        xAxis = createXAxis()
        yAxis = createYAxis()

        createLimitLine(xAxis!!, yAxis!!)

    }



    private fun setData() {
        // The fixed maximum is cleared here; the observer sets a new one from the data once it
        // arrives.
        if (yAxis != null) yAxis!!.resetAxisMaximum()
        // Paired with hideLoading at the start of the observer, which runs for both null and
        // non-null results.
        showLoading()
        val rank = if (is24Hour) "d" else "m"
        // The observer of the previous call is removed, so only the latest request updates the chart.
        chartData?.removeObservers(this)
        chartData = viewModel.getDeviceChartStatus(deviceId!!, "co2", rank).also { it.observe(this, DeviceCO2DataObserver(this)) }
    }

    internal fun getLineDataSet(values: List<Entry>): LineDataSet {
        val set1: LineDataSet
        set1 = LineDataSet(values, "")
        // A new set starts in the library's default LINEAR mode, so this toggle yields
        // CUBIC_BEZIER.
        set1.mode = if (set1.mode == LineDataSet.Mode.CUBIC_BEZIER) {
            LineDataSet.Mode.LINEAR
        } else {
            LineDataSet.Mode.CUBIC_BEZIER
        }
        // Icons stay enabled because refreshChartView marks the selected point by giving its entry
        // an icon; circles and values stay hidden.
        set1.setDrawIcons(true)
        set1.color = Color.parseColor("#09B9DC")
        set1.setCircleColor(Color.parseColor("#09B9DC"))
        set1.lineWidth = 1.5f
        set1.setDrawCircleHole(true)
        set1.formLineWidth = 1f
        set1.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        set1.formSize = 15f

        set1.enableDashedHighlightLine(10f, 5f, 0f)
        set1.setDrawFilled(true)
        set1.setDrawCircles(false)
        set1.setDrawValues(false)
        set1.fillDrawable = ContextCompat.getDrawable(this, R.drawable.shape_chart_brand)
        set1.setDrawVerticalHighlightIndicator(true)
        set1.setDrawHorizontalHighlightIndicator(false)
        set1.highLightColor = Color.parseColor("#09B9DC")
        set1.highlightLineWidth = 1F
        return set1
    }

    /**
     * Adds two dashed horizontal lines to the y axis at 3000 and 1500, labelled above their right
     * end; the x axis only gets the behind-data flag. The observer keeps the axis top at least 200
     * above either line when the peak lands just past it.
     */
    private fun createLimitLine(xAxis: XAxis,yAxis:YAxis) {
        val limitLine = LimitLine(3000f, "污浊")
        limitLine.lineWidth = 1f
        limitLine.enableDashedLine(5f, 5f, 0f)
        limitLine.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        limitLine.lineColor = Color.parseColor("#FF5E58")
        limitLine.textSize = 10f
        limitLine.textColor = Color.parseColor("#FF5E58")


        val limitLine2 = LimitLine(1500f, "良好")
        limitLine2.lineWidth = 1f
        limitLine2.enableDashedLine(5f, 5f, 0f)
        limitLine2.labelPosition = LimitLine.LimitLabelPosition.RIGHT_TOP
        limitLine2.lineColor = Color.parseColor("#F8BF00")
        limitLine2.textColor = Color.parseColor("#F8BF00")
        limitLine2.textSize = 10f


        yAxis.setDrawLimitLinesBehindData(true)
        xAxis.setDrawLimitLinesBehindData(true)

        yAxis.addLimitLine(limitLine)
        yAxis.addLimitLine(limitLine2)


    }

    private fun createYAxis(): YAxis {
        val leftAxis = findViewById<LineChart>(R.id.line_chart_co2).axisLeft
        val rightAxis: YAxis = findViewById<LineChart>(R.id.line_chart_co2).axisRight
        rightAxis.isEnabled = false
        leftAxis.enableGridDashedLine(14f, 14f, 0f)
        leftAxis.gridLineWidth = 0.5f
        leftAxis.gridColor = Color.parseColor("#303E4158")
        leftAxis.textColor = Color.parseColor("#3E4157")
        leftAxis.textSize = 9f
        leftAxis.axisLineColor = Color.parseColor("#707070")
        leftAxis.axisLineWidth = 1f

        // Labels drop the fraction, e.g. 1234.7 shows as 1234.
        val yAxisValueFormatter = IAxisValueFormatter { value, axis -> value.toInt().toString() }
        leftAxis.valueFormatter = yAxisValueFormatter
        // Until data arrives the axis spans 0 to 5000, and forcing 6 labels gives steps of 1000
        // (0, 1000 … 5000). The observer later replaces the maximum but keeps the 6-label rule,
        // e.g. a top of 1700 gives steps of 340.
        leftAxis.axisMinimum = 0f
        leftAxis.axisMaximum = 5000F
        leftAxis.setLabelCount(6, true)
        return leftAxis
    }

    private fun createXAxis(): XAxis {
        val xAxis = findViewById<LineChart>(R.id.line_chart_co2).xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.gridLineWidth = 0.5f
        xAxis.gridColor = Color.parseColor("#15707070")
        xAxis.setDrawAxisLine(true)
        xAxis.textColor = Color.parseColor("#3E4157")
        xAxis.textSize = 9f
        xAxis.axisLineColor = Color.parseColor("#707070")
        xAxis.axisLineWidth = 1f
        xAxis.spaceMax = 0.01f


         // Up to 7 labels, which fits the roughly 7 index units the observer's zoom leaves
         // visible.
         xAxis.setLabelCount(7)
        return xAxis
    }

    private fun createMakerView() {
        val mv = DetailsMarkerView(
            this,
            R.layout.chart_marker_view,
            findViewById<LineChart>(R.id.line_chart_co2),true
        )
        mv.setChartView(findViewById<LineChart>(R.id.line_chart_co2)) // For bounds control
        // The marker is drawn at whichever point is highlighted, by tap or by drag.
        findViewById<LineChart>(R.id.line_chart_co2).setMarker(mv) // Set the marker to the chart
    }

    /**
     * Sets the nav bar title, back action and colors. It shows the co2 extra as the reading until
     * an MQTT sensor message replaces it.
     */
    private fun initModelData() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("CO₂")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }

        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new_white)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTypeface(BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium())
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTextColor(Color.WHITE)
        findViewById<TextView>(R.id.tv_volume).setText(co2)
    }

    override fun onNothingSelected() {

    }

    /**
     * A null entry is ignored; otherwise the icon moves to the tapped x before the point is
     * highlighted and redrawn.
     */
    override fun onValueSelected(e: Entry?, h: Highlight?) {
        if (e != null) {

            refreshChartView(e)
            findViewById<LineChart>(R.id.line_chart_co2).highlightValue(h)
            findViewById<LineChart>(R.id.line_chart_co2).invalidate()

        }
    }

    /**
     * Walks every entry of every data set, gives the marker drawable to entries whose x equals the
     * selected x, and clears the icon on all others, so only the selected position shows it. The
     * observer builds a single set, so the count == 1 branch is the one taken.
     */
    private fun refreshChartView(e: Entry) {
        val data: LineData = findViewById<LineChart>(R.id.line_chart_co2).data
        val count: Int = data.dataSetCount
        val x = e.x
        if (count == 1) {
            val dataSet = findViewById<LineChart>(R.id.line_chart_co2).data.getDataSetByIndex(0)
            for (i in 0 until dataSet.entryCount) {
                val entry = dataSet.getEntryForIndex(i)
                val valueEntry = dataSet.getEntryForIndex(i)
                if (valueEntry.x == x) {
                    entry.icon = resources.getDrawable(R.drawable.shape_marker_position)
                } else {
                    entry.icon = null
                }
            }
        } else {
            for (i in 0 until count) {
                val dataSet = findViewById<LineChart>(R.id.line_chart_co2).data.getDataSetByIndex(i)
                for (i in 0 until dataSet.entryCount) {
                    val entry = dataSet.getEntryForIndex(i)
                    val valueEntry = dataSet.getEntryForIndex(i)
                    if (valueEntry.x == x) {
                        entry.icon = resources.getDrawable(R.drawable.shape_marker_position)
                    } else {
                        entry.icon = null
                    }
                }
            }
        }
    }

    /**
     * The remaining listener callbacks have empty bodies.
     */
    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {

    }

    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
        // Messages for other devices are ignored; a matching message's co2 value replaces the
        // reading taken from the intent extra.
        if (deviceId == mqttDeviceSensor.deviceId) {
            findViewById<TextView>(R.id.tv_volume).setText(mqttDeviceSensor.co2.toString())
        }
    }

    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {

    }

    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {
    }

    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {

    }

    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {

    }

    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {

    }

    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {
    }

    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {
    }




}
