package com.pelsavio.xfj.device.control.kt

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.pelsavio.common.utils.LogUtil
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.BaseMqttActivity
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceStatus
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.common.util.HexUtils
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.info.DeviceDetailActivity
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.KtCommonData
import org.ralvanix.di.library.util.DiDataBus

class KTDeviceActivity : BaseMqttActivity(), View.OnClickListener, IMqttMessageListener {
    lateinit var deviceInfo: DeviceInfo
    private var deviceStatus: DeviceStatus? = null
    private var isOpenAutoClean: Boolean = false
    private lateinit var viewModel: DeviceViewModel

    /**
     * The same request code is matched in onActivityResult.
     */
    private val skipToDetailPageRequestCode = 0
    private val leftRightSwingAngleArrayList = ArrayList<KtCommonData>()
    private val upDownSwingAngleArrayList = ArrayList<KtCommonData>()

    /**
     * 执行左右摆风
     */
    private fun executeLeftAndRightPendulousWind() {
        showPopWindow(
            leftRightSwingAngleArrayList,
            findViewById(R.id.tv_left_right),
            0f, Gravity.BOTTOM,
            object : KTCommonCardPop.PopWindowOnClickListener {
                override fun onClick(pos: Int, data: KtCommonData, cardPop: KTCommonCardPop) {
                    if (findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected) {
                        // The frame is "04", a mode byte, "02", then the up-down angle followed by
                        // the chosen left-right value. Mode "01" keeps the up-down auto swing on,
                        // "03" sends a fixed angle. If no status is loaded yet, the let yields
                        // null and the string contains "null".
                        sendCommandToDevice("0401" + "02" + getDeviceStatus()?.let { HexUtils.integerToHexString(it.upDownSwingAngle) } + data.value)
                    } else {
                        sendCommandToDevice("0403" + "02" + getDeviceStatus()?.let { HexUtils.integerToHexString(it.upDownSwingAngle) } + data.value)
                    }
                    findViewById<TextView>(R.id.tv_left_right).setText(data.name)
                    cardPop.dismiss()
                }
            })
    }

    /**
     * 执行上下摆风
     */
    private fun executeTopAndBottomPendulousWind() {
        showPopWindow(
            upDownSwingAngleArrayList,
            findViewById(R.id.tv_top_bottom),
            0f, Gravity.BOTTOM,
            object : KTCommonCardPop.PopWindowOnClickListener {
                override fun onClick(pos: Int, data: KtCommonData, cardPop: KTCommonCardPop) {
                    if (findViewById<TextView>(R.id.tv_left_right_auto).isSelected) {
                        // Same layout with the byte order reversed: the chosen up-down value comes
                        // first, then the current left-right angle, and the third byte ("01" or
                        // "03") reflects the left-right auto state.
                        sendCommandToDevice("0402" + "01" + data.value + getDeviceStatus()?.let { HexUtils.integerToHexString(it.leftRightSwingAngle) })
                    } else {
                        sendCommandToDevice("0402" + "03" + data.value + getDeviceStatus()?.let { HexUtils.integerToHexString(it.leftRightSwingAngle) })
                    }
                    findViewById<TextView>(R.id.tv_top_bottom).setText(data.name)
                    cardPop.dismiss()
                }
            })
    }

