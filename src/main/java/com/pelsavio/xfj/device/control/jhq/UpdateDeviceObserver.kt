/*
 * Forwards each device detail emission, null included, to the UI thread as a new
 * UpdateDeviceRunnable.
 */
package com.pelsavio.xfj.device.control.jhq

import androidx.lifecycle.Observer
import com.pelsavio.xfj.device.model.DeviceDetail

/**
 * @Description: 设备详情处理
 */
class UpdateDeviceObserver(private val activity: JhqDeviceActivity) : Observer<DeviceDetail?> {
    override fun onChanged(deviceDetail: DeviceDetail?) {
        activity.runOnUiThread(UpdateDeviceRunnable(activity, deviceDetail))
    }
}
