/*
 * Handles the hour picked in the delay dialog. It sends command 13 with the hour in HexUtils hex
 * form for the current device, and on success it shows and stores the delay label.
 */
package com.pelsavio.xfj.device.control.xfj

import androidx.lifecycle.Observer
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.common.util.HexUtils
import com.pelsavio.xfj.device.control.common.DelayedBottomDialog

/**
 * 延时选择回调
 */
class XfjSelectDelayedListener(private val activity: XfjDeviceActivity) :
    DelayedBottomDialog.OnConfirmListener {

    override fun confirm(hour: String) {
        if (hour.isNullOrEmpty()) {
            return
        }
        activity.viewModel.sendCommand(activity.deviceInfo.deviceId,
            "13" + HexUtils.integerToHexString(hour.toInt()))
            .observe(activity, Observer {
                // The result has three cases. True updates the XFJ_FEATURE_03 row to "<hour>小时后"
                // and saves it under alarmClock, false shows a network-error toast, and any other
                // value is shown as text in a dialog.
                if (it == true) {
                    activity.featureAdapter?.dataList?.forEach {
                        if (it.feature == XfjCommand.XFJ_FEATURE_03.command) {
                            it.value = "${hour}小时后"
                            SPUtil.putString("alarmClock", it.value)
                            activity.featureAdapter?.notifyDataSetChanged()
                        }
                    }
                } else if (it == false) {
                    activity.showToast("网络错误")
                } else {
                    activity.showCustomDialog(it.toString(), false)

                }
            })
    }
}
