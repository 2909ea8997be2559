/*
 * Runs one Wi-Fi provisioning attempt as a chain of BLE callbacks. It scans for a device or takes
 * one given, connects, and runs SetMtuTask 500 ms later. Then come the public write and subscribe
 * steps, ending in writeWiFiDataFinish or writeWiFiDataFailure. isDone makes those two end points
 * run once and exclude each other, whichever comes first: success, a BLE error, the scan ending,
 * or the 60-second bindTimeout. Each failure site sets errorMessage before calling
 * writeWiFiDataFailure.
 */
package com.pelsavio.xfj.device.add

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.http.ApiFactory
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.constant.Constants
import com.pelsavio.xfj.common.util.LocationUtils
import com.pelsavio.xfj.device.DeviceViewModel
import org.json.JSONObject
import org.ralvanix.di.ble.DiBleManagerUtil
import org.ralvanix.di.ble.fastble.callback.BleGattCallback
import org.ralvanix.di.ble.fastble.callback.BleScanCallback
import org.ralvanix.di.ble.fastble.callback.BleWriteCallback
import org.ralvanix.di.ble.fastble.data.BleDevice
import org.ralvanix.di.ble.fastble.exception.BleException
import org.ralvanix.di.library.util.MainHandler
import org.ralvanix.di.ui.title.DiNavigationBar
import java.util.UUID

/**
 * 设备配网
 * Finds the device over BLE (or takes the one found on the search screen), hands it the Wi-Fi
 * name and password on FED5 and the server's host on FED7, waits for its answer on FED6, then
 * binds it to the user and opens the naming screen.
 *
 * Every frame written or read is `00 01` + a two-byte body length + the body. The Wi-Fi body is
 * TLV: 01 the SSID, 02 the password (UTF-8). The host body is the JSON
 * {"http_host":..,"http_port":..}.
 */
class DeviceBindActivity : DiBaseActivity() {

    private lateinit var viewModel: DeviceViewModel
    private lateinit var ssid: String
    private lateinit var pwd: String
    /**
     * True: scan for the model in subType; false: the intent carries a ScanResult from an earlier
     * search.
     */
    private var isNeedSearch = true
    private var subType: String? = null
    /**
     * Passed to DeviceEditActivity after binding; when scanning, it is built from the device
     * found.
     */
    private var scanResult: ScanResult? = null
    private var bleDevice: BleDevice? = null
    /**
     * Keeps only the first scan hit and tells onScanFinished whether anything matched.
     */
    private var isDeviceFound = false
    /**
     * Set by the first of writeWiFiDataFinish or writeWiFiDataFailure; both return at once
     * afterwards, so a late timeout or disconnect shows nothing.
     */
    private var isDone = false
    /**
     * On the main looper, so bindTimeout runs on the UI thread and may update views.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** When the Wi-Fi data was written; the device's answer counts within 60 s of it. */
    var startTime: Long = 0

    /** Shown by writeWiFiDataFailure. */
    var errorMessage: String = "配网失败，请重试"

    /**
     * Posted by writeWIFIData and removed by both end points and onDestroy, so it fires only when
     * no result came within 60 s of the write.
     */
    private val bindTimeout = Runnable {
        errorMessage = "配网超时，请确认WiFi账号密码后重试"
        writeWiFiDataFailure()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_bind)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        findViewById<DiNavigationBar>(R.id.nav_bar).run {
            setTitle("设备配网")
            setNavListener(View.OnClickListener { onBackPressed() }, false)
            backView?.setImageResource(R.drawable.ic_back_new)
            titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        }

