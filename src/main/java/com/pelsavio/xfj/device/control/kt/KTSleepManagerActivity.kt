/*
 * Screen that shows and switches a device's sleep temperature mode: off, smart, or a custom curve.
 * The custom curve is loaded from the device config, decoded from a hex string into chart points,
 * and drawn on a line chart. The switch listeners send hex commands through the DeviceViewModel,
 * and custom data is encoded back from those same chart points. initIntent must run first in
 * onCreate, because every later step reads deviceInfo, deviceStatus or viewModel. The curve is
 * edited in KTSleepCustomActivity, and the data is reloaded on return and on restart.
 */
package com.pelsavio.xfj.device.control.kt

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.DashPathEffect
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.HexUtils
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.KtDeviceConfig
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.IValueFormatter

import java.util.Locale

import kotlinx.android.synthetic.main.activity_sleep_diy_kt.*

class KTSleepManagerActivity : DiBaseActivity(), CompoundButton.OnCheckedChangeListener {
    private lateinit var deviceInfo: DeviceInfo
    // Read once from the intent and never refreshed here; initView takes the starting switch state
    // from it, and the custom switch checks its conditionerPattern.
    private lateinit var deviceStatus: DeviceStatus
    // Chooses which command the main switch sends when it is turned back on: "0E01" while true,
    // otherwise the encoded custom curve.
    private var isSmartSleep = true
    // True only after the last config delivered a non-empty sleepTemperature.
    private var hasCustomData = false
    // Raw hex curve from the last loaded config, passed unchanged to the custom editor.
    private var sleepTemperature = ""
    private lateinit var viewModel: DeviceViewModel
    private val skipToSleepCustomRequestCode = 100
    private lateinit var xAxis: XAxis
    private lateinit var yAxis: YAxis
    // Chart points, x starting at 1; getCustomData re-encodes their y values, so it also feeds the
    // custom command.
    private val entryList: MutableList<Entry> = ArrayList<Entry>()


