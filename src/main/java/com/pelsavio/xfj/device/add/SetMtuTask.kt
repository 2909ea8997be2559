/*
 * Runs as a Runnable that asks for an MTU of 256 on the device. On failure it reports a WiFi write
 * failure to the activity. On success it waits 500 ms, fetches characteristic FED6 and opens
 * notifications on it, so the FED6 subscription starts only after the MTU change.
 */
package com.pelsavio.xfj.device.add

import android.bluetooth.BluetoothGattCharacteristic
import org.ralvanix.di.ble.DiBleManagerUtil
import org.ralvanix.di.ble.fastble.callback.BleMtuChangedCallback
import org.ralvanix.di.ble.fastble.data.BleDevice
import org.ralvanix.di.ble.fastble.exception.BleException
import org.ralvanix.di.library.util.MainHandler

internal class SetMtuTask constructor(
    internal val activity: DeviceBindActivity,
    internal val bleDevice: BleDevice
) : Runnable {
    override fun run() {
        DiBleManagerUtil.setMtu(bleDevice, 256, object : BleMtuChangedCallback() {
            override fun onSetMTUFailure(exception: BleException?) {
                // 设置MTU失败
                activity.writeWiFiDataFailure()
            }

            override fun onMtuChanged(mtu: Int) {
                // 设置MTU成功，并获得当前设备传输支持的MTU值
                // 设置MTU成功后，订阅fed6特征

                MainHandler.postDelay(500) {
                    val gattCharacteristic: BluetoothGattCharacteristic? = activity.getFED6(bleDevice)
                    if (gattCharacteristic != null)
                        activity.openReadNotify(bleDevice, gattCharacteristic)
                }
            }
        })
    }
}
