/*
 * Waits 500 ms after indication subscription succeeds, then writes WiFi data to characteristic
 * FED5 if the activity finds it, while a failed subscription reports a write failure. Each
 * incoming packet is turned into trimmed hex text and matched by prefix, which either finishes or
 * fails binding on the UI thread.
 */
package com.pelsavio.xfj.device.add

import android.bluetooth.BluetoothGattCharacteristic
import org.ralvanix.di.ble.fastble.callback.BleIndicateCallback
import org.ralvanix.di.ble.fastble.data.BleDevice
import org.ralvanix.di.ble.fastble.exception.BleException
import org.ralvanix.di.ble.fastble.utils.HexUtil
import org.ralvanix.di.library.util.MainHandler

class OpenReadNotifyCallback(private val activity: DeviceBindActivity, private val bleDevice: BleDevice) : BleIndicateCallback() {

    override fun onIndicateSuccess() {
        MainHandler.postDelay(500) {
            val gattCharacteristic: BluetoothGattCharacteristic? = activity.getFED5(bleDevice)
            if (gattCharacteristic != null)
                activity.writeWIFIData(bleDevice, gattCharacteristic)
        }
    }

    override fun onIndicateFailure(exception: BleException?) {
        activity.writeWiFiDataFailure()
    }

    override fun onCharacteristicChanged(data: ByteArray) {
        val hex = HexUtil.formatHexString(data).trim()
        if (hex.startsWith("00010003010101")) {
            activity.runOnUiThread {
                val minute = (System.currentTimeMillis() - activity.startTime) / 1000
                // The success prefix finishes binding only when fewer than 60 whole seconds have
                // passed since activity.startTime. For example, 45,000 ms elapsed gives 45 and
                // finishes, while 75,000 ms gives 75 and nothing is reported.
                if (minute < 60) {
                    activity.writeWiFiDataFinish()
                }
            }
        } else if (hex.startsWith("000100070101020302")) {
            activity.runOnUiThread {
                // Only the e1c4 suffix selects a different message; every other ending, matched or
                // not, sets the same text before failure is reported.
                activity.errorMessage = if (hex.endsWith("e0c4")) {
                    "连接路由器失败，请检查WiFi密码是否正确。"
                } else if (hex.endsWith("e1c4")) {
                    "配网失败，WiFi信号太弱，无法连接"
                } else if (hex.endsWith("e3c4")) {
                    "连接路由器失败，请检查WiFi密码是否正确。"
                } else {
                    "连接路由器失败，请检查WiFi密码是否正确。"
                }
                activity.writeWiFiDataFailure()
            }
        }
    }
}
