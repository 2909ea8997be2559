package com.pelsavio.xfj.device.control.kt

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.BaseMqttActivity
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.KtCommonData
import com.pelsavio.xfj.ui.view.Oval.DotView
import com.pelsavio.xfj.ui.view.Oval.OvalView
import com.pelsavio.xfj.ui.view.Oval.SnowView
import java.util.Locale

class KTDeviceActivity : BaseMqttActivity(), View.OnClickListener, IMqttMessageListener {

    private var deviceStatus: DeviceStatus? = null

    private var switchAdapter: KTSwitchAdapter? = null

    /** 设定温度 */
    private var settingTemp: Float = 0F

    private var settingHump: Int = 0

    private fun refreshKtSwitchStatus(isOpen: Boolean) {
        val list = switchAdapter?.dataList
        // When open, only the five listed commands take values from deviceStatus; any other item
        // keeps its old value, and a null deviceStatus sets these to null.
        if (isOpen) {
            list?.forEach { item ->
                when (item.command) {
                    KtCommand.KT_SWITCH_01.command -> {
                        /** 氛围灯 */
                        item.value = deviceStatus?.lampOpen
                    }
                    KtCommand.KT_SWITCH_03.command -> {
                        /** 提示音 */
                        item.value = deviceStatus?.promptToneOpen
                    }
                    KtCommand.KT_SWITCH_05.command -> {
                        /** 负离子 */
                        item.value = deviceStatus?.negativeIonsOpen
                    }
                    KtCommand.KT_SWITCH_07.command -> {
                        /** 电加热 */
                        item.value = deviceStatus?.electricHeat
                    }
                    KtCommand.KT_SWITCH_08.command -> {
                        /** 最大净化 */
                        item.value = deviceStatus?.purifyMaxOpen
                    }
                }
                // Notifies the adapter once per item, so a list of n items triggers n full
                // refreshes.
                switchAdapter?.notifyDataSetChanged()
            }
        } else {
            list?.forEach { item ->
                item.value = "00"
                switchAdapter?.notifyDataSetChanged()
            }
        }
    }

    /** 空调风感 */
    private fun getKtAirFeelingData(airFeeling: String?): KtCommonData {
        // Unknown or null wind sense shows as closed but keeps the original value.
        return when (airFeeling) {
            KtCommand.KT_WIND_SENSE_CLOSE.command -> {
                KtCommonData("关闭", airFeeling)
            }
            KtCommand.KT_WIND_SENSE_SOFT.command -> {
                KtCommonData("柔风", airFeeling)
            }
            KtCommand.KT_WIND_SENSE_SKY.command -> {
                KtCommonData("天幕风", airFeeling)
            }
            KtCommand.KT_WIND_SENSE_CARPET.command -> {
                KtCommonData("地毯风", airFeeling)
            }
            else -> {
                KtCommonData("关闭", airFeeling)
            }
        }
    }

    /**
     * The fresh-air label is refreshed before the power check, so it updates even when the device
     * is off.
     */
    private fun refreshXFStatus() {
        refreshKTXFStatus(getXFWindData(deviceStatus?.wind))
        if (deviceStatus?.open == "01") {
            /** 开机状态才切换动画 */
            if (deviceStatus?.wind?.uppercase(Locale.ROOT) != "FF") {
                if (findViewById<SnowView>(R.id.snow_view).isStartAnimator) {
                    findViewById<SnowView>(R.id.snow_view).setIsClear(true)
                    findViewById<SnowView>(R.id.snow_view).stopAnimator()
                }
                if (findViewById<OvalView>(R.id.oval_view).isStartAnimator) {
                    // A running oval animation is stopped before restarting, so each refresh
                    // begins it again with the 1000 argument rather than stacking a second run.
                    findViewById<OvalView>(R.id.oval_view).stopAnimator()
                    findViewById<OvalView>(R.id.oval_view).startAnimator(1000)
                } else {
                    findViewById<OvalView>(R.id.oval_view).startAnimator(1000)
                }
                // Dot clearing is turned off before starting, since the off branches set it to
                // true when stopping.
                findViewById<DotView>(R.id.dot_view).setIsClearDot(false)
                if (!findViewById<DotView>(R.id.dot_view).isStartAnimator) {
                    findViewById<DotView>(R.id.dot_view).startAnimator(100)
                } else {
                    findViewById<DotView>(R.id.dot_view).stopAnimator()
                    findViewById<DotView>(R.id.dot_view).startAnimator(100)
                }
            } else {
                if (findViewById<OvalView>(R.id.oval_view).isStartAnimator) {
                    findViewById<OvalView>(R.id.oval_view).stopAnimator()
                }
                if (findViewById<DotView>(R.id.dot_view).isStartAnimator) {
                    findViewById<DotView>(R.id.dot_view).setIsClearDot(true)
                    findViewById<DotView>(R.id.dot_view).stopAnimator()
                }
            }
        } else {
            // Anything other than an open value of "01", including a null status, stops all three
            // animations.
            if (findViewById<OvalView>(R.id.oval_view).isStartAnimator) {
                findViewById<OvalView>(R.id.oval_view).stopAnimator()
            }
            if (findViewById<DotView>(R.id.dot_view).isStartAnimator) {
                findViewById<DotView>(R.id.dot_view).setIsClearDot(true)
                findViewById<DotView>(R.id.dot_view).stopAnimator()
            }
            if (findViewById<SnowView>(R.id.snow_view).isStartAnimator) {
                findViewById<SnowView>(R.id.snow_view).setIsClear(true)
                findViewById<SnowView>(R.id.snow_view).stopAnimator()
            }
        }
        initFreshAir()
    }