        // The ssid extra is required, because the cast throws when it is missing; a missing
        // password is written as empty.
        ssid = intent.getStringExtra("ssid") as String
        pwd = intent.getStringExtra("pwd") ?: ""
        isNeedSearch = intent.getBooleanExtra("isNeedSearch", true)
        if (isNeedSearch) {
            subType = intent.getStringExtra("subType") as String
            searchDevice()
        } else {
            // Without a search, the ScanResult extra is required in the same way.
            scanResult = intent.getParcelableExtra<Parcelable>("scanResult") as ScanResult
            connect(DiBleManagerUtil.convertBleDevice(scanResult!!))
        }
    }

    override fun onDestroy() {
        // Keeps a pending timeout from firing on a finished screen, and releases the scan and the
        // connection.
        handler.removeCallbacks(bindTimeout)
        DiBleManagerUtil.cancelScan()
        bleDevice?.let { DiBleManagerUtil.disconnect(it) }
        super.onDestroy()
    }

    private fun showStatus(status: String) {
        findViewById<TextView>(R.id.tv_bind_status).text = status
    }

    /**
     * Scans for the BC206 service; the device advertises "BRI-" + its model.
     */
    private fun searchDevice() {
        showStatus("正在搜索设备...")
        // Example: subType "X" gives "BRI-X", the prefix that writeWiFiDataFinish strips again.
        val name = "BRI-$subType"
        // The rule takes three names; all three are this model's.
        DiBleManagerUtil.initScanRule(
            arrayOf(UUID.fromString(Constants.BC206.serviceUuid)), 10 * 1000L, name, name, name
        )
        DiBleManagerUtil.scan(object : BleScanCallback() {
            override fun onScanStarted(success: Boolean) {
                if (!success) {
                    errorMessage = "蓝牙搜索失败，请重试"
                    writeWiFiDataFailure()
                }
            }

            override fun onScanning(bleDevice: BleDevice) {
                if (isDeviceFound) return
                isDeviceFound = true
                DiBleManagerUtil.cancelScan()
                // Built with no scan record and the current time, so it can be passed on to
                // DeviceEditActivity.
                scanResult = ScanResult(
                    bleDevice.device, null, bleDevice.rssi, SystemClock.elapsedRealtimeNanos()
                )
                connect(bleDevice)
            }

            override fun onScanFinished(scanResultList: List<BleDevice>) {
                // isDeviceFound is already true once a match was taken, so only a scan with no
                // match fails here.
                if (!isDeviceFound) {
                    errorMessage = "未搜索到设备，请确认设备已进入配网模式"
                    writeWiFiDataFailure()
                }
            }
        })
    }

    private fun connect(device: BleDevice) {
        showStatus("正在连接设备...")
        DiBleManagerUtil.connect(device, object : BleGattCallback() {
            override fun onStartConnect() {
            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {
                errorMessage = "连接设备失败，请重试"
                writeWiFiDataFailure()
            }

            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                // Stored only on success; from here on, onDestroy and both end points disconnect
                // it.
                this@DeviceBindActivity.bleDevice = bleDevice
                showStatus("正在发送WiFi信息...")
                MainHandler.postDelay(500, SetMtuTask(this@DeviceBindActivity, bleDevice))
            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {
                // Any drop not flagged as active ends the run; once isDone is set,
                // writeWiFiDataFailure ignores it.
                if (!isActiveDisConnected) {
                    errorMessage = "设备连接已断开，请重试"
                    writeWiFiDataFailure()
                }
            }
        })
    }

    /**
     * Null when there is no GATT, no BC206 service or no such characteristic.
     */
    private fun getCharacteristic(bleDevice: BleDevice, uuid: String): BluetoothGattCharacteristic? =
        DiBleManagerUtil.getBluetoothGatt(bleDevice)
            ?.getService(UUID.fromString(Constants.BC206.serviceUuid))
            ?.getCharacteristic(UUID.fromString(uuid))

    fun getFED5(bleDevice: BleDevice): BluetoothGattCharacteristic? =
        getCharacteristic(bleDevice, Constants.BC206.fed5Uuid)

    fun getFED6(bleDevice: BleDevice): BluetoothGattCharacteristic? =
        getCharacteristic(bleDevice, Constants.BC206.fed6Uuid)

    fun getFED7(bleDevice: BleDevice): BluetoothGattCharacteristic? =
        getCharacteristic(bleDevice, Constants.BC206.fed7Uuid)

    /**
     * Subscribes to FED6, where the device answers the Wi-Fi data.
     */
    fun openReadNotify(bleDevice: BleDevice, characteristic: BluetoothGattCharacteristic) {
        DiBleManagerUtil.indicate(
            bleDevice, Constants.BC206.serviceUuid, characteristic.uuid.toString(),
            OpenReadNotifyCallback(this, bleDevice)
        )
    }

    /**
     * The length takes two bytes, high byte first: a 300-byte body gives the header 00 01 01 2C.
     */
    private fun frame(body: ByteArray): ByteArray =
        byteArrayOf(0x00, 0x01, (body.size shr 8).toByte(), body.size.toByte()) + body

    private fun tlv(type: Int, value: ByteArray): ByteArray =
        byteArrayOf(type.toByte(), value.size.toByte()) + value

    /**
     * Writes the Wi-Fi name and password; once all packets are written, subscribes to FED8 for
     * the host.
     */
    fun writeWIFIData(bleDevice: BleDevice, characteristic: BluetoothGattCharacteristic) {
        // Example: a 4-byte SSID and an 8-byte password give TLVs of 6 and 10 bytes, a 16-byte
        // body, and a 20-byte frame starting 00 01 00 10. Strings are encoded as UTF-8.
        val data = frame(tlv(0x01, ssid.toByteArray()) + tlv(0x02, pwd.toByteArray()))
        // The clock and the timeout start just before the write, so the 60 s cover both the write
        // and the device's answer.
        startTime = System.currentTimeMillis()
        handler.postDelayed(bindTimeout, 60 * 1000L)
        showStatus("设备联网中...")
        DiBleManagerUtil.write(
            bleDevice, Constants.BC206.serviceUuid, characteristic.uuid.toString(), data, true,
            object : BleWriteCallback() {
                override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
                    // Earlier packets do nothing; the FED8 subscription follows only the last one.
                    if (current == total) {
                        DiBleManagerUtil.notify(
                            bleDevice, Constants.BC206.serviceUuid, Constants.BC206.fed8Uuid,
                            OpenReadNotifyFed8Callback(this@DeviceBindActivity, bleDevice)
                        )
                    }
                }

                override fun onWriteFailure(exception: BleException) {
                    // Shows whatever errorMessage holds, the default unless an earlier step
                    // changed it.
                    writeWiFiDataFailure()
                }
            })
    }

    /**
     * Tells the device the host and port of the server this app uses.
     */
    fun writeHost(bleDevice: BleDevice, characteristic: BluetoothGattCharacteristic) {
        val uri = Uri.parse(ApiFactory.baseUrl)
        // An explicit port wins; otherwise it is 443 for https and 80 for any other scheme. So an
        // https base URL without a port sends the string "443".
        val port = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80
        val host = JSONObject()
            .put("http_host", uri.host)
            .put("http_port", port.toString())
            .toString()
        DiBleManagerUtil.write(
            bleDevice, Constants.BC206.serviceUuid, characteristic.uuid.toString(),
            frame(host.toByteArray()), true, WriteHostCallback()
        )
    }

    /**
     * The device joined the Wi-Fi: bind it to the user, then name it.
     */
    fun writeWiFiDataFinish() {
        if (isDone) return
        // Marked done before anything else, so a second call, the timeout or a later failure all
        // return early.
        isDone = true
        handler.removeCallbacks(bindTimeout)
        val device = bleDevice ?: return
        showStatus("配网成功，正在添加设备...")
        // Fixed default coordinates, replaced by a known location when there is one; getInstance
        // also starts location updates if permission is granted.
        var lat = "24.2646"
        var lng = "118.0404"
        val locationInfo = LocationUtils.getInstance(this).locationInfo
        if (locationInfo != null) {
            lat = locationInfo.latitude.toString()
            lng = locationInfo.longitude.toString()
        }
        // Removes the prefix the device advertises; a name without it is kept whole.
        val deviceName = device.name.removePrefix("BRI-")
        viewModel.addDevice(deviceName, device.mac, lat, lng).observe(this, Observer {
            // Disconnects on every outcome, including a null result.
            DiBleManagerUtil.disconnect(device)
            if (it == null) {
                showCustomDialog("网络错误", true)
                return@Observer
            }
            if (it.successful()) {
                // The response data must be JSON holding deviceId, or getString throws.
                val deviceId = JSONObject(it.data.toString()).getString("deviceId")
                val intent = Intent(this, DeviceEditActivity::class.java)
                intent.putExtra("scanResult", scanResult)
                intent.putExtra("deviceId", deviceId)
                startActivity(intent)
                finish()
            } else {
                // Shows the server's msg, or a fixed text when there is none.
                showCustomDialog(it.msg ?: "添加设备失败", true)
            }
        })
    }

    /**
     * Ends the run once: it cancels the timeout, the scan and the connection, then shows
     * errorMessage.
     */
    fun writeWiFiDataFailure() {
        if (isDone) return
        isDone = true
        handler.removeCallbacks(bindTimeout)
        DiBleManagerUtil.cancelScan()
        bleDevice?.let { DiBleManagerUtil.disconnect(it) }
        showStatus("配网失败")
        showCustomDialog(errorMessage, true)
    }
}
