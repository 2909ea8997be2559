/*
 * Applies a device detail update on the UI thread, copying the device name into deviceInfo and
 * showing it as the navigation bar title.
 */
package com.pelsavio.xfj.device.control.xdj

import androidx.lifecycle.Observer

import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.DeviceDetail

import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceDetailObserver(val activity: XdjDeviceActivity) : Observer<DeviceDetail?> {
    override fun onChanged(it: DeviceDetail?) {
        activity.runOnUiThread {
            // A null detail changes nothing.
            it?.let {
                activity.deviceInfo.deviceName = it.deviceName
                activity.findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(it.deviceName)
            }
        }
    }
}
