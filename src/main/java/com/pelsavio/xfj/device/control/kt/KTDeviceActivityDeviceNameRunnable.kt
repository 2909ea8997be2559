/*
 * Applies a changed device name to the activity's stored device info and its navigation bar title,
 * and does nothing when the detail is null.
 */
package com.pelsavio.xfj.device.control.kt

import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.DeviceDetail

import org.ralvanix.di.ui.title.DiNavigationBar

class KTDeviceActivityDeviceNameRunnable constructor(private val observer: KTDeviceActivityUpdateObserver,
                                                     private val detail: DeviceDetail?) :
    Runnable {

    override fun run() {
        detail?.apply {
            observer.activity.deviceInfo.deviceName = detail.deviceName
            observer.activity.findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(detail.deviceName)
        }
    }
}
