/*
 * Handles the brightness chosen in the light dialog. It sends command 04 with the value in
 * HexUtils hex form for the current device, then reacts to the observed result.
 */
package com.pelsavio.xfj.device.control.xfj

import androidx.lifecycle.Observer
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.common.util.HexUtils
import com.pelsavio.xfj.device.control.common.LightBottomDialog

/**
 * 灯光调节回调
 */
class XfjSelectLightListener(private val activity: XfjDeviceActivity) :
    LightBottomDialog.OnConfirmListener {

    override fun confirm(lightValue: Int) {
        activity.viewModel.sendCommand(activity.deviceInfo.deviceId,
            "04" + HexUtils.integerToHexString(lightValue))
            .observe(activity, Observer {
                // On true, the XFJ_FEATURE_02 row shows the value as a percent, so 60 becomes
                // "60%". False shows a network-error toast, and other results go to a dialog.
                if (it == true) {
                    activity.featureAdapter?.dataList?.forEach {
                        if (it.feature == XfjCommand.XFJ_FEATURE_02.command) {
                            it.value = "${lightValue}%"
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