    /**
     * 执行上下摆风自动
     */
    private fun executeTopAndBottomAutoPendulousWind() {
        // The selected state of the two auto buttons decides the frame. When both are auto, the
        // frame is "0401010000", with both angles sent as zero.
        if (!findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected) { //打开
            findViewById<TextView>(R.id.tv_top_bottom_auto).setSelected(true)
            if (findViewById<TextView>(R.id.tv_left_right_auto).isSelected) {
                sendCommandToDevice("0401010000")
            } else {
                // Only up-down is auto here, so the up-down angle byte is "00" and the current
                // left-right angle is kept.
                sendCommandToDevice("04010300" + deviceStatus?.let { HexUtils.integerToHexString(it.leftRightSwingAngle) })
            }
        } else {
            findViewById<TextView>(R.id.tv_top_bottom_auto).setSelected(false)
            if (findViewById<TextView>(R.id.tv_left_right_auto).isSelected) {
                sendCommandToDevice("0403010000")
            } else {
                // Neither axis is auto, so both current angles are sent back with mode "03".
                sendCommandToDevice("040303" + deviceStatus?.let { HexUtils.integerToHexString(it.upDownSwingAngle) } + deviceStatus?.let { HexUtils.integerToHexString(it.leftRightSwingAngle) })
            }
        }
    }

    /**
     * 执行左右摆风自动
     */
    private fun executeLeftAndRightAutoPendulousWind() {
        if (!findViewById<TextView>(R.id.tv_left_right_auto).isSelected) { //打开
            findViewById<TextView>(R.id.tv_left_right_auto).setSelected(true)
            if (findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected) {
                sendCommandToDevice("0401010000")
            } else {
                // Only left-right is auto, so the current up-down angle is sent and the left-right
                // byte is "00".
                sendCommandToDevice("040301" + deviceStatus?.let { HexUtils.integerToHexString(it.upDownSwingAngle) } + "00")
            }
        } else {
            findViewById<TextView>(R.id.tv_left_right_auto).setSelected(false)
            if (findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected) {
                // Up-down stays auto while left-right is turned off, so both angle bytes are zero
                // under mode "01".
                sendCommandToDevice("0401030000")
            } else {
                sendCommandToDevice("040303" + deviceStatus?.let { HexUtils.integerToHexString(it.upDownSwingAngle) } + deviceStatus?.let { HexUtils.integerToHexString(it.leftRightSwingAngle) })
            }
        }
    }

    /**
     * 弹窗
     * @param titles 标题集合
     * @param anchorView 目标View
     * @param interval 偏移间隔
     * @param gravity 重力中心点
     * @param listener 监听
     */
    private fun showPopWindow(
        titles: List<KtCommonData>, anchorView: View,
        interval: Float, gravity: Int,
        listener: KTCommonCardPop.PopWindowOnClickListener
    ) {
        var popWindow = KTCommonCardPop(this, anchorView, titles, listener)
        popWindow.isFocusable = true
        popWindow.isOutsideTouchable = true
        popWindow.showPop(interval, gravity)
    }

