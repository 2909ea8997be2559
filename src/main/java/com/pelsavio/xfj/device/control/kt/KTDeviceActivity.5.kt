package com.pelsavio.xfj.device.control.kt

import android.view.View
import android.widget.TextView
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.BaseMqttActivity
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.device.control.kt.util.KTUtils
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceStatus

/**
 * Screen controller for one air-conditioning device: every control click is checked against the
 * last known device state and, only if allowed, turned into a command via sendCommandToDevice.
 */
class KTDeviceActivity: BaseMqttActivity(), View.OnClickListener, IMqttMessageListener {
    /**
     * Last known device state; while it is null every "?." comparison below is null, so the "==
     * \"00\"" and "== \"FF\"" guards pass and the "!=" mode guards block.
     */
    private var deviceStatus: DeviceStatus? = null
    lateinit var deviceInfo: DeviceInfo
    private var isOpenAutoClean = false
    /**
     * Set-point in degrees, stepped by 0.5; kept here so each tap sends an absolute value, not a
     * delta.
     */
    private var settingTemp = 0f
    /**
     * Humidity set-point in whole percent, stepped by 1.
     */
    private var settingHump = 0

        override fun onClick(view: View) {

        // Offline check comes first so no other branch sends a command to a device reported as
        // "00" offline.
        if (deviceInfo.online == "00") {
            showToast("设备已离线")
            refreshDeviceOffline()
            return
        }

        when (view.id) {
            //开关机
            R.id.open_close_button -> {
                executeSwitch()
            }
            //风速
            R.id.tv_wind_speed_set -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                // Mode is compared case-insensitively here, so both "ff" and "FF" count as the
                // conditioner being off.
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                // Mode "03" is dehumidify, where the wind speed cannot be set.
                if (deviceStatus?.conditionerPattern == "03") {
                    showToast("除湿模式不可调节风速")
                    return
                }
                executeSwitchKTWind()
            }
            //场景
            R.id.tv_wind_scene_set -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                executeSwitchKTSenes()
            }
            //模式
            R.id.tv_wind_mode_set -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                executeSwitchKTMode()
            }

            //新风
            R.id.tv_fresh_air_set -> {
                // Fresh air is refused in mode "03" only while the device is powered on; when open
                // is "00" this branch does not block.
                if (deviceStatus?.conditionerPattern == "03") {
                    //除湿模式
                    if (deviceStatus?.open != "00") {
                        //空调处于开机状态时
                        showToast("除湿状态下不可开启新风")
                        return
                    }
                }
                // Fresh air has no power-on check, so it can be toggled while the device is off,
                // unless auto-clean is on.
                if (isOpenAutoClean) {
                    showToast("自清洁开启时不可开启新风")
                    return
                }
                executeSwitchXF()
            }

            //左右摆风
            R.id.tv_left_right_pendulous_wind -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                // The selected state of the auto-swing label is what blocks manual swing, so it
                // must be kept in step with the device state.
                val tv: TextView = findViewById(R.id.tv_left_right_auto)
                if (tv.isSelected) {
                    showToast("请先关闭左右自动摆风")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                executeLeftAndRightPendulousWind()
            }
            //上下摆风
            R.id.tv_up_pendulous_wind -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                val tv: TextView = findViewById(R.id.tv_top_bottom_auto)
                if (tv.isSelected) {
                    showToast("请先关闭上下自动摆风")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                executeTopAndBottomPendulousWind()
            }
            //上下自动摆风
            R.id.tv_fresh_wind -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                executeTopAndBottomAutoPendulousWind()
            }
            //左右自动摆风
            R.id.tv_mute_wind -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                executeLeftAndRightAutoPendulousWind()
            }

            //设定温度单位:依据实际调节
            R.id.plus_wind_img -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                // Checked before the step, so the highest value sent is 31.0 (30.5 + 0.5); a value
                // already above 31 is blocked rather than clamped.
                if (settingTemp >= 31) {
                    showToast("最大设定温度值不能高于31℃")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                // Temperature can only be set in modes "01" and "02" (cooling and heating).
                if (deviceStatus?.conditionerPattern != "01" && deviceStatus?.conditionerPattern != "02") {
                    showToast("非制冷和制热模式不可调节温度")
                    return
                }
                // Local value changes before the device confirms; e.g. 25.5 becomes 26.0 and
                // tempToHexCommand(26.0) is appended to the temperature command prefix.
                settingTemp += 0.5f
                sendCommandToDevice(KtCommand.KT_TEMP_COMMAND.command + KTUtils.tempToHexCommand(settingTemp))
                val tvSettingTemp: TextView = findViewById(R.id.tv_setting_temp)
                // Float.toString always shows one decimal here, e.g. "26.0".
                tvSettingTemp.text = settingTemp.toString()
            }
            R.id.minus_wind_img -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                // Lower bound mirrors the upper one: lowest value sent is 16.0 (16.5 - 0.5).
                if (settingTemp <= 16) {
                    showToast("最小设定温度值不能低于16℃")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                if (deviceStatus?.conditionerPattern != "01" && deviceStatus?.conditionerPattern != "02") {
                    showToast("非制冷和制热模式不可调节温度")
                    return
                }
                settingTemp -= 0.5f
                sendCommandToDevice(KtCommand.KT_TEMP_COMMAND.command + KTUtils.tempToHexCommand(settingTemp))
                val tvSettingTemp: TextView = findViewById(R.id.tv_setting_temp)
                tvSettingTemp.text = settingTemp.toString()
            }
            //设定湿度单位：整数
            R.id.plus_rain_img -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                // Humidity applies only in mode "03", so this check makes the later "FF" check
                // unreachable for a non-null pattern.
                if (deviceStatus?.conditionerPattern != "03") {
                    showToast("非除湿模式下不可设定湿度")
                    return
                }
                // Range is 40 to 70 percent inclusive; e.g. 69 steps to 70 and is sent, 70 is
                // refused.
                if (settingHump >= 70) {
                    showToast("最大设定湿度值不能高于70%")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                settingHump++
                sendCommandToDevice(KtCommand.KT_HUMP_COMMAND.command + KTUtils.humpToHexCommand(settingHump))
                val tvSettingHump: TextView = findViewById(R.id.tv_setting_hump)
                tvSettingHump.text = settingHump.toString()
            }
            R.id.minus_rain_img -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern != "03") {
                    showToast("非除湿模式下不可设定湿度")
                    return
                }
                // Lowest value sent is 40 (41 - 1).
                if (settingHump <= 40) {
                    showToast("最小设定湿度值不能低于40%")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                settingHump--
                sendCommandToDevice(KtCommand.KT_HUMP_COMMAND.command + KTUtils.humpToHexCommand(settingHump))
                val tvSettingHump: TextView = findViewById(R.id.tv_setting_hump)
                tvSettingHump.text = settingHump.toString()
            }

            //输入快调温度
            R.id.tv_setting_temp -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                if (deviceStatus?.conditionerPattern != "01" && deviceStatus?.conditionerPattern != "02") {
                    showToast("非制冷和制热模式不可调节温度")
                    return
                }
                // Tapping the displayed temperature opens a dialog for direct entry under the same
                // mode rules as the plus and minus buttons.
                showSettingTempDialog()
            }

            //输入快调湿度
            R.id.tv_setting_hump -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                if (deviceStatus?.conditionerPattern != "03") {
                    showToast("非除湿模式下不可设定湿度")
                    return
                }
                // Direct humidity entry follows the same dehumidify-only rule as the plus and
                // minus buttons.
                showSettingHumpDialog()
            }

            else -> {

            }
        }

    }
}
