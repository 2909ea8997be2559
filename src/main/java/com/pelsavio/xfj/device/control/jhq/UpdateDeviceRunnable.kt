/*
 * Applies a device detail on the UI thread: a null detail is ignored, otherwise its name is stored
 * in the activity's device info and shown as the navigation bar title.
 */
package com.pelsavio.xfj.device.control.jhq

import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.DeviceDetail
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * 设置设备信息
 */
class UpdateDeviceRunnable(private val activity: JhqDeviceActivity, private val deviceDetail: DeviceDetail?) : Runnable {
    override fun run() {
        if (deviceDetail != null) {
            activity.getDeviceInfo().deviceName = deviceDetail.deviceName
            activity.findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(deviceDetail.deviceName)
        }
    }
}
