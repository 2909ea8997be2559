/*
 * Sends a delay command built from the hour picked in a bottom dialog, then observes the reply
 * with the activity as lifecycle owner. When the device accepts, the matching feature row is
 * relabelled and the label is saved in preferences. A false reply shows a network error toast, and
 * any other reply is shown in a dialog as its text.
 */
package com.pelsavio.xfj.device.control.xdj

import androidx.lifecycle.Observer

import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.common.enums.command.XdjCommand
import com.pelsavio.xfj.common.util.HexUtils
import com.pelsavio.xfj.device.control.common.DelayedBottomDialog

class DelayedConfirmListener(val activity: XdjDeviceActivity) : DelayedBottomDialog.OnConfirmListener {

    override fun confirm(hour: String) {
        if (hour.isNullOrEmpty())
            return
        // The payload is "08" followed by HexUtils' hex form of the hour; parseInt throws
        // NumberFormatException if the text is not a whole number.
        activity.viewModel.sendCommand(
            activity.deviceInfo.deviceId,
            "08" + HexUtils.integerToHexString(Integer.parseInt(hour))
        ).observe(activity, object : Observer<Any?> {
            override fun onChanged(t: Any?) {
                if (t is Boolean && t == true) {
                    activity.featureAdapter?.dataList?.let {
                        for (d in it) {
                            // Every row whose feature equals XDJ_FEATURE_03 gets the "N小时后" label,
                            // and the same text is stored under the "alarmClock" key.
                            if (d.feature == XdjCommand.XDJ_FEATURE_03.command) {
                                d.value = "${hour}小时后"
                                SPUtil.putString("alarmClock", d.value)
                                activity.featureAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                } else if (t is Boolean && t == false) {
                    activity.showToast("网络错误")
                } else {
                    activity.showCustomDialog(t.toString(), false)
                }
            }
        })
    }
}
