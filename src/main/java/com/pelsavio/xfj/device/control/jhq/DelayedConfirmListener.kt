/*
 * Turns a confirmed hour into a device command, the prefix "13" followed by
 * HexUtils.integerToHexString of the hour, and observes the reply with a new
 * DelayedConfirmObserver bound to the activity.
 */
package com.pelsavio.xfj.device.control.jhq

import com.pelsavio.xfj.common.util.HexUtils
import com.pelsavio.xfj.device.control.common.DelayedBottomDialog

/**
 * 延时事件监听
 */
class DelayedConfirmListener(private val activity: JhqDeviceActivity) : DelayedBottomDialog.OnConfirmListener {

    override fun confirm(hour: String) {
        if (hour.isEmpty()) return

        activity.viewModel.sendCommand(activity.getDeviceInfo().deviceId, "13" + HexUtils.integerToHexString(hour.toInt())).observe(activity, DelayedConfirmObserver(this, hour))
    }

    fun getActivity(): JhqDeviceActivity {
        return activity
    }
}
