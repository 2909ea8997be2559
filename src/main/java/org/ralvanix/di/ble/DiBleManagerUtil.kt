/*
 * Exposes Bluetooth LE operations by forwarding each call to the shared BleManager.getInstance()
 * with the caller's arguments unchanged, so all state lives in that one manager instance. init
 * configures the manager and belongs before the other calls; initScanRule sets the filter used
 * before scan or scanAndConnect; a device is connected before notify, indicate, write, read, MTU
 * or priority requests on it. Most operations report results through callback objects the caller
 * supplies, while queries such as isConnected and getConnectState return the manager's answer
 * directly. destroy and disconnectAllDevice act on that shared manager, so they affect every user
 * of this object.
 */
package org.ralvanix.di.ble

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import java.util.UUID
import org.ralvanix.di.ble.fastble.BleManager
import org.ralvanix.di.ble.fastble.callback.BleGattCallback
import org.ralvanix.di.ble.fastble.callback.BleIndicateCallback
import org.ralvanix.di.ble.fastble.callback.BleMtuChangedCallback
import org.ralvanix.di.ble.fastble.callback.BleNotifyCallback
import org.ralvanix.di.ble.fastble.callback.BleReadCallback
import org.ralvanix.di.ble.fastble.callback.BleRssiCallback
import org.ralvanix.di.ble.fastble.callback.BleScanAndConnectCallback
import org.ralvanix.di.ble.fastble.callback.BleScanCallback
import org.ralvanix.di.ble.fastble.callback.BleWriteCallback
import org.ralvanix.di.ble.fastble.data.BleDevice
import org.ralvanix.di.ble.fastble.exception.BleException
import org.ralvanix.di.ble.fastble.scan.BleScanRuleConfig

/**
 * 蓝牙管理器
 */
object DiBleManagerUtil {
    /**
     * 蓝牙初始化
     * @param application
     * @param enableLogUtil 是否开启日志
     * @param reConnectCount 重连次数
     * @param reConnectInterval 间隔时长
     * @param splitWriteNum 分包写切割次数
     * @param connectOverTime 连接超时时长
     * @param operateTimeout 超时时间
     */
    fun init(
        application: Application,
        enableLogUtil: Boolean,
        reConnectCount: Int,
        reConnectInterval: Long,
        splitWriteNum: Int,
        connectOverTime: Long,
        operateTimeout: Int
    ) {
        // The Application is handed over first; the second getInstance() returns the same
        // singleton, so the setters below configure the manager just initialized.
        BleManager.getInstance().init(application)
        // Each setter returns the manager, letting the five settings chain on one instance; the
        // values are stored there, not in this object.
        BleManager.getInstance()
            .enableLogUtil(enableLogUtil)
            .setReConnectCount(reConnectCount, reConnectInterval)
            .setSplitWriteNum(splitWriteNum)
            .setConnectOverTime(connectOverTime)
            .setOperateTimeout(operateTimeout)
    }

    /**
     * 蓝牙是否支持
     */
    fun isSupportBle(): Boolean = BleManager.getInstance().isSupportBle

    /**
     * 蓝牙是否开启
     */
    fun isBlueEnable(): Boolean = BleManager.getInstance().isBlueEnable

    /**
     * 启动蓝牙
     */
    fun enableBluetooth() {
        BleManager.getInstance().enableBluetooth()
    }

    /**
     * 关闭蓝牙
     */
    fun disableBluetooth() {
        BleManager.getInstance().disableBluetooth()
    }

    /**
     * 初始化扫描
     * @param uuids
     * @param scanTimeOut
     * @param names 设备名过滤，使用前三个
     */
    fun initScanRule(uuids: Array<UUID>, scanTimeOut: Long, vararg names: String) {
        // Requires at least three names, because names[0] to names[2] are read directly: fewer
        // throws ArrayIndexOutOfBoundsException, and any past the third are ignored, e.g. names A,
        // B, C, D filters on A, B and C only.
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setServiceUuids(uuids) // 只扫描指定的服务的设备
            .setDeviceName(true, names[0], names[1], names[2])// 只扫描指定广播名的设备
            .setScanTimeOut(scanTimeOut)// 扫描超时时间
            .build()
        // Hands the built rule to the shared manager, so it must run before scan or scanAndConnect
        // for the filter and timeout to be in place.
        BleManager.getInstance().initScanRule(scanRuleConfig)
    }

    /**
     * 扫描设备
     * @param bleScanCallback 扫描回调
     */
    fun scan(bleScanCallback: BleScanCallback) {
        // Scan results and the end of the scan are delivered on the caller's BleScanCallback.
        BleManager.getInstance().scan(bleScanCallback)
    }