    private fun getXFWindData(wind: String?): KtCommonData {
        // Matching is upper-cased, so "ff" and "FF" map alike, but the data keeps the original
        // wind string; unknown or null wind shows as auto.
        return when (wind?.uppercase(Locale.ROOT)) {
            KtCommand.XF_WIND_CLOSE.command -> {
                KtCommonData("关闭", wind)
            }
            KtCommand.XF_WIND_AUTO.command -> {
                KtCommonData("自动档", wind)
            }
            KtCommand.XF_WIND_01.command -> {
                KtCommonData("静音档", wind)
            }
            KtCommand.XF_WIND_02.command -> {
                KtCommonData("二档", wind)
            }
            KtCommand.XF_WIND_03.command -> {
                KtCommonData("三档", wind)
            }
            KtCommand.XF_WIND_04.command -> {
                KtCommonData("四档", wind)
            }
            KtCommand.XF_WIND_05.command -> {
                KtCommonData("MAX档", wind)
            }
            else -> {
                KtCommonData("自动档", wind)
            }
        }
    }

    private fun getKtWindData(wind: String?): KtCommonData? {
        // A close wind, checked upper-cased, yields null instead of data; the remaining cases
        // match the string as given, so a lower-case variant falls to auto.
        if (wind?.uppercase(Locale.ROOT) == KtCommand.KT_WIND_CLOSE.command) {
            return null
        }
        return when (wind) {
            KtCommand.KT_WIND_AUTO.command -> {
                KtCommonData("自动档", wind)
            }
            KtCommand.KT_WIND_01.command -> {
                KtCommonData("一档", wind)
            }
            KtCommand.KT_WIND_02.command -> {
                KtCommonData("二档", wind)
            }
            KtCommand.KT_WIND_03.command -> {
                KtCommonData("三档", wind)
            }
            KtCommand.KT_WIND_04.command -> {
                KtCommonData("四档", wind)
            }
            KtCommand.KT_WIND_05.command -> {
                KtCommonData("五档", wind)
            }
            KtCommand.KT_WIND_06.command -> {
                KtCommonData("六档", wind)
            }
            KtCommand.KT_WIND_07.command -> {
                KtCommonData("七档", wind)
            }
            else -> {
                KtCommonData("自动档", wind)
            }
        }
    }

    /**
     * The returned code is the fixed two-digit mode value, not the input; unknown or null patterns
     * map to closed with "00".
     */
    private fun getKtPatternData(pattern: String?): KtCommonData {
        return when (pattern) {
            KtCommand.KT_MODE_CLOSE.command -> {
                KtCommonData("关闭", "00")
            }
            KtCommand.KT_MODE_COLD.command -> {
                KtCommonData("制冷", "01")
            }
            KtCommand.KT_MODE_HOT.command -> {
                KtCommonData("制热", "02")
            }
            KtCommand.KT_MODE_WET.command -> {
                KtCommonData("除湿", "03")
            }
            KtCommand.KT_MODE_FAN.command -> {
                KtCommonData("风扇", "04")

            }
            else -> {
                KtCommonData("关闭", "00")
            }
        }
    }

