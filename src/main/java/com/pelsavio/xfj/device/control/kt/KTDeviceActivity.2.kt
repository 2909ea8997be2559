package com.pelsavio.xfj.device.control.kt

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.utils.DateUtil
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.BaseMqttActivity
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.control.kt.util.KTUtils
import com.pelsavio.xfj.device.control.kt.view.MarqueeTextView
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.KtCommonData
import com.pelsavio.xfj.device.model.KtCustomData
import com.pelsavio.xfj.device.model.KtMesh
import java.util.Locale

class KTDeviceActivity : BaseMqttActivity(), IMqttMessageListener, View.OnClickListener {
    private var deviceStatus: DeviceStatus? = null
    private lateinit var viewModel: DeviceViewModel
    private var ktCustomData: KtCustomData? = null
    lateinit var deviceInfo: DeviceInfo
    private var isChangeMesh = false
    private var IFDStatus = false
    private var xfStatus = false
    private var pfStatus = false
    private var qrStatus = false
    private var currentConditionerPattern: String? = null
    private var featureAdapter: KTFeatureAdapter? = null

    private fun initMeshStatus() {
        viewModel.getModuleList(deviceInfo.deviceId).observe(this,
            Observer { moduleBeans ->
                if (moduleBeans == null || moduleBeans.isEmpty()) return@Observer
                for (moduleBean in moduleBeans) {
                    val ktMesh = getKtMesh(moduleBean.moduleType)
                    val percent = getMeshPercent(
                        moduleBean.remainingCycleTime,
                        ktMesh
                    )
                    when (moduleBean.moduleType) {
                        "01" -> {
                            // Compares after rounding, so exactly 10% counts as low. Each module
                            // type only updates its own flag; a type missing from the list keeps
                            // its previous value.
                            if (percent.toFloat() <= 10) {
                                IFDStatus = false
                                refreshMeshStatus("IFD模块剩余$percent%")
                            } else {
                                IFDStatus = true
                            }
                        }
                        "02" -> {
                            if (percent.toFloat() <= 10) {
                                xfStatus = false
                                refreshMeshStatus("新风滤网剩余$percent%")
                            } else {
                                xfStatus = true
                            }
                        }
                        "03" -> {
                            if (percent.toFloat() <= 10) {
                                pfStatus = false
                                refreshMeshStatus("排风滤网剩余$percent%")
                            } else {
                                pfStatus = true
                            }
                        }
                        "04" -> {
                            if (percent.toFloat() <= 10) {
                                qrStatus = false
                                refreshMeshStatus("全热交换芯剩余$percent%")
                            } else {
                                qrStatus = true
                            }
                        }
                    }
                }

                // Hide the status bar once every module has more than 10% left
                if (IFDStatus && xfStatus && pfStatus && qrStatus) {
                    (findViewById<View>(R.id.tv_status) as MarqueeTextView).stop()
                    findViewById<RelativeLayout>(R.id.ll_status).visibility = View.INVISIBLE
                }
            })
    }

    /**
     * The message text is not used; only the mesh-change flag is set before the error status is
     * refreshed.
     */
    private fun refreshMeshStatus(message: String) {
        isChangeMesh = true
        refreshDeviceErrorStatus()
    }

    private fun getKtMesh(meshType: String?): KtMesh? {
        var ktMesh: KtMesh? = null
        var i = 0
        // Linear search that stops at the first mesh whose type matches; a null ktCustomData or
        // mesh list yields null.
        while (ktCustomData != null && ktCustomData!!.ktMeshs != null && i < ktCustomData!!.ktMeshs!!.size) {
            if (ktCustomData!!.ktMeshs!![i].type == meshType) {
                ktMesh = ktCustomData!!.ktMeshs!![i]
                break
            }
            i++
        }
        return ktMesh
    }

