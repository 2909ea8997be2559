/*
 * Receives device detail updates and, on the UI thread, copies a non-null detail's name into the
 * activity's device info and navigation bar title. Null updates change nothing.
 */
package com.pelsavio.xfj.device.control.xfj

import androidx.lifecycle.Observer
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.DeviceDetail
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * 设备详情的观察者，在主线程更新设备名称和标题
 */
class XfjUpdateDeviceObserver(private val activity: XfjDeviceActivity) : Observer<DeviceDetail?> {

    override fun onChanged(detail: DeviceDetail?) {
        activity.runOnUiThread {
            if (detail != null) {
                activity.deviceInfo.deviceName = detail.deviceName
                activity.findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(detail.deviceName)
            }
        }
    }
}