    // initChart has to precede initData so the chart axes are set before any data arrives.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_diy_kt)
        initIntent()
        initNav()
        initView()
        initChart()
        initData()
    }

    // Reloads when coming back to this screen, for instance after the custom editor closes.
    override fun onRestart() {
        super.onRestart()
        initData()
    }

    // Each call registers another observer, tied to this activity's lifecycle, on the LiveData for
    // this device's config. An empty or missing curve only shows the no-data label and leaves the
    // existing entryList and chart as they were.
    private fun initData() {
        viewModel.getDeviceConfig(deviceInfo.deviceId).observe(this, object : Observer<KtDeviceConfig?> {
            override fun onChanged(deviceConfig: KtDeviceConfig?) {
                if (deviceConfig == null || deviceConfig.sleepTemperature.isNullOrEmpty()) {
                    hasCustomData = false
                    tv_no_data.visibility = View.VISIBLE
                } else {
                    hasCustomData = true
                    entryList.clear()
                    sleepTemperature = deviceConfig.sleepTemperature
                    // every two hex digits encode one point of the curve
                    val length: Int = deviceConfig.sleepTemperature.length / 2
                    // Integer division drops a trailing odd digit: a 5-character string yields 2
                    // points, taken from characters 0–1 and 2–3.
                    for (i in 0 until length) {
                        val str: String = deviceConfig.sleepTemperature.substring(i * 2, 2 + i * 2)
                        val integer: Byte = HexUtils.hexStringToByte(str)
                        // Point i is placed at x = i + 1, so the first value appears at "1h" on
                        // the x axis.
                        entryList.add(Entry(i + 1F, integer.toFloat()))
                    }
                    tv_no_data.visibility = View.GONE
                    val lineDataSet: LineDataSet = getLineDataSet(entryList)
                    val data: LineData = LineData(lineDataSet)
                    // Replaces the whole chart data with a new single-set LineData, then redraws
                    // it.
                    line_chart.data = data
                    line_chart.invalidate()
                }
            }
        })
    }

    // The editor receives the current hex curve and is started for a result, so onActivityResult
    // can trigger a reload.
    private fun initView() {
        tv_custom_edit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var intent: Intent?
                intent = Intent(this@KTSleepManagerActivity, KTSleepCustomActivity::class.java)
                intent.putExtra("deviceInfo", deviceInfo)
                intent.putExtra("sleepTemperature", sleepTemperature)
                startActivityForResult(intent, skipToSleepCustomRequestCode)
            }
        })
        // "01" selects smart and "00" turns everything off; any other value, including null, shows
        // the custom panel as selected.
        when (deviceStatus.sleepTemperatureStatus) {
            "01" -> {
                ll_custom.visibility = View.GONE
                ll_select_sleep.visibility = View.VISIBLE
                right_switch_sleep.isChecked = true
                cb_switch_smart.isChecked = true
                cb_switch_custom.isChecked = false
            }
            "00" -> {
                ll_custom.visibility = View.GONE
                ll_select_sleep.visibility = View.GONE
                right_switch_sleep.isChecked = false
                cb_switch_smart.isChecked = false
                cb_switch_custom.isChecked = false
            }
            else -> {
                ll_custom.visibility = View.VISIBLE
                ll_select_sleep.visibility = View.VISIBLE
                right_switch_sleep.isChecked = true
                cb_switch_smart.isChecked = false
                cb_switch_custom.isChecked = true
            }
        }
        // Listeners are attached only after the initial checks above, so setting the starting
        // state sends no command.
        right_switch_sleep.setOnCheckedChangeListener(this)
        cb_switch_custom.setOnCheckedChangeListener(this)
        cb_switch_smart.setOnCheckedChangeListener(this)
    }

    // Builds the custom command from entryList. With no points it returns the same "0E00" the off
    // switch sends; otherwise each y is turned to hex by HexUtils, the result is upper-cased, and
    // it is prefixed with "0E02".
    private fun getCustomData(): String {
        var data: String = ""
        if (entryList.size == 0) {
            return "0E00"
        }
        for (i: Entry in entryList) {
            data += HexUtils.integerToHexString(i.y.toInt())
        }
        data = data.toUpperCase(Locale.ROOT)
        return "0E02$data"
    }


    private fun getLineDataSet(values: List<Entry>): LineDataSet {
        // create a dataset and give it a type
        var lineDataSet: LineDataSet = LineDataSet(values, "")
        // A newly constructed MPAndroidChart LineDataSet starts in LINEAR mode, so this keeps
        // LINEAR.
        lineDataSet.mode = if (lineDataSet.mode === LineDataSet.Mode.LINEAR) LineDataSet.Mode.LINEAR else LineDataSet.Mode.CUBIC_BEZIER
        lineDataSet.setDrawIcons(true)
        lineDataSet.color = Color.parseColor("#09B9DC")
        lineDataSet.setCircleColor(Color.parseColor("#09B9DC"))
        lineDataSet.lineWidth = 1.5f
        lineDataSet.setDrawCircleHole(true)
        lineDataSet.formLineWidth = 1f
        lineDataSet.formLineDashEffect = DashPathEffect(floatArrayOf(10f, 5f), 0f)
        lineDataSet.formSize = 15f
        lineDataSet.enableDashedHighlightLine(10f, 5f, 0f)
        lineDataSet.setDrawFilled(false)
        lineDataSet.setDrawCircles(false)
        lineDataSet.setDrawValues(true)
        lineDataSet.valueTextSize = 10f
        lineDataSet.valueTextColor = Color.parseColor("#333333")
        // Point labels drop the fraction, so 24.7 is shown as "24".
        lineDataSet.valueFormatter = IValueFormatter { value, _, _, _ -> value.toInt().toString() }
        return lineDataSet
    }

    private fun initChart() {
        line_chart.setBackgroundColor(Color.WHITE)
        line_chart.description.isEnabled = false
        line_chart.setDrawGridBackground(false)
        line_chart.isDragYEnabled = false
        line_chart.isDragXEnabled = false
        line_chart.setScaleEnabled(false)
        line_chart.setDrawGridBackground(false)
        line_chart.isHighlightPerDragEnabled = false

        // if disabled, scaling can be done on x- and y-axis separately
        line_chart.setPinchZoom(false)

        val l: Legend = line_chart.legend
        l.isEnabled = false

        // animate calls invalidate()...
        line_chart.animateX(0)

        line_chart.dragDecelerationFrictionCoef = 0.8f
        line_chart.setNoDataText("暂无数据")
        line_chart.setNoDataTextColor(resources.getColor(R.color.color_hint))
        line_chart.setExtraLeftOffset(0f)
        line_chart.setExtraRightOffset(0f)
        xAxis = createXAxis()
        yAxis = createYAxis()
    }

    private fun createYAxis(): YAxis {
        var leftAxis: YAxis = line_chart.axisLeft
        var rightAxis: YAxis = line_chart.axisRight
        rightAxis.isEnabled = false

        leftAxis.enableGridDashedLine(14f, 14f, 0f)
        leftAxis.gridLineWidth = 0.5f
        // With eight hex digits the format is AARRGGBB, and alpha 00 makes the grid, labels and
        // axis line fully transparent.
        leftAxis.gridColor = Color.parseColor("#00000000")
        leftAxis.textColor = Color.parseColor("#00000000")
        leftAxis.textSize = 9f
        leftAxis.axisLineColor = Color.parseColor("#00000000")
        leftAxis.axisLineWidth = 1f
        leftAxis.valueFormatter = IAxisValueFormatter { value, _ ->
            value.toInt().toString()
        }

        leftAxis.axisMinimum = 16f
        leftAxis.axisMaximum = 31f
        // Forcing 16 labels across 16 to 31 puts one label on each whole degree, because there are
        // 15 gaps of 1.
        leftAxis.setLabelCount(16, true)
        return leftAxis
    }

    private fun createXAxis(): XAxis {
        var xAxis: XAxis = line_chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.enableGridDashedLine(14f, 14f, 0f)
        xAxis.gridLineWidth = 0.5f
        xAxis.gridColor = Color.parseColor("#28A6AAB8")
        xAxis.setDrawAxisLine(true)
        xAxis.textColor = Color.parseColor("#333333")
        xAxis.textSize = 9f
        xAxis.axisLineColor = Color.parseColor("#D3D3D3")
        xAxis.axisLineWidth = 1f
        xAxis.spaceMax = 0.01f
        xAxis.labelCount = 7
        // X labels are the truncated value plus "h", so 3.0 becomes "3h".
        xAxis.valueFormatter = IAxisValueFormatter { value, _ ->
            value.toInt().toString() + "h"
        }

        return xAxis
    }

    private fun initIntent() {
        // The "as" casts throw if either extra is missing or of another type, so callers must
        // supply both.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        deviceStatus = intent.getSerializableExtra("deviceStatus") as DeviceStatus
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
    }

    private fun initNav() {
        nav_bar.title = "睡眠管理"
        nav_bar.setNavListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The back arrow behaves like the system back key.
                onBackPressed()
            }
        }, false)
        nav_bar.backView?.let {
            it.setImageResource(R.drawable.ic_back_new)
        }
        nav_bar.titleView?.let {
            it.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only changes from a user press get through; the isChecked assignments made inside this
        // method and in initView are filtered out here, so they send no command and do not
        // recurse.
        if (buttonView != null && !buttonView.isPressed) return
        val id: Int? = buttonView?.id
        if (id == right_switch_sleep.id) {
            if (isChecked) {
                ll_select_sleep.visibility = View.VISIBLE
                // Turning the main switch on re-sends whichever mode was last chosen, as recorded
                // in isSmartSleep.
                if (isSmartSleep) {
                    ll_custom.visibility = View.GONE
                    sendCommandToDevice("0E01")
                    cb_switch_smart.isChecked = true
                    cb_switch_custom.isChecked = false
                } else {
                    ll_custom.visibility = View.VISIBLE
                    sendCommandToDevice(getCustomData())
                    cb_switch_smart.isChecked = false
                    cb_switch_custom.isChecked = true
                }

            } else {
                ll_select_sleep.visibility = View.GONE
                ll_custom.visibility = View.GONE
                sendCommandToDevice("0E00")
                cb_switch_smart.isChecked = false
                cb_switch_custom.isChecked = false
            }
        } else if (id == cb_switch_smart.id) {
            if (isChecked) {
                isSmartSleep = true
                ll_custom.visibility = View.GONE
                sendCommandToDevice("0E01")
                cb_switch_custom.isChecked = false
            } else {
                // The smart box cannot be unchecked directly; it is re-checked, and the mode
                // changes only by choosing custom or turning off the main switch.
                cb_switch_smart.isChecked = true
            }
        } else if (id == cb_switch_custom.id) {
            // This guard runs before isChecked is looked at, and it rejects when the pattern is
            // "FF" in any case. Any other pattern except exactly "01" or "02" is rejected as well,
            // including null, which skips the first test and fails the second.
            if (deviceStatus.conditionerPattern?.toUpperCase(Locale.ROOT) == "FF") {
                buttonView?.isChecked = false
                showToast("空调未开启")
                return
            } else if (deviceStatus.conditionerPattern != "01"
                && deviceStatus.conditionerPattern != "02"
            ) {
                buttonView?.isChecked = false
                showToast("非制冷和制热模式不可设定自定义模式")
                return
            }
            if (isChecked) {
                // Without a loaded curve the toast warns the user, but the command is still sent;
                // with entryList empty that command is "0E00".
                if (!hasCustomData) {
                    showToast("请先修改自定义温度曲线")
                }
                isSmartSleep = false
                ll_custom.visibility = View.VISIBLE
                sendCommandToDevice(getCustomData())
                cb_switch_smart.isChecked = false
            } else {
                // As with the smart box, unchecking custom is undone.
                cb_switch_custom.isChecked = true
            }
        }
    }

    private fun sendCommandToDevice(hexCommand: String) {
        // The loading indicator is hidden only when the command's LiveData delivers a value.
        showLoading()
        viewModel.sendCommand(deviceInfo.deviceId, hexCommand)
            .observe(this, object : Observer<Any?> {
                override fun onChanged(any: Any?) {
                    hideLoading()
                    // true is success and needs no message, false shows a network error, and any
                    // other value, null included, is reported as the device being offline.
                    when (any) {
                        true -> {
                        }
                        false -> showToast("网络错误")
                        else -> showToast("设备已离线")
                    }
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == skipToSleepCustomRequestCode && resultCode == Activity.RESULT_OK) {
            // A missing data intent gives null, and a missing flag gives false; neither reloads.
            val isRefresh: Boolean? = data?.getBooleanExtra("isRefresh", false)
            if (isRefresh == true) {
                initData()
            }
        }
    }
}