    // Remaining life of the mesh as a whole-number percentage
    private fun getMeshPercent(remainingCycleTime: Int, ktMesh: KtMesh?): String {
        // When the module type has no matching mesh in ktCustomData, "0.0" is returned, so that
        // module is always reported as 10% or less.
        if (ktMesh == null) {
            return "0.0"
        }
        // Divides by the mesh's rated time converted to Int, so a null time throws and a time of 0
        // gives Infinity (or NaN when remaining is also 0), which formats as "∞"/"NaN" rather than
        // a number. Example: 450 remaining of 1500 gives 30.0, shown as "30".
        var percent = (remainingCycleTime.toDouble() / ktMesh.time!!.toInt() * 100).toString()
        // "%.0f" rounds to a whole number, so 10.4 becomes "10" and falls into the low-life
        // branch, while 10.6 becomes "11" and does not.
        percent = String.format("%.0f", percent.toDouble())
        return percent
    }

    private fun sensorListScrollListener() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_sensor)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // The end is checked first, so a list too short to scroll (offset 0, extent ≥
                // range) shows only the left arrow.
                if (isSlideToEnd(recyclerView)) {
                    findViewById<ImageView>(R.id.left_arrow).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.right_arrow).visibility = View.GONE
                } else if (isSlideToStart(recyclerView)) {
                    findViewById<ImageView>(R.id.left_arrow).visibility = View.GONE
                    findViewById<ImageView>(R.id.right_arrow).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.left_arrow).visibility = View.GONE
                    findViewById<ImageView>(R.id.right_arrow).visibility = View.GONE
                }
            }
        })
    }

    private fun isSlideToEnd(recyclerView: RecyclerView?): Boolean {
        return if (recyclerView == null) {
            // At the end once the visible extent plus the offset reaches the total range. Example:
            // extent 300 plus offset 700 is at least range 1000.
            false
        } else recyclerView.computeHorizontalScrollExtent() + recyclerView.computeHorizontalScrollOffset() >= recyclerView.computeHorizontalScrollRange()
    }

    private fun isSlideToStart(recyclerView: RecyclerView?): Boolean {
        return if (recyclerView == null) {
            false
        } else recyclerView.computeHorizontalScrollOffset() <= 0
    }

    private fun initDeviceOnline() {
        viewModel.getDeviceStatus(deviceInfo.deviceId).observe(
            this
        ) { deviceStatus ->
            if (deviceStatus == null || deviceInfo.deviceId != deviceStatus.deviceId) return@observe
            setDeviceStatus(deviceStatus)
            initNetworkDataInfo()
            refreshDeviceOnline()
        }
    }

    // 刷新设备是否开机
    private fun refreshDeviceOnline() {
        if ("01" == deviceStatus?.open) {
            // When the device is on but the pattern is "FF" while the wind is not, the local
            // status is reset to fixed values before rendering; comparisons are upper-cased with
            // Locale.ROOT so "ff" also matches.
            if ("FF" == deviceStatus?.conditionerPattern?.uppercase(Locale.ROOT)
                && "FF" != deviceStatus?.wind?.uppercase(Locale.ROOT)
            ) {
                deviceStatus?.airFeeling = "00"
                deviceStatus?.conditionerWind = "FF"
                deviceStatus?.conditionerPattern = "FF"
                deviceStatus?.leftRightSwingControl = "03"
                deviceStatus?.upDownSwingControl = "03"
            }
            refreshDeviceOpen()
        } else {
            // Turning the device off resets the sleep-temperature status locally, so the feature
            // list shows the sleep feature as off.
            deviceStatus?.sleepTemperatureStatus = "00"
            refreshDeviceClose()
        }
    }

    private fun getTVOCLevel(tvoc: String?): String {
        // Also recolours the card as a side effect; for an unknown level the colour is left as it
        // was.
        return if (tvoc == KtCommand.KT_TVOC_01.command) {
            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(Color.parseColor("#3CCB85"))
            "清新"
        } else if (tvoc == KtCommand.KT_TVOC_02.command) {
            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(Color.parseColor("#FFC400"))
            "良好"
        } else if (tvoc == KtCommand.KT_TVOC_03.command) {
            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(Color.parseColor("#FF5F59"))
            "污浊"
        } else {
            "--"
        }
    }

    private fun refreshDeviceOpen() {
        // Any exception while rendering the open state is printed and swallowed, so later refresh
        // steps in the block are skipped.
        try {
            refreshOtherStatus()
            refreshSensorStatus()
            // Keeps the last known pattern when the new status carries none.
            if (deviceStatus?.conditionerPattern != null) {
                currentConditionerPattern = deviceStatus?.conditionerPattern
            }
            refreshKTModeStatus(getKtPatternData(deviceStatus?.conditionerPattern))
            refreshKTWindStatus(getKtWindData(deviceStatus?.conditionerWind))
            refreshXFStatus()
            refreshKTSenseStatus(getKtAirFeelingData(deviceStatus?.airFeeling))
            refreshKtSwitchStatus(true)
            refreshKtFeatureStatus(true)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun refreshKtFeatureStatus(isOpen: Boolean) {
        val ktCommonDataList = featureAdapter?.getDataList()
        if (isOpen) {
            if (ktCommonDataList != null) {
                for (ktCommonData in ktCommonDataList) {
                    if (ktCommonData.command == KtCommand.KT_FEATURE_SLEEP_DIY.command) {
                        // "00" is off, "01" is smart recommendation, and any other value,
                        // including null, is shown as a custom curve.
                        if (deviceStatus?.sleepTemperatureStatus == "00") {
                            ktCommonData.value = "关闭"
                        } else if (deviceStatus?.sleepTemperatureStatus == "01") {
                            ktCommonData.value = "智能推荐"
                        } else {
                            ktCommonData.value = "自定义曲线"
                        }
                    } else if (ktCommonData.command == KtCommand.KT_FEATURE_TIME.command) {
                        // Both clock fields must be non-null here, otherwise this throws.
                        ktCommonData.value = KTUtils.getClockTimeOfCommand(
                            deviceStatus?.clockTimeRemain!!,
                            deviceStatus?.clockOpen!!
                        )
                    }
                    // Runs once per item inside the loop, so the whole list is redrawn for every
                    // element.
                    featureAdapter?.notifyDataSetChanged()
                }
            }
        } else {
            if (ktCommonDataList != null) {
                for (ktCommonData in ktCommonDataList) {
                    if (ktCommonData.command == KtCommand.KT_FEATURE_TIME.command) {
                        ktCommonData.value = KTUtils.getClockTimeOfCommand(
                            deviceStatus?.clockTimeRemain!!,
                            deviceStatus?.clockOpen!!
                        )
                    } else if (ktCommonData.command == KtCommand.KT_FEATURE_SLEEP_DIY.command) {
                        if (deviceStatus?.sleepTemperatureStatus == "00") {
                            ktCommonData.value = "关闭"
                        } else if (deviceStatus?.sleepTemperatureStatus == "01") {
                            ktCommonData.value = "智能推荐"
                        } else {
                            ktCommonData.value = "自定义曲线"
                        }
                    } else if (ktCommonData.command == KtCommand.KT_FEATURE_SELF_CLEAN.command) {
                        // Unlisted or null values leave the previous text unchanged.
                        when (deviceStatus?.autoClean) {
                            // 自清洁
                            "01" -> ktCommonData.value = "开启"
                            "02" -> ktCommonData.value = "准备"
                            "03" -> ktCommonData.value = "结露"
                            "04" -> ktCommonData.value = "结霜"
                            "05" -> ktCommonData.value = "化霜杀菌"
                            "06" -> ktCommonData.value = "吹余热"
                            "07" -> ktCommonData.value = "已取消"
                            "08" -> ktCommonData.value = "失败"
                            "09" -> {
                                ktCommonData.value = "完成"
                                // The "完成" set just above is replaced asynchronously by the days
                                // since the last clean, or by an empty string when no record
                                // exists.
                                getLastAutoClean(ktCommonData)
                            }
                        }
                    }
                    featureAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    private fun getLastAutoClean(ktCommonData: KtCommonData) {
        // Each call registers a new observer tied to this activity's lifecycle, so repeated
        // refreshes stack observers that all write into the same item.
        viewModel.getLastAutoClean(deviceInfo.deviceId).observe(this) { clean ->
            if (clean != null) {
                ktCommonData.value =
                    "距离上次清洁已过" + DateUtil.getLaseAutoTime(clean.successTime) + "天"
            } else {
                ktCommonData.value = ""
            }
            featureAdapter?.notifyDataSetChanged()
        }
    }

}
