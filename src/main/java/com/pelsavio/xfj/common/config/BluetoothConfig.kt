/*
 * Starts the Bluetooth library once, with the global application, a true flag and fixed numeric
 * settings passed in order.
 */
package com.pelsavio.xfj.common.config

import org.ralvanix.di.ble.DiBleManagerUtil
import org.ralvanix.di.library.util.AppGlobals

object BluetoothConfig {
    fun init(){
        //蓝牙框架初始化
        DiBleManagerUtil.init(
            AppGlobals.get()!!,
            true,
            5,
            15 * 1000L,
            20,
            10 * 1000L,
            5000
        )
    }
}
