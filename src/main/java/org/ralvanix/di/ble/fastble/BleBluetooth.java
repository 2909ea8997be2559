/*
 * Drives one device from connect to disconnect: connect opens a GATT, retries failed tries up to
 * the manager's count, and reports success only once services are discovered. Each operation
 * stores its callback under the characteristic's UUID text, starts an operate timeout keyed by the
 * callback, and issues the GATT call. The matching system answer or the timeout, whichever comes
 * first, finishes it. State goes DISCONNECTED, CONNECTING, CONNECTED, and the operations use gatt
 * directly, so they need a finished connect. Disconnecting, destroying or a lost link clears every
 * pending operation without calling it back and removes this object from the manager.
 */
package org.ralvanix.di.ble.fastble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Build;

import org.ralvanix.di.ble.fastble.callback.BleGattCallback;
import org.ralvanix.di.ble.fastble.callback.BleIndicateCallback;
import org.ralvanix.di.ble.fastble.callback.BleMtuChangedCallback;
import org.ralvanix.di.ble.fastble.callback.BleNotifyCallback;
import org.ralvanix.di.ble.fastble.callback.BleReadCallback;
import org.ralvanix.di.ble.fastble.callback.BleRssiCallback;
import org.ralvanix.di.ble.fastble.callback.BleWriteCallback;
import org.ralvanix.di.ble.fastble.data.BleDevice;
import org.ralvanix.di.ble.fastble.exception.BleException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One device's GATT connection and the operations waiting for its answers. The system's GATT
 * callbacks are moved to the main thread, where all of this object's state is read and written.
 */
@SuppressWarnings("MissingPermission")
final class BleBluetooth {

    /** Client Characteristic Configuration descriptor, written to switch notify/indicate. */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BleManager manager;
    private final BleDevice bleDevice;
    private BleGattCallback gattCallback;
    private BluetoothGatt gatt;
    /**
     * CONNECTING covers both an open attempt and the wait before a retry.
     */
    private int state = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Reset by connect and compared with the manager's reconnect count.
     */
    private int retries;
    /**
     * Cleared on every open, set only by disconnect, and handed to onDisConnected.
     */
    private boolean activeDisconnect;

    /**
     * Keyed by UUID text alone, so the same characteristic UUID in two services shares one entry,
     * and a second enable on a key replaces the first callback.
     */
    private final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();
    private final Map<String, BleIndicateCallback> indicateCallbacks = new HashMap<>();
    /** Notify or indicate callbacks whose descriptor write has not been answered yet. */
    private final Map<String, Object> descriptorCallbacks = new HashMap<>();
    /**
     * One task per characteristic; a new write replaces the entry, and the replaced task then
     * queues no further packets.
     */
    private final Map<String, WriteTask> writeTasks = new HashMap<>();
    private final Map<String, BleReadCallback> readCallbacks = new HashMap<>();
    private BleRssiCallback rssiCallback;
    private BleMtuChangedCallback mtuCallback;
    /** Operate timeouts, by the callback they fail. */
    private final Map<Object, Runnable> timeouts = new HashMap<>();

    /**
     * Goes through connectFailed, so a timed-out attempt counts as a try and may be retried.
     */
    private final Runnable connectTimeout = () -> connectFailed(BleException.ERROR_CODE_TIMER, "Timeout Exception Occurred!", -1);
    /**
     * Kept as one instance so destroy can remove a pending retry from the handler.
     */
    private final Runnable reconnect = this::openGatt;

