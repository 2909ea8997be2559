/*
 * Once notifications are enabled, this waits 500 ms, fetches characteristic FED7 and has the
 * activity write the host to it if it exists. Incoming notifications are only logged as hex, with
 * an extra log line when the data holds the expected reply.
 */
package com.pelsavio.xfj.device.add

import android.bluetooth.BluetoothGattCharacteristic
import com.pelsavio.common.utils.LogUtil
import org.ralvanix.di.ble.fastble.callback.BleNotifyCallback
import org.ralvanix.di.ble.fastble.data.BleDevice
import org.ralvanix.di.ble.fastble.exception.BleException
import org.ralvanix.di.ble.fastble.utils.HexUtil
import org.ralvanix.di.library.util.MainHandler

class OpenReadNotifyFed8Callback(private val activity: DeviceBindActivity, private val bleDevice: BleDevice) : BleNotifyCallback() {
    override fun onNotifySuccess() {
        MainHandler.postDelay(500) {
            val gattCharacteristic: BluetoothGattCharacteristic? = activity.getFED7(bleDevice)
            if (gattCharacteristic != null)
                activity.writeHost(bleDevice, gattCharacteristic)
        }
    }

    override fun onNotifyFailure(exception: BleException?) {
    }

    override fun onCharacteristicChanged(data: ByteArray) {
        val hex = HexUtil.formatHexString(data).trim()
        LogUtil.d("openReadNotifyFED8 onCharacteristicChanged : $hex")
        // This uses contains rather than startsWith, so the reply bytes match anywhere in the
        // packet; on a miss nothing happens beyond the first log line.
        if (hex.contains("7B22687474705F686F7374223A226F6B222C22687474705F706F7274223A226F6B227D")) {
            LogUtil.d("openReadNotifyFED8 写入域名端口成功 : $hex")
        }
    }

}