    private fun refreshOtherStatus() {
        // Called only when the device is reachable; it marks it online and ticks the power switch
        // unconditionally.
        findViewById<TextView>(R.id.tv_wifi).text = "在线"
        findViewById<TextView>(R.id.tv_wifi).setTextColor(resources.getColor(R.color.color_brand))
        findViewById<CheckBox>(R.id.cb_switch_kt).isChecked = true
        // Swing auto states are set before the angle colors below, which read isSelected back from
        // these views.
        findViewById<TextView>(R.id.tv_left_right_auto).isSelected =
            deviceStatus?.leftRightSwingControl == "01"
        findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected =
            deviceStatus?.upDownSwingControl == "01"
        findViewById<TextView>(R.id.tv_temp).text = "${deviceStatus?.configTemperature.toString()}℃"
        settingTemp = when {
            // Clamps the displayed setpoint to 16..31, e.g. 33 becomes 31F and 12 becomes 16F,
            // while tv_temp above still shows the raw configTemperature; the !! throws if the
            // status or its temperature is null.
            deviceStatus?.configTemperature!! > 31 -> {
                31F
            }
            deviceStatus?.configTemperature!! < 16 -> {
                16F
            }
            else -> {
                deviceStatus?.configTemperature!!
            }
        }
        findViewById<TextView>(R.id.tv_setting_temp).text = settingTemp.toString()

        // The first assignment is overwritten at once by the clamp below; both read configHumidity
        // with !!, so a null status or humidity throws here.
        settingHump = deviceStatus?.configHumidity!!
        // Clamps the humidity setpoint to 40..70, e.g. 35 becomes 40 and 80 becomes 70.
        settingHump = when {
            deviceStatus?.configHumidity!! < 40 -> {
                40
            }
            deviceStatus?.configHumidity!! > 70 -> {
                70
            }
            else -> {
                deviceStatus?.configHumidity!!
            }
        }
        findViewById<TextView>(R.id.tv_setting_hump).text = settingHump.toString()

        /** 摆动角度TextColor */
        findViewById<TextView>(R.id.tv_left_right).setTextColor(Color.parseColor("#A6AAB8"))

        var drawableCtrl: Drawable? = getDrawable(R.drawable.ic_arrow_bottom2)
        // The grey color and ic_arrow_bottom2 set above are the default; only when left-right auto
        // swing is off and the pattern is not "FF" (compared upper-cased) do they switch to the
        // dark color and ic_arrow_bottom1.
        if (!findViewById<TextView>(R.id.tv_left_right_auto).isSelected &&
            deviceStatus?.conditionerPattern?.uppercase(Locale.ROOT) != "FF"
        ) {
            /** 未开启自动摆动且模式不为FF时，才显示颜色 */
            findViewById<TextView>(R.id.tv_left_right).setTextColor(Color.parseColor("#3E4157"))
            drawableCtrl = getDrawable(R.drawable.ic_arrow_bottom1)
        }
        findViewById<TextView>(R.id.tv_left_right).text =
            getLeftRightSwingText(deviceStatus?.leftRightSwingAngle!!)
        // setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
        // its intrinsic size first.
        drawableCtrl?.setBounds(
            0,
            0,
            drawableCtrl.intrinsicWidth,
            drawableCtrl.intrinsicHeight
        )
        findViewById<TextView>(R.id.tv_left_right).setCompoundDrawables(
            null,
            null,
            drawableCtrl,
            null
        )

        /** 摆动角度TextColor */
        findViewById<TextView>(R.id.tv_top_bottom).setTextColor(Color.parseColor("#A6AAB8"))
        var drawableCtrl2: Drawable? = getDrawable(R.drawable.ic_arrow_bottom2)
        // Same rule as the left-right control, using the up-down auto state; it reads isSelected,
        // so it must run after tv_top_bottom_auto is updated above.
        if (!findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected &&
            deviceStatus?.conditionerPattern?.uppercase(Locale.ROOT) != "FF"
        ) {
            /** 未开启自动摆动且模式不为FF时，才显示颜色 */
            findViewById<TextView>(R.id.tv_top_bottom).setTextColor(Color.parseColor("#3E4157"))
            drawableCtrl2 = getDrawable(R.drawable.ic_arrow_bottom1)
        }
        findViewById<TextView>(R.id.tv_top_bottom).text =
            getUpDownSwingText(deviceStatus?.upDownSwingAngle!!)
        drawableCtrl2?.setBounds(
            0,
            0,
            drawableCtrl2.intrinsicWidth,
            drawableCtrl2.intrinsicHeight
        )
        findViewById<TextView>(R.id.tv_top_bottom).setCompoundDrawables(
            null,
            null,
            drawableCtrl2,
            null
        )
    }

}
