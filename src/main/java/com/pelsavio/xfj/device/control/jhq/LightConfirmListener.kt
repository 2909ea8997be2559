/*
 * Sends the chosen brightness as the command "04" plus HexUtils.integerToHexString of the value,
 * and watches the reply with a LightConfirmObserver tied to the activity's lifecycle.
 */
package com.pelsavio.xfj.device.control.jhq

import com.pelsavio.xfj.common.util.HexUtils
import com.pelsavio.xfj.device.control.common.LightBottomDialog

/**
 * 灯光事件监听
 */
class LightConfirmListener(private val activity: JhqDeviceActivity) : LightBottomDialog.OnConfirmListener {

    override fun confirm(lightValue: Int) {
        activity.viewModel.sendCommand(activity.getDeviceInfo().deviceId, "04" + HexUtils.integerToHexString(lightValue)).observe(activity, LightConfirmObserver(this, lightValue))
    }

    fun getActivity(): JhqDeviceActivity {
        return activity
    }
}
