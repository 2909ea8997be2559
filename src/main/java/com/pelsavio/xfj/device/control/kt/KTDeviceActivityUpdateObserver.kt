/*
 * Hands each device detail change, which may be null, to a runnable posted on the activity's UI
 * thread that updates the shown name.
 */
package com.pelsavio.xfj.device.control.kt

import androidx.lifecycle.Observer

import com.pelsavio.xfj.device.model.DeviceDetail

/**
 * 设备名称改变处理器
 */
class KTDeviceActivityUpdateObserver constructor(val activity: KTDeviceActivity) : Observer<DeviceDetail?> {
    override fun onChanged(detail: DeviceDetail?) {
        activity.runOnUiThread(KTDeviceActivityDeviceNameRunnable(this, detail))
    }

}