    private fun executeSwitch() {
        // The checkbox has already toggled when this runs, so its new checked state picks on or
        // off.
        if (findViewById<CheckBox>(R.id.cb_switch_kt).isChecked) { //开机
            sendCommandToDevice(KtCommand.OPEN_DEVICE.command)
        } else { //关机
            sendCommandToDevice(KtCommand.CLOSE_DEVICE.command)
        }
    }

    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
        // Auto-clean counts as running for any code other than "00", "07", "08" or "09"; in that
        // case the page jumps to self-clean and the rest of the status update is skipped.
        isOpenAutoClean = mqttDeviceStatus.autoClean != "00" &&
                mqttDeviceStatus.autoClean != "07" &&
                mqttDeviceStatus.autoClean != "08" &&
                mqttDeviceStatus.autoClean != "09"
        if (isOpenAutoClean) {
            skipToSelfCleanPage()
            return
        }
        // The first status message after opening only triggers the online setup and its fields are
        // not copied; later messages are copied field by field.
        if (null == deviceStatus) {
            initDeviceOnline()
        } else {
            // Messages for other devices are ignored, so one MQTT listener can receive status for
            // several devices without overwriting this one.
            if (deviceInfo.deviceId != mqttDeviceStatus.deviceId) return
            deviceStatus?.airFeeling = mqttDeviceStatus.airFeeling
            deviceStatus?.autoClean = mqttDeviceStatus.autoClean
            deviceStatus?.electricHeat = mqttDeviceStatus.electricHeat
            deviceStatus?.childLock = mqttDeviceStatus.childLock
            deviceStatus?.lampOpen = mqttDeviceStatus.lampOpen
            deviceStatus?.promptToneOpen = mqttDeviceStatus.promptToneOpen
            deviceStatus?.clockOpen = mqttDeviceStatus.clockOpen
            deviceStatus?.clockTimeRemain = mqttDeviceStatus.clockTimeRemain
            deviceStatus?.conditionerPattern = mqttDeviceStatus.conditionerPattern
            deviceStatus?.conditionerWind = mqttDeviceStatus.conditionerWind
            deviceStatus?.configHumidity = mqttDeviceStatus.configHumidity
            deviceStatus?.configTemperature = mqttDeviceStatus.configTemperature
            deviceStatus?.electrostaticDustOpen = mqttDeviceStatus.electrostaticDustOpen
            deviceStatus?.leftRightSwingAngle = mqttDeviceStatus.leftRightSwingAngle
            deviceStatus?.leftRightSwingControl = mqttDeviceStatus.leftRightSwingControl
            deviceStatus?.open = mqttDeviceStatus.open
            deviceStatus?.photocatalystOpen = mqttDeviceStatus.photocatalystOpen
            deviceStatus?.plasmaOpen = mqttDeviceStatus.plasmaOpen
            deviceStatus?.upDownSwingAngle = mqttDeviceStatus.upDownSwingAngle
            deviceStatus?.upDownSwingControl = mqttDeviceStatus.upDownSwingControl
            deviceStatus?.wind = mqttDeviceStatus.wind
            deviceStatus?.sleepTemperatureStatus = mqttDeviceStatus.sleepTemperatureStatus
            deviceStatus?.negativeIonsOpen = mqttDeviceStatus.negativeIonsOpen
            deviceStatus?.purifyMaxOpen = mqttDeviceStatus.purifyMaxOpen
            refreshDeviceOnline()
        }
    }

    fun sendCommandToDevice(command: String) {
        showLoading()
        LogUtil.d("sendCommandToDevice command = " + command)
        // The command is upper-cased before sending, so hex fragments built in lower case reach
        // the device in upper case. The observer receives true on success, false for a network
        // error, and anything else (such as null) means the device is offline.
        viewModel.sendCommand(deviceInfo.deviceId, command.uppercase()).observe(this) {
            // This sleep runs on the main thread inside the LiveData observer, so it holds the UI
            // for 200 ms before the loading indicator is hidden.
            Thread.sleep(200)
            hideLoading()
            when (it) {
                true -> {}
                false -> showToast("网络错误")
                else -> {
                    // When the device is offline, the power switch is reset and the page is
                    // redrawn in its offline state.
                    findViewById<CheckBox>(R.id.cb_switch_kt).isChecked = false
                    showToast("设备已离线")
                    refreshDeviceOffline()
                }
            }
        }
    }


    private fun skipToDeviceDetailPage() {
        val intent = Intent(this, DeviceDetailActivity::class.java)
        intent.putExtra("deviceInfo", deviceInfo)
        startActivityForResult(intent, skipToDetailPageRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == skipToDetailPageRequestCode && resultCode == Activity.RESULT_OK) {
            // After an unbind, a sticky refresh flag is posted so the list can reload even if it
            // subscribes later, and this page then finishes. The "result" check below still runs.
            if (data?.getBooleanExtra("isUnbind", false) == true) { //解绑设备
                DiDataBus.with<Boolean>("isRefresh").postStickyData(true)
                finish()
            }
            if (data?.getBooleanExtra("result", false) == true) {
                updateDevice()
            }
        }
    }

    private fun updateDevice() {
        // The device is re-fetched so that edits made on the detail page are shown here.
        viewModel.getUserDevice(deviceInfo.deviceId).observe(this, UpdateDeviceObserver(this))
    }
}