    /**
     * Runs on the system's threads. Every handler only posts, and byte arrays are copied first, so
     * the posted task keeps the bytes of this answer.
     */
    private final BluetoothGattCallback coreCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            post(g, () -> onConnectionState(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(g, () -> onServices(g, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] data = value.clone();
            post(g, () -> onChanged(characteristic, data));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // A null value arrives as an empty array.
            byte[] data = value != null ? value.clone() : new byte[0];
            post(g, () -> onChanged(characteristic, data));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            post(g, () -> onDescriptorWritten(descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            post(g, () -> onWritten(characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            byte[] data = value != null ? value.clone() : new byte[0];
            post(g, () -> onRead(characteristic, data, status));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            byte[] data = value != null ? value.clone() : new byte[0];
            post(g, () -> onRead(characteristic, data, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            post(g, () -> onRssi(rssi, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            post(g, () -> onMtu(mtu, status));
        }
    };

    BleBluetooth(BleManager manager, BleDevice bleDevice) {
        this.manager = manager;
        this.bleDevice = bleDevice;
    }

    BleDevice getBleDevice() {
        return bleDevice;
    }

    BluetoothGatt getGatt() {
        return gatt;
    }

    int getState() {
        return state;
    }

    /** Answers of a GATT that is no longer this connection's (closed, or an older try) are dropped. */
    private void post(BluetoothGatt g, Runnable runnable) {
        // The check runs when the posted task runs, so a closeGatt between the answer and the task
        // still drops it.
        manager.post(() -> {
            if (g == gatt) {
                runnable.run();
            }
        });
    }

    // ---------------------------------------------------------------- connection

    BluetoothGatt connect(BleGattCallback callback) {
        // onStartConnect is posted, so it runs after connect returns; the returned gatt is null
        // when the first connectGatt returned null.
        gattCallback = callback;
        retries = 0;
        manager.post(callback::onStartConnect);
        openGatt();
        return gatt;
    }

    private void openGatt() {
        state = BluetoothProfile.STATE_CONNECTING;
        // Each try gets its own connect timeout, and autoConnect false asks for a direct
        // connection rather than waiting for the device to appear.
        activeDisconnect = false;
        gatt = bleDevice.getDevice().connectGatt(manager.getContext(), false, coreCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            connectFailed(BleException.ERROR_CODE_GATT, "connectGatt returned null", -1);
            return;
        }
        manager.handler().postDelayed(connectTimeout, manager.getConnectOverTime());
    }

    private void onConnectionState(BluetoothGatt g, int status, int newState) {
        manager.log("connection state " + newState + " status " + status + " of " + bleDevice.getMac());
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // Only the first CONNECTED during a try starts discovery; success is reported from
            // onServices, not here.
            if (state == BluetoothProfile.STATE_CONNECTING && !g.discoverServices()) {
                connectFailed(BleException.ERROR_CODE_GATT, "discoverServices failed", status);
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A drop during a try counts as a failed try, and a drop after success is a
            // disconnection; in DISCONNECTED the report is ignored.
            if (state == BluetoothProfile.STATE_CONNECTING) {
                connectFailed(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status: " + status, status);
            } else if (state == BluetoothProfile.STATE_CONNECTED) {
                disconnected(g, status);
            }
        }
    }

    private void onServices(BluetoothGatt g, int status) {
        // Discovery results outside a try are ignored.
        if (state != BluetoothProfile.STATE_CONNECTING) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            connectFailed(BleException.ERROR_CODE_GATT, "discover services status: " + status, status);
            return;
        }
        // The connect timeout is cleared only here, in connectFailed and in destroy. State turns
        // CONNECTED before onConnectSuccess, which is called directly, so operations started from
        // it find the connection ready.
        manager.handler().removeCallbacks(connectTimeout);
        state = BluetoothProfile.STATE_CONNECTED;
        gattCallback.onConnectSuccess(bleDevice, g, status);
    }

    /** Tries again while retries are left, then reports the failure. */
    private void connectFailed(int code, String description, int status) {
        // With a reconnect count of 2, the first failure schedules try 2, the second schedules try
        // 3, and the third reports onConnectFail, so there are count + 1 tries in all.
        manager.handler().removeCallbacks(connectTimeout);
        closeGatt();
        state = BluetoothProfile.STATE_DISCONNECTED;
        if (retries < manager.getReConnectCount()) {
            retries++;
            // Stays CONNECTING while waiting, so disconnect takes the destroy path and removes the
            // pending retry.
            state = BluetoothProfile.STATE_CONNECTING;
            manager.log("reconnect " + retries + " to " + bleDevice.getMac());
            manager.handler().postDelayed(reconnect, manager.getReConnectInterval());
            return;
        }
        // Removed from the manager before the failure is reported.
        manager.removeBleBluetooth(this);
        gattCallback.onConnectFail(bleDevice, new BleException(code, description));
    }

    void disconnect() {
        // Handled at once instead of waiting for the system. gatt is kept in g first because
        // closeGatt sets the field to null, which also makes post drop the system's own disconnect
        // answer.
        if (state == BluetoothProfile.STATE_CONNECTED) {
            activeDisconnect = true;
            BluetoothGatt g = gatt;
            g.disconnect();
            disconnected(g, BluetoothGatt.GATT_SUCCESS);
        } else if (state == BluetoothProfile.STATE_CONNECTING) {
            // During a try nothing is reported; in DISCONNECTED the call does nothing.
            destroy();
        }
    }

    private void disconnected(BluetoothGatt g, int status) {
        state = BluetoothProfile.STATE_DISCONNECTED;
        // Pending operations are dropped first, which also cancels their timeouts, so none fails
        // after the disconnect is reported.
        clearOperations();
        closeGatt();
        manager.removeBleBluetooth(this);
        // Copied before posting, since a new open clears the field before the posted callback may
        // run.
        boolean active = activeDisconnect;
        manager.post(() -> gattCallback.onDisConnected(active, bleDevice, g, status));
    }

    /** Drops the connection without calling back. */
    void destroy() {
        // Both the connect timeout and a scheduled retry are removed, so nothing reopens the GATT
        // later.
        manager.handler().removeCallbacks(connectTimeout);
        manager.handler().removeCallbacks(reconnect);
        state = BluetoothProfile.STATE_DISCONNECTED;
        clearOperations();
        closeGatt();
        manager.removeBleBluetooth(this);
    }

    private void closeGatt() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private void clearOperations() {
        // Pending callbacks are dropped without any failure call.
        for (Runnable runnable : timeouts.values()) {
            manager.handler().removeCallbacks(runnable);
        }
        timeouts.clear();
        notifyCallbacks.clear();
        indicateCallbacks.clear();
        descriptorCallbacks.clear();
        writeTasks.clear();
        readCallbacks.clear();
        rssiCallback = null;
        mtuCallback = null;
    }

    boolean requestConnectionPriority(int connectionPriority) {
        // Needs an open gatt; gatt is null before connect and after any close.
        return gatt.requestConnectionPriority(connectionPriority);
    }

    // ---------------------------------------------------------------- notify / indicate

    void enableNotify(String uuidService, String uuidNotify, BleNotifyCallback callback) {
        BluetoothGattCharacteristic characteristic = find(uuidService, uuidNotify);
        // The characteristic must exist on the discovered services and declare notify; otherwise
        // the failure is posted and nothing is stored.
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            manager.post(() -> callback.onNotifyFailure(other("this characteristic not support notify!")));
            return;
        }
        String key = key(characteristic);
        // Stored before the descriptor write, and removed again by enableFailed if enabling fails.
        notifyCallbacks.put(key, callback);
        enable(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, callback);
    }

    void enableIndicate(String uuidService, String uuidIndicate, BleIndicateCallback callback) {
        BluetoothGattCharacteristic characteristic = find(uuidService, uuidIndicate);
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
            manager.post(() -> callback.onIndicateFailure(other("this characteristic not support indicate!")));
            return;
        }
        String key = key(characteristic);
        indicateCallbacks.put(key, callback);
        enable(characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, callback);
    }

    /** Turns the characteristic on locally, then writes its CCCD; onDescriptorWrite ends it. */
    private void enable(BluetoothGattCharacteristic characteristic, byte[] value, Object callback) {
        String key = key(characteristic);
        // setCharacteristicNotification only switches delivery on this side; the descriptor write
        // asks the device to send.
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            enableFailed(key, callback, new BleException(BleException.ERROR_CODE_GATT, "gatt setCharacteristicNotification fail"));
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            enableFailed(key, callback, other("descriptor equals null"));
            return;
        }
        descriptorCallbacks.put(key, callback);
        // On timeout the pending entry goes and the failure is posted like any other.
        startTimeout(callback, () -> {
            descriptorCallbacks.remove(key);
            enableFailed(key, callback, timeout());
        });
        if (!writeDescriptor(descriptor, value)) {
            descriptorCallbacks.remove(key);
            cancelTimeout(callback);
            enableFailed(key, callback, new BleException(BleException.ERROR_CODE_GATT, "gatt writeDescriptor fail"));
        }
    }

    private void onDescriptorWritten(BluetoothGattDescriptor descriptor, int status) {
        // Only CCCD answers matter; a disable written by disableNotification finds no pending
        // entry and is ignored too.
        if (!CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
            return;
        }
        String key = key(descriptor.getCharacteristic());
        Object callback = descriptorCallbacks.remove(key);
        if (callback == null) {
            return;
        }
        // Success is called directly, while failures go through enableFailed, which posts them.
        cancelTimeout(callback);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            enableFailed(key, callback, new BleException(BleException.ERROR_CODE_GATT, "write descriptor status: " + status));
        } else if (callback instanceof BleNotifyCallback) {
            ((BleNotifyCallback) callback).onNotifySuccess();
        } else {
            ((BleIndicateCallback) callback).onIndicateSuccess();
        }
    }

    private void enableFailed(String key, Object callback, BleException exception) {
        // The callback is always one of the two types, so anything that is not a notify callback
        // is treated as indicate.
        if (callback instanceof BleNotifyCallback) {
            notifyCallbacks.remove(key);
            manager.post(() -> ((BleNotifyCallback) callback).onNotifyFailure(exception));
        } else {
            indicateCallbacks.remove(key);
            manager.post(() -> ((BleIndicateCallback) callback).onIndicateFailure(exception));
        }
    }

    private void onChanged(BluetoothGattCharacteristic characteristic, byte[] data) {
        String key = key(characteristic);
        // Both maps are checked, so a characteristic registered for notify and indicate delivers
        // to both.
        BleNotifyCallback notifyCallback = notifyCallbacks.get(key);
        if (notifyCallback != null) {
            notifyCallback.onCharacteristicChanged(data);
        }
        BleIndicateCallback indicateCallback = indicateCallbacks.get(key);
        if (indicateCallback != null) {
            indicateCallback.onCharacteristicChanged(data);
        }
    }

    /** Stops notify or indicate; true when the system took the request. */
    boolean disableNotification(String uuidService, String uuidCharacteristic) {
        BluetoothGattCharacteristic characteristic = find(uuidService, uuidCharacteristic);
        if (characteristic == null) {
            return false;
        }
        String key = key(characteristic);
        // Callbacks are removed first, so no more data is delivered; a pending enable's timeout is
        // cancelled and its callback hears nothing.
        notifyCallbacks.remove(key);
        indicateCallbacks.remove(key);
        Object pending = descriptorCallbacks.remove(key);
        if (pending != null) {
            cancelTimeout(pending);
        }
        boolean success = gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            // &= does not short-circuit, so the descriptor write is tried even when the local
            // switch failed; with no descriptor, only the local switch counts.
            success &= writeDescriptor(descriptor, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return success;
    }

    // ---------------------------------------------------------------- write / read / rssi / mtu

    void write(String uuidService, String uuidWrite, List<byte[]> packets, BleWriteCallback callback) {
        BluetoothGattCharacteristic characteristic = find(uuidService, uuidWrite);
        // Either write property qualifies; writeCharacteristic later picks the write type.
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (characteristic == null || (characteristic.getProperties() & writable) == 0) {
            manager.post(() -> callback.onWriteFailure(other("this characteristic not support write!")));
            return;
        }
        WriteTask task = new WriteTask(characteristic, packets, callback);
        writeTasks.put(key(characteristic), task);
        // packets must hold at least one entry, since writeNext reads packets.get(next) at once.
        task.writeNext();
    }

    private void onWritten(BluetoothGattCharacteristic characteristic, int status) {
        WriteTask task = writeTasks.get(key(characteristic));
        if (task != null) {
            task.onWritten(status);
        }
    }

    /** The packets of one write, sent one at a time: the next goes once the last is answered. */
    private final class WriteTask {
        private final BluetoothGattCharacteristic characteristic;
        private final List<byte[]> packets;
        private final BleWriteCallback callback;
        /**
         * Index of the packet being written, which is also the count already confirmed.
         */
        private int next;

        WriteTask(BluetoothGattCharacteristic characteristic, List<byte[]> packets, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.packets = packets;
            this.callback = callback;
        }

        void writeNext() {
            // Each packet gets its own operate timeout.
            startTimeout(callback, () -> fail(timeout()));
            if (!writeCharacteristic(characteristic, packets.get(next))) {
                cancelTimeout(callback);
                fail(new BleException(BleException.ERROR_CODE_GATT, "gatt writeCharacteristic fail"));
            }
        }

        /**
         * With 3 packets, the first answer makes next 1, reports (1, 3, first packet) and writes
         * the second. The third answer makes next 3, removes the task and reports (3, 3, third
         * packet).
         */
        void onWritten(int status) {
            cancelTimeout(callback);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new BleException(BleException.ERROR_CODE_GATT, "write status: " + status));
                return;
            }
            byte[] packet = packets.get(next);
            next++;
            if (next >= packets.size()) {
                // Removed before onWriteSuccess, so a write started from inside that call keeps
                // its own entry.
                writeTasks.remove(key(characteristic));
            }
            callback.onWriteSuccess(next, packets.size(), packet);
            // Stops if the callback began another write on this characteristic and replaced this
            // task.
            if (next < packets.size() && writeTasks.get(key(characteristic)) == this) {
                writeNext();
            }
        }

        private void fail(BleException exception) {
            // Removes the entry only if it is still this task, leaving a newer write alone.
            if (writeTasks.get(key(characteristic)) == this) {
                writeTasks.remove(key(characteristic));
            }
            manager.post(() -> callback.onWriteFailure(exception));
        }
    }

    void read(String uuidService, String uuidRead, BleReadCallback callback) {
        BluetoothGattCharacteristic characteristic = find(uuidService, uuidRead);
        if (characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            manager.post(() -> callback.onReadFailure(other("this characteristic not support read!")));
            return;
        }
        String key = key(characteristic);
        // One pending read per key; a second read on the same characteristic replaces the first's
        // callback.
        readCallbacks.put(key, callback);
        startTimeout(callback, () -> {
            readCallbacks.remove(key);
            // Called directly, since the timeout already runs on the manager's handler.
            callback.onReadFailure(timeout());
        });
        if (!gatt.readCharacteristic(characteristic)) {
            readCallbacks.remove(key);
            cancelTimeout(callback);
            manager.post(() -> callback.onReadFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt readCharacteristic fail")));
        }
    }

    private void onRead(BluetoothGattCharacteristic characteristic, byte[] data, int status) {
        // Removed on answer, so an answer after a timeout finds nothing.
        BleReadCallback callback = readCallbacks.remove(key(characteristic));
        if (callback == null) {
            return;
        }
        cancelTimeout(callback);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onReadSuccess(data);
        } else {
            callback.onReadFailure(new BleException(BleException.ERROR_CODE_GATT, "read status: " + status));
        }
    }

    void readRssi(BleRssiCallback callback) {
        // A single slot: a second readRssi replaces the first callback.
        rssiCallback = callback;
        startTimeout(callback, () -> {
            rssiCallback = null;
            callback.onRssiFailure(timeout());
        });
        if (!gatt.readRemoteRssi()) {
            rssiCallback = null;
            cancelTimeout(callback);
            manager.post(() -> callback.onRssiFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt readRemoteRssi fail")));
        }
    }

    private void onRssi(int rssi, int status) {
        BleRssiCallback callback = rssiCallback;
        // The slot is emptied before calling back, so the callback may start the next read.
        rssiCallback = null;
        if (callback == null) {
            return;
        }
        cancelTimeout(callback);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onRssiSuccess(rssi);
        } else {
            callback.onRssiFailure(new BleException(BleException.ERROR_CODE_GATT, "read rssi status: " + status));
        }
    }

    void setMtu(int mtu, BleMtuChangedCallback callback) {
        // Same single-slot pattern as RSSI.
        mtuCallback = callback;
        startTimeout(callback, () -> {
            mtuCallback = null;
            callback.onSetMTUFailure(timeout());
        });
        if (!gatt.requestMtu(mtu)) {
            mtuCallback = null;
            cancelTimeout(callback);
            manager.post(() -> callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt requestMtu fail")));
        }
    }

    private void onMtu(int mtu, int status) {
        BleMtuChangedCallback callback = mtuCallback;
        mtuCallback = null;
        if (callback == null) {
            return;
        }
        cancelTimeout(callback);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callback.onMtuChanged(mtu);
        } else {
            callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_GATT, "set mtu status: " + status));
        }
    }

    // ---------------------------------------------------------------- helpers

    private BluetoothGattCharacteristic find(String uuidService, String uuidCharacteristic) {
        // Null before services are discovered or when either UUID is absent; a malformed UUID
        // string throws IllegalArgumentException.
        BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
        return service != null ? service.getCharacteristic(UUID.fromString(uuidCharacteristic)) : null;
    }

    private static String key(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString();
    }

    @SuppressWarnings("deprecation")
    private boolean writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        // From Android 13 the value goes with the call and the result is a status code; before
        // that it is set on the descriptor first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
        }
        descriptor.setValue(value);
        return gatt.writeDescriptor(descriptor);
    }

