/*
 * Sends a brightness command for the value picked in a bottom dialog and handles the reply the
 * same way as the delay listener. A true reply relabels the XDJ_FEATURE_02 row as a percentage,
 * false shows a network error toast, and anything else opens a dialog with its text.
 */
package com.pelsavio.xfj.device.control.xdj

import androidx.lifecycle.Observer

import com.pelsavio.xfj.common.enums.command.XdjCommand
import com.pelsavio.xfj.common.util.HexUtils
import com.pelsavio.xfj.device.control.common.LightBottomDialog

class LightConfirmListener(val activity: XdjDeviceActivity) : LightBottomDialog.OnConfirmListener {

    override fun confirm(lightValue: Int) {
        // The payload is "04" plus HexUtils' hex form of lightValue; no range check happens here.
        activity.viewModel.sendCommand(
            activity.deviceInfo.deviceId,
            "04" + HexUtils.integerToHexString(lightValue)
        ).observe(activity, object : Observer<Any?> {
            override fun onChanged(t: Any?) {
                if (t is Boolean && t == true) {
                    activity.featureAdapter?.dataList?.let {
                        for (d in it) {
                            if (d.feature == XdjCommand.XDJ_FEATURE_02.command) {
                                // For 60 the row shows "60%"; unlike the delay label, this value
                                // is not saved to preferences.
                                d.value = "$lightValue%"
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
