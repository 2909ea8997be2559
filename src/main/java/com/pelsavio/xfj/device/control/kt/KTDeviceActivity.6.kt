package com.pelsavio.xfj.device.control.kt

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.pelsavio.common.utils.LogUtil
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.BaseMqttActivity
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.device.control.kt.util.KTUtils
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.KtCommonData
import com.pelsavio.xfj.device.model.KtCustomData
import java.util.Locale
import org.ralvanix.di.ui.card.DiCardItem
import org.ralvanix.di.ui.input.InputItemLayout

/**
 * 空调控制界面
 */
class KTDeviceActivity : BaseMqttActivity(), View.OnClickListener, IMqttMessageListener {

    private var deviceStatus: DeviceStatus? = null
    private var ktCustomData: KtCustomData? = null
    private var settingTemp: Float = 0f
    private var settingHump: Int = 0
    private var currentConditionerPattern: String? = null
    private fun showSettingTempDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null)
        dialogBuilder.setView(dialogView)
        val etEditTempInfo = dialogView.findViewById<InputItemLayout>(R.id.editText)
        etEditTempInfo.editText.inputType = InputType.TYPE_CLASS_TEXT
        val tvTitle = dialogView.findViewById<TextView>(R.id.title)
        val tvCancel = dialogView.findViewById<TextView>(R.id.cancel)
        val tvConfim = dialogView.findViewById<TextView>(R.id.confirm)
        // The hint shows the current setting read from the on-screen label, not from settingTemp.
        etEditTempInfo.editText.hint = findViewById<TextView>(R.id.tv_setting_temp).text.toString()
        tvTitle.text = "设定温度值"

        val dialog = dialogBuilder.create()
        // The transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        tvCancel.setOnClickListener(View.OnClickListener { dialog.dismiss() })
        tvConfim.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val temp: Float
                try {
                    // Empty or non-numeric text throws here and shows the invalid-value toast. The
                    // dialog stays open so the user can correct the entry.
                    temp = etEditTempInfo.editText.text.toString().toFloat()
                } catch (e: Exception) {
                    showToast("请输入有效的温度值")
                    return
                }
                // Input is kept within 16 to 31 ℃, and both ends are accepted. A value outside
                // this range returns before settingTemp changes or any command is sent.
                if (temp > 31) {
                    showToast("最大设定温度值不能高于31℃")
                    return
                }
                if (temp < 16) {
                    showToast("最小设定温度值不能低于16℃")
                    return
                }
                // Only whole and half degrees pass this check. For example, 22.5 % 0.5 is 0.0 and
                // is accepted, while 22.3 is rejected. The Float input is widened to Double before
                // the modulo is taken.
                if (temp % 0.5 != 0.0) {
                    showToast("最小输入单位为0.5℃")
                    return
                }
                // settingTemp is updated only after every check has passed. A rejected entry
                // leaves the previous value and the label unchanged.
                settingTemp = temp
                sendCommandToDevice(KtCommand.KT_TEMP_COMMAND.command + KTUtils.tempToHexCommand(settingTemp))
                findViewById<TextView>(R.id.tv_setting_temp).text = "$settingTemp"
                dialog.dismiss()
            }
        })
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        // The width is changed after show(), since the window's attributes are set once the dialog
        // has been created. The dialog takes half the screen width.
        val lp = dialog.window!!.attributes
        lp.width = (screenWidth * 0.5).toInt()
        // The dialog can only be closed with cancel or a valid confirm.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = lp
    }

    private fun showSettingHumpDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null)
        dialogBuilder.setView(dialogView)
        val etEditTempInfo = dialogView.findViewById<InputItemLayout>(R.id.editText)
        etEditTempInfo.editText.inputType = InputType.TYPE_CLASS_TEXT
        val tvTitle = dialogView.findViewById<TextView>(R.id.title)
        val tvCancel = dialogView.findViewById<TextView>(R.id.cancel)
        val tvConfim = dialogView.findViewById<TextView>(R.id.confirm)
        etEditTempInfo.editText.hint = findViewById<TextView>(R.id.tv_setting_hump).text.toString()
        tvTitle.text = "设定湿度值"

        val dialog = dialogBuilder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        tvCancel.setOnClickListener(View.OnClickListener { dialog.dismiss() })

        tvConfim.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val inputHump: Int
                try {
                    // Parsing with toInt() rejects decimals, so "50.5" gets the invalid-value
                    // toast. The input type is still plain text, so any characters can be typed.
                    inputHump = etEditTempInfo.editText.text.toString().toInt()
                } catch (e: Exception) {
                    showToast("请输入有效的湿度值")
                    return
                }
                // Humidity is kept within 40 to 70 %, and both ends are accepted.
                if (inputHump > 70) {
                    showToast("最大设定湿度值不能高于70%")
                    return
                }
                if (inputHump < 40) {
                    showToast("最小设定湿度值不能低于40%")
                    return
                }
                settingHump = inputHump
                sendCommandToDevice(KtCommand.KT_HUMP_COMMAND.command + KTUtils.humpToHexCommand(settingHump))
                findViewById<TextView>(R.id.tv_setting_hump).text = "$settingHump"
                dialog.dismiss()
            }
        })
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val lp = dialog.window!!.attributes
        lp.width = (screenWidth * 0.5).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = lp
    }

    /**
     * 切换新风
     */
    private fun executeSwitchXF() {
        val xfWinds = ktCustomData?.xfWinds
        // With no options loaded there is nothing to choose, so no popup is shown. The mode, wind
        // and sense switches follow the same rule.
        if (xfWinds == null || xfWinds.isEmpty()) return
        showPopWindow(xfWinds, findViewById<DiCardItem>(R.id.di_card_item_xf), 4.5f, Gravity.END, object : KTCommonCardPop.PopWindowOnClickListener {
            override fun onClick(position: Int, item: KtCommonData, pop: KTCommonCardPop) {
                // The prefix "07" picks the fresh-air function and is followed by the item's own
                // command code. The other switches use "03" for wind, "05" for sense and "02" for
                // mode.
                sendCommandToDevice("07${item.command}")
                // The card is refreshed from the selected item right after sending, so it does not
                // wait for the device to confirm.
                refreshKTXFStatus(item)
                pop.dismiss()
            }
        })
    }

    private fun refreshKTXFStatus(item: KtCommonData) {
        // The command is uppercased before it is compared, so a lowercase hex command from the
        // data still matches the KtCommand values. Sense and mode commands are compared without
        // this step.
        val currentCommand = item.command?.uppercase(Locale.ROOT)
        // Only the close command shows the card as off, with the black icon. A command matching no
        // branch leaves the card as it was.
        if (currentCommand == KtCommand.XF_WIND_CLOSE.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(true, item.name.toString(), R.drawable.ic_kt_xf_black)
        } else if (currentCommand == KtCommand.XF_WIND_AUTO.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(false, item.name.toString(), R.drawable.ic_kt_xf_white)
        } else if (currentCommand == KtCommand.XF_WIND_01.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(false, item.name.toString(), R.drawable.ic_kt_xf_white)
        } else if (currentCommand == KtCommand.XF_WIND_02.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(false, item.name.toString(), R.drawable.ic_kt_xf_white)
        } else if (currentCommand == KtCommand.XF_WIND_03.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(false, item.name.toString(), R.drawable.ic_kt_xf_white)
        } else if (currentCommand == KtCommand.XF_WIND_04.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(false, item.name.toString(), R.drawable.ic_kt_xf_white)
        } else if (currentCommand == KtCommand.XF_WIND_05.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(false, item.name.toString(), R.drawable.ic_kt_xf_white)
        }
    }

    /**
     * 切换风开关
     */
    private fun executeSwitchKTWind() {
        val ktWinds = ktCustomData?.ktWinds
        if (ktWinds == null || ktWinds.isEmpty()) return
        showPopWindow(ktWinds, findViewById<DiCardItem>(R.id.di_card_item_wind), 4.5f, Gravity.END, object : KTCommonCardPop.PopWindowOnClickListener {
            override fun onClick(position: Int, item: KtCommonData, pop: KTCommonCardPop) {
                sendCommandToDevice("03${item.command}")
                refreshKTWindStatus(item)
                pop.dismiss()
            }
        })
    }

    private fun refreshKTWindStatus(item: KtCommonData?) {
        // Passing null marks the wind card as off with the fixed label "关闭". This lets a caller
        // without a selected item still reset the card.
        if (item != null) {
            findViewById<DiCardItem>(R.id.di_card_item_wind).setStatus(false, item.name.toString(), R.drawable.ic_kt_wind_white)
        } else {
            findViewById<DiCardItem>(R.id.di_card_item_wind).setStatus(true, "关闭", R.drawable.ic_kt_wind_black)
        }
    }

    /**
     * 切换风感
     */
    private fun executeSwitchKTSenes() {
        val ktSenses = ktCustomData?.ktWindSenes
        if (ktSenses == null || ktSenses.isEmpty()) return
        // This popup opens at Gravity.START, while the others use Gravity.END.
        showPopWindow(ktSenses, findViewById<DiCardItem>(R.id.di_card_item_senes), 4.5f, Gravity.START, object : KTCommonCardPop.PopWindowOnClickListener {
            override fun onClick(position: Int, item: KtCommonData, pop: KTCommonCardPop) {
                // Command "01" in the sense list can only be picked while the mode is "01".
                // Otherwise the toast shows and the popup stays open with nothing sent. A null
                // device status is treated as not being in that mode.
                if (item.command == "01") {
                    val status = getDeviceStatus()
                    // This reads the status from getDeviceStatus() rather than the deviceStatus
                    // field.
                    if (status?.conditionerPattern != "01") {
                        showToast("非制冷模式下，不可设置柔风")
                        return
                    }
                }
                sendCommandToDevice("05${item.command}")
                refreshKTSenseStatus(item)
                pop.dismiss()
            }
        })
    }

    private fun refreshKTSenseStatus(item: KtCommonData) {
        if (item.command == KtCommand.KT_WIND_SENSE_CLOSE.command) {
            findViewById<DiCardItem>(R.id.di_card_item_senes).setStatus(true, item.name.toString(), R.drawable.ic_kt_senes_black)
        } else if (item.command == KtCommand.KT_WIND_SENSE_SOFT.command) {
            findViewById<DiCardItem>(R.id.di_card_item_senes).setStatus(false, item.name.toString(), R.drawable.ic_kt_wind_sense_soft_white)
        } else if (item.command == KtCommand.KT_WIND_SENSE_SKY.command) {
            findViewById<DiCardItem>(R.id.di_card_item_senes).setStatus(false, item.name.toString(), R.drawable.ic_kt_wind_sense_sky_white)
        } else if (item.command == KtCommand.KT_WIND_SENSE_CARPET.command) {
            findViewById<DiCardItem>(R.id.di_card_item_senes).setStatus(false, item.name.toString(), R.drawable.ic_kt_wind_sense_carpet_white)
        } else if (item.command == KtCommand.KT_WIND_SENSE_RING.command) {
            findViewById<DiCardItem>(R.id.di_card_item_senes).setStatus(false, item.name.toString(), R.drawable.ic_kt_senes_white)
        }
    }

    /**
     * 切换模式
     */
    private fun executeSwitchKTMode() {
        val ktModes = ktCustomData?.ktModes
        if (ktModes == null || ktModes.isEmpty()) return
        // The mode popup is given 3.0f where the other popups use 4.5f.
        showPopWindow(ktModes, findViewById<DiCardItem>(R.id.di_card_item_mode), 3.0f, Gravity.END, object : KTCommonCardPop.PopWindowOnClickListener {
            override fun onClick(position: Int, item: KtCommonData, pop: KTCommonCardPop) {
                sendCommandToDevice("02${item.command}")
                refreshKTModeStatus(item)
                pop.dismiss()
            }
        })
    }

    private fun refreshKTModeStatus(item: KtCommonData) {
        if (item.command == KtCommand.KT_MODE_CLOSE.command) {
            LogUtil.d("dcw","currentConditionerPattern =${currentConditionerPattern}")
            // When switched off, show the black icon of the last active mode
            val icon = when (currentConditionerPattern) {
                KtCommand.KT_MODE_COLD.command -> {
                    R.drawable.ic_kt_cold_black
                }
                KtCommand.KT_MODE_HOT.command -> {
                    R.drawable.ic_kt_hot_black
                }
                KtCommand.KT_MODE_WET.command -> {
                    R.drawable.ic_kt_chushi_black
                }
                KtCommand.KT_MODE_FAN.command -> {
                    R.drawable.ic_kt_fan_black
                }
                else -> {
                    R.drawable.ic_kt_cold_black
                }
            }
            findViewById<DiCardItem>(R.id.di_card_item_mode).setStatus(true, item.name.toString(), icon)
        } else if (item.command == KtCommand.KT_MODE_COLD.command) {
            findViewById<DiCardItem>(R.id.di_card_item_mode).setStatus(false, item.name.toString(), R.drawable.ic_kt_cold_white)
        } else if (item.command == KtCommand.KT_MODE_HOT.command) {
            findViewById<DiCardItem>(R.id.di_card_item_mode).setStatus(false, item.name.toString(), R.drawable.ic_kt_hot_white)
        } else if (item.command == KtCommand.KT_MODE_WET.command) {
            findViewById<DiCardItem>(R.id.di_card_item_mode).setStatus(false, item.name.toString(), R.drawable.ic_kt_chushi_white)
        } else if (item.command == KtCommand.KT_MODE_FAN.command) {
            findViewById<DiCardItem>(R.id.di_card_item_mode).setStatus(false, item.name.toString(), R.drawable.ic_kt_fan_white)
        }
    }

}