    @SuppressWarnings("deprecation")
    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        // Prefers a write with response: a characteristic with both properties gets
        // WRITE_TYPE_DEFAULT, and one with only PROPERTY_WRITE_NO_RESPONSE gets
        // WRITE_TYPE_NO_RESPONSE.
        int writeType = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return gatt.writeCharacteristic(characteristic, value, writeType) == BluetoothStatusCodes.SUCCESS;
        }
        characteristic.setWriteType(writeType);
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    private void startTimeout(Object callback, Runnable onTimeout) {
        // Any earlier timeout of this callback is cancelled first.
        cancelTimeout(callback);
        Runnable runnable = () -> {
            // Removes itself from the map before running onTimeout, so onTimeout may start a new
            // timeout for the same callback.
            timeouts.remove(callback);
            onTimeout.run();
        };
        timeouts.put(callback, runnable);
        // Fires getOperateTimeout milliseconds later unless cancelTimeout removes it: with 5000,
        // the failure comes 5 s after the call.
        manager.handler().postDelayed(runnable, manager.getOperateTimeout());
    }

    private void cancelTimeout(Object callback) {
        // Does nothing when no timeout is pending.
        Runnable runnable = timeouts.remove(callback);
        if (runnable != null) {
            manager.handler().removeCallbacks(runnable);
        }
    }

    private static BleException timeout() {
        return new BleException(BleException.ERROR_CODE_TIMER, "Timeout Exception Occurred!");
    }

    private static BleException other(String description) {
        return new BleException(BleException.ERROR_CODE_OTHER, description);
    }
}