    /**
     * 连接设备
     * @param bleDevice 设备
     * @param bleGattCallback 连接回调
     */
    fun connect(bleDevice: BleDevice, bleGattCallback: BleGattCallback) {
        // Connection start, success, failure and disconnection are reported to the caller's
        // BleGattCallback, whose four overrides appear in the overload below.
        BleManager.getInstance().connect(bleDevice, bleGattCallback)
    }

    /**
     * Connects by MAC address string; the callback is created here, so the caller passes none and
     * can check the outcome with isConnected(mac).
     */
    fun connect(mac: String) {
        BleManager.getInstance().connect(mac, object : BleGattCallback() {
            override fun onStartConnect() {

            }

            override fun onConnectFail(bleDevice: BleDevice, exception: BleException) {

            }

            override fun onConnectSuccess(
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {

            }

            override fun onDisConnected(
                isActiveDisConnected: Boolean,
                bleDevice: BleDevice,
                gatt: BluetoothGatt,
                status: Int
            ) {

            }
        })
    }

    /**
     * 扫描并连接
     * @param bleScanAndConnectCallback
     */
    fun scanAndConnect(bleScanAndConnectCallback: BleScanAndConnectCallback) {
        // Scans and connects in one call, using the rule from initScanRule; both scan and
        // connection events go to the one callback.
        BleManager.getInstance().scanAndConnect(bleScanAndConnectCallback)
    }

    /**
     * 取消扫描
     */
    fun cancelScan() {
        // Stops a scan begun by scan or scanAndConnect.
        BleManager.getInstance().cancelScan()
    }

    /**
     * 启用通知
     * @param bleDevice 设备
     * @param uuid_service 服务UUID
     * @param uuid_characteristic_notify 特征UUID
     * @param bleNotifyCallback 回调
     */
    fun notify(
        bleDevice: BleDevice,
        uuid_service: String,
        uuid_characteristic_notify: String,
        bleNotifyCallback: BleNotifyCallback
    ) {
        // Service and characteristic UUIDs are given as strings, not UUID objects; changed values
        // arrive on bleNotifyCallback until stopNotify is called with the same strings.
        BleManager.getInstance().notify(
            bleDevice,
            uuid_service,
            uuid_characteristic_notify,
            bleNotifyCallback
        )
    }

    /**
     * 停止通知
     * @param bleDevice 设备
     * @param uuid_service 服务UUID
     * @param uuid_characteristic_notify 特征UUID
     */
    fun stopNotify(
        bleDevice: BleDevice,
        uuid_service: String,
        uuid_characteristic_notify: String
    ): Boolean = BleManager.getInstance()
        .stopNotify(bleDevice, uuid_service, uuid_characteristic_notify)

    /**
     * 指示
     * @param bleDevice 设备
     * @param uuid_service 服务UUID
     * @param uuid_characteristic_indicate 特征UUID
     * @param callback 回调
     */
    fun indicate(
        bleDevice: BleDevice,
        uuid_service: String,
        uuid_characteristic_indicate: String,
        callback: BleIndicateCallback
    ) {
        // Like notify, but for indications, which the peer acknowledges; stopIndicate with the
        // same service and characteristic strings ends them.
        BleManager.getInstance().indicate(
            bleDevice,
            uuid_service,
            uuid_characteristic_indicate,
            callback
        )
    }

    /**
     * 停止指示
     * @param bleDevice 设备
     * @param uuid_service 服务UUID
     * @param uuid_characteristic_indicate 特征UUID
     */
    fun stopIndicate(
        bleDevice: BleDevice,
        uuid_service: String,
        uuid_characteristic_indicate: String
    ): Boolean =
        BleManager.getInstance()
            .stopIndicate(bleDevice, uuid_service, uuid_characteristic_indicate)

    /**
     * 写上数据
     * @param bleDevice 设备
     * @param uuid_service 服务UUID
     * @param uuid_characteristic_write 特征UUID
     * @param data 数据
     * @param isSplit
     * @param bleWriteCallback 回调
     */
    fun write(
        bleDevice: BleDevice,
        uuid_service: String,
        uuid_characteristic_write: String,
        data: ByteArray,
        isSplit: Boolean,
        bleWriteCallback: BleWriteCallback
    ) {
        // isSplit is forwarded as given; the splitting it enables uses the splitWriteNum
        // configured in init, and the callback reports the write result.
        BleManager.getInstance().write(
            bleDevice,
            uuid_service,
            uuid_characteristic_write,
            data,
            isSplit,
            bleWriteCallback
        )
    }

    /**
     * Passes the same six arguments to the same BleManager.write as write, so data goes out as raw
     * bytes with no JSON handling here.
     */
    fun writeJson(
        bleDevice: BleDevice,
        uuid_service: String,
        uuid_characteristic_write: String,
        data: ByteArray,
        isSplit: Boolean,
        bleWriteCallback: BleWriteCallback
    ) {
        BleManager.getInstance().write(
            bleDevice,
            uuid_service,
            uuid_characteristic_write,
            data,
            isSplit,
            bleWriteCallback
        )
    }

    /**
     * Reads one characteristic; the result is handled by the callback created here, so nothing is
     * returned to the caller.
     */
    fun read(bleDevice: BleDevice, uuid_service: String, uuid_characteristic_read: String) {
        BleManager.getInstance().read(
            bleDevice, uuid_service, uuid_characteristic_read,
            object : BleReadCallback() {
                override fun onReadSuccess(data: ByteArray) {

                }

                override fun onReadFailure(exception: BleException) {

                }
            }
        )
    }

    /**
     * Requests the signal strength of a connected device; as with read, the callback is built here
     * and nothing reaches the caller.
     */
    fun readRSSI(bleDevice: BleDevice) {
        BleManager.getInstance().readRssi(bleDevice, object : BleRssiCallback() {
            override fun onRssiFailure(exception: BleException) {

            }

            override fun onRssiSuccess(rssi: Int) {

            }

        })
    }

    /**
     * The MTU granted by the peer can differ from the one requested; the callback reports the
     * outcome.
     */
    fun setMtu(bleDevice: BleDevice, mtu: Int, callback: BleMtuChangedCallback) {
        BleManager.getInstance().setMtu(bleDevice, mtu, callback)
    }

    /**
     * connectionPriority takes Android's BluetoothGatt CONNECTION_PRIORITY_* constants.
     */
    fun requestConnectionPriority(bleDevice: BleDevice, connectionPriority: Int) {
        BleManager.getInstance().requestConnectionPriority(bleDevice, connectionPriority)
    }

    /**
     * Wraps a platform BluetoothDevice as a BleDevice so it can be passed to connect and the GATT
     * operations above.
     */
    fun convertBleDevice(bluetoothDevice: BluetoothDevice): BleDevice =
        BleManager.getInstance().convertBleDevice(bluetoothDevice)

    /**
     * Same conversion, starting from a scan result instead of a device.
     */
    fun convertBleDevice(scanResult: ScanResult): BleDevice =
        BleManager.getInstance().convertBleDevice(scanResult)

    /**
     * The manager's list is returned as is and may be null, so callers must check before
     * iterating.
     */
    fun getAllConnectedDevice(): MutableList<BleDevice>? =
        BleManager.getInstance().allConnectedDevice

    /**
     * Nullable, so check the result before use.
     */
    fun getBluetoothGatt(bleDevice: BleDevice): BluetoothGatt? =
        BleManager.getInstance().getBluetoothGatt(bleDevice)

    fun getBluetoothGattServices(bleDevice: BleDevice): MutableList<BluetoothGattService>? =
        BleManager.getInstance().getBluetoothGattServices(bleDevice)

    /**
     * Takes a service obtained from getBluetoothGattServices, so no device argument is needed.
     */
    fun getBluetoothGattCharacteristics(
        service: BluetoothGattService
    ): MutableList<BluetoothGattCharacteristic>? =
        BleManager.getInstance().getBluetoothGattCharacteristics(service)

    /**
     * This overload and the next check connection state, one by BleDevice and one by MAC string.
     */
    fun isConnected(bleDevice: BleDevice): Boolean =
        BleManager.getInstance().isConnected(bleDevice)

    fun isConnected(mac: String): Boolean = BleManager.getInstance().isConnected(mac)

    fun getConnectState(bleDevice: BleDevice): Int =
        BleManager.getInstance().getConnectState(bleDevice)

    /**
     * Disconnects only this device; disconnectAllDevice below covers every connected one.
     */
    fun disconnect(bleDevice: BleDevice) {
        BleManager.getInstance().disconnect(bleDevice)
    }

    fun disconnectAllDevice() {
        BleManager.getInstance().disconnectAllDevice()
    }

    /**
     * Acts on the shared manager, so every user of this object is affected.
     */
    fun destroy() {
        BleManager.getInstance().destroy()
    }
}
