/*
 * Calls initData on the activity whenever the bus emits, ignoring the emitted value.
 */
package com.pelsavio.xfj.device.control.kt

import androidx.lifecycle.Observer

/**
 * 事件总线处理器
 */
class KTDeviceActivityDataBusObserver(private val activity: KTDeviceActivity) : Observer<Any> {
    override fun onChanged(o: Any) {
        activity.initData()
    }
}
