/*
 * Singleton BLE central that wraps the Android Bluetooth adapter and keeps one BleBluetooth per
 * device MAC in bleBluetoothMap, which does the per-connection GATT work. init binds the
 * application, adapter and main-looper handler, and the setters tune retries, timeouts and write
 * packet size. Scan results arrive from the system scanner and are posted to the main handler,
 * where onDeviceFound filters them by name and MAC. finishScan ends a scan exactly once, whether
 * it is triggered by cancel, timeout or failure. Every operation first looks up a connected
 * BleBluetooth. If there is none, the failure goes back through the callback via post, so it is
 * never delivered synchronously.
 */
package org.ralvanix.di.ble.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import org.ralvanix.di.ble.fastble.callback.BleGattCallback;
import org.ralvanix.di.ble.fastble.callback.BleIndicateCallback;
import org.ralvanix.di.ble.fastble.callback.BleMtuChangedCallback;
import org.ralvanix.di.ble.fastble.callback.BleNotifyCallback;
import org.ralvanix.di.ble.fastble.callback.BleReadCallback;
import org.ralvanix.di.ble.fastble.callback.BleRssiCallback;
import org.ralvanix.di.ble.fastble.callback.BleScanAndConnectCallback;
import org.ralvanix.di.ble.fastble.callback.BleScanCallback;
import org.ralvanix.di.ble.fastble.callback.BleWriteCallback;
import org.ralvanix.di.ble.fastble.data.BleDevice;
import org.ralvanix.di.ble.fastble.exception.BleException;
import org.ralvanix.di.ble.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE central: scans, connects and talks to devices over the system Bluetooth API. Every callback
 * is delivered on the main thread.
 */
public class BleManager {

    /**
     * Tag used by log for every debug message.
     */
    static final String TAG = "DiBle";

    /**
     * Eagerly created, so all callers share one scan state and one connection map.
     */
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    /**
     * Null until init runs, or when the system returns no BluetoothManager; isBlueEnable and
     * isSupportBle then report Bluetooth as unavailable.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created in init, and also lazily by handler() so posting works before init.
     */
    private Handler mainHandler;
    /**
     * Default rule from an empty builder. Filters and timeout are read once per scan, but
     * matchesName reads this field on every result, so replacing it mid-scan changes name matching
     * for later results.
     */
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    /** Devices being connected or connected, by MAC address. */
    private final Map<String, BleBluetooth> bleBluetoothMap = new LinkedHashMap<>();

    /**
     * Read only by log; when false, nothing is written.
     */
    private boolean enableLog;
    /**
     * Read by BleBluetooth through getReConnectCount and getReConnectInterval; clamped to zero or
     * more by setReConnectCount.
     */
    private int reConnectCount;
    private long reConnectInterval;
    /**
     * Default packet size in bytes for split writes; setSplitWriteNum keeps it positive.
     */
    private int splitWriteNum = 20;
    /**
     * Passed on through getConnectOverTime; setConnectOverTime stores it without any check.
     */
    private long connectOverTime = 10000;
    /**
     * Passed on through getOperateTimeout; setOperateTimeout stores it without any check.
     */
    private int operateTimeout = 5000;

    /**
     * True from a successful scan start until finishScan or destroy; it rejects a second scan and
     * makes late results drop.
     */
    private boolean scanning;
    /**
     * Owned by the running scan and cleared in finishScan, so a finished scan reports to its
     * caller only once.
     */
    private BleScanCallback scanCallback;
    /**
     * One entry per MAC, cleared at each scan start and copied when the scan finishes.
     */
    private final List<BleDevice> scanResults = new ArrayList<>();
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly this pending timeout.
     */
    private final Runnable scanTimeout = this::finishScan;
    /**
     * The same instance goes to startScan and stopScan, because the system identifies the scan to
     * stop by its callback object.
     */
    private final ScanCallback leScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Hops to the main thread so scanResults and scanning are only touched there.
            post(() -> onDeviceFound(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each batched result is posted separately and goes through the same filtering as a
            // single result.
            for (ScanResult result : results) {
                post(() -> onDeviceFound(result));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan still ends through finishScan, so the caller gets onScanFinished with
            // whatever was collected.
            log("scan failed: " + errorCode);
            post(BleManager.this::finishScan);
        }
    };

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
        // getSystemService may return null, which leaves the adapter null.
        BluetoothManager bluetoothManager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public BleManager enableLogUtil(boolean enable) {
        // Returns this so the setters can be chained.
        enableLog = enable;
        return this;
    }

    /**
     * A failed connect is tried again up to count times, interval ms apart.
     */
    public BleManager setReConnectCount(int count, long interval) {
        // Negative values become zero; for example, setReConnectCount(-1, 500) gives no retries
        // and keeps the 500 interval.
        reConnectCount = Math.max(count, 0);
        reConnectInterval = Math.max(interval, 0);
        return this;
    }

    /**
     * Packet size in bytes of a split write.
     */
    public BleManager setSplitWriteNum(int num) {
        // Zero or negative values are ignored and the previous size stays.
        if (num > 0) {
            splitWriteNum = num;
        }
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        operateTimeout = timeout;
        return this;
    }

    public boolean isSupportBle() {
        // Needs init to have run, an adapter and the system BLE feature, all three.
        return context != null && bluetoothAdapter != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public void enableBluetooth() {
        if (bluetoothAdapter != null) {
            // Uses the deprecated adapter call and ignores whether the system accepted the
            // request.
            bluetoothAdapter.enable();
        }
    }

    @SuppressWarnings({"deprecation", "MissingPermission"})
    public void disableBluetooth() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.disable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        // The new rule's filters and timeout apply from the next scan.
        scanRuleConfig = config;
    }

    // ---------------------------------------------------------------- scan

    @SuppressWarnings("MissingPermission")
    public void scan(BleScanCallback callback) {
        // The scanner is only asked for when Bluetooth is on; otherwise it stays null and the scan
        // is refused.
        BluetoothLeScanner scanner = isBlueEnable() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        // A second scan while one runs is refused with onScanStarted(false) and does not replace
        // the running scan's callback.
        if (scanning || scanner == null) {
            post(() -> callback.onScanStarted(false));
            return;
        }
        scanning = true;
        scanCallback = callback;
        scanResults.clear();
        // Posted before startScan; because the handler runs posts in order, onScanStarted always
        // reaches the caller before any onScanning.
        post(() -> callback.onScanStarted(true));
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(buildScanFilters(), settings, leScanCallback);
        log("scan started");
        // A timeout of zero or less lets the scan run until cancelScan or a scan failure.
        if (scanRuleConfig.getScanTimeOut() > 0) {
            handler().postDelayed(scanTimeout, scanRuleConfig.getScanTimeOut());
        }
    }

    /**
     * Scans with the rule until the first matching device, then connects to it.
     */
    public void scanAndConnect(BleScanAndConnectCallback callback) {
        // Wraps the caller's callback so the first match stops the scan and the finish triggers
        // the connect.
        scan(new BleScanCallback() {
            private BleDevice found;

            @Override
            public void onScanStarted(boolean success) {
                callback.onScanStarted(success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Only the first match is kept. cancelScan sets scanning to false right away, so
                // onDeviceFound drops any later results.
                if (found == null) {
                    found = bleDevice;
                    cancelScan();
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // found is still null when the scan ended by timeout or failure before any match,
                // and then no connect follows.
                callback.onScanFinished(found);
                if (found != null) {
                    // The same callback also serves as the gatt callback for the connection.
                    connect(found, callback);
                }
            }
        });
    }

    public void cancelScan() {
        // Reports the collected results through onScanFinished; does nothing when no scan is
        // running.
        finishScan();
    }

    /** One filter per service UUID; null (every device) when the rule names none. */
    private List<ScanFilter> buildScanFilters() {
        UUID[] uuids = scanRuleConfig.getServiceUuids();
        // A null filter list makes startScan report every advertising device.
        if (uuids == null || uuids.length == 0) {
            return null;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // The system reports a device that matches any one of these filters, so several service
        // UUIDs widen the scan.
        for (UUID uuid : uuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        return filters;
    }

    private void onDeviceFound(ScanResult result) {
        // Results posted just before finishScan may still run afterwards; they are dropped here.
        if (!scanning) {
            return;
        }
        BleDevice bleDevice = convertBleDevice(result);
        // The name comes from the scan record and can be null.
        if (!matchesName(bleDevice.getName())) {
            return;
        }
        // Linear MAC check: the first sighting wins, and later sightings with a new RSSI are
        // ignored.
        for (BleDevice known : scanResults) {
            if (known.getMac().equals(bleDevice.getMac())) {
                return;
            }
        }
        scanResults.add(bleDevice);
        // Called directly, since this already runs on the main thread.
        scanCallback.onScanning(bleDevice);
    }

    private boolean matchesName(String name) {
        String[] names = scanRuleConfig.getDeviceNames();
        // With no names in the rule, every device passes, nameless ones included.
        if (names == null || names.length == 0) {
            return true;
        }
        if (name == null) {
            return false;
        }
        for (String wanted : names) {
            // Fuzzy matching is a case-sensitive substring test: wanted "Sensor" matches
            // "Sensor-01" when fuzzy, but only exactly "Sensor" otherwise.
            if (scanRuleConfig.isFuzzy() ? name.contains(wanted) : name.equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("MissingPermission")
    private void finishScan() {
        // Guards against finishing twice, for example when a timeout and a cancel both arrive.
        if (!scanning) {
            return;
        }
        scanning = false;
        // Without this, a stale timeout could fire during the next scan and end it early.
        handler().removeCallbacks(scanTimeout);
        // When Bluetooth is already off, the stopScan call is skipped.
        if (isBlueEnable()) {
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(leScanCallback);
            }
        }
        // The callback and a copy of the results are captured now, because a new scan() could
        // clear scanResults and replace scanCallback before the posted runnable runs.
        BleScanCallback callback = scanCallback;
        scanCallback = null;
        List<BleDevice> results = new ArrayList<>(scanResults);
        log("scan finished, " + results.size() + " device(s)");
        post(() -> callback.onScanFinished(results));
    }

    // ---------------------------------------------------------------- connection

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (!isBlueEnable()) {
            // Fails through the callback and returns null when Bluetooth is off.
            post(() -> callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable!")));
            return null;
        }
        // Any earlier object for this MAC is destroyed first, so the map holds at most one live
        // BleBluetooth per device.
        BleBluetooth old = bleBluetoothMap.remove(bleDevice.getMac());
        if (old != null) {
            old.destroy();
        }
        BleBluetooth bleBluetooth = new BleBluetooth(this, bleDevice);
        bleBluetoothMap.put(bleDevice.getMac(), bleBluetooth);
        log("connect " + bleDevice.getMac());
        return bleBluetooth.connect(callback);
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        // Needs init to have run. getRemoteDevice throws IllegalArgumentException for a malformed
        // address.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
        return connect(new BleDevice(device), callback);
    }

    public void disconnect(BleDevice bleDevice) {
        // Does nothing for a MAC that is not tracked.
        BleBluetooth bleBluetooth = bleBluetoothMap.get(bleDevice.getMac());
        if (bleBluetooth != null) {
            bleBluetooth.disconnect();
        }
    }

    public void disconnectAllDevice() {
        // Loops over a copy so entries removed from the map during disconnect don't break the
        // loop.
        for (BleBluetooth bleBluetooth : new ArrayList<>(bleBluetoothMap.values())) {
            bleBluetooth.disconnect();
        }
    }

    /**
     * Stops the scan and drops every connection without calling back.
     */
    public void destroy() {
        // Unlike finishScan, no onScanFinished is posted and the collected results are left as
        // they are.
        if (scanning) {
            scanning = false;
            scanCallback = null;
            handler().removeCallbacks(scanTimeout);
            if (isBlueEnable() && bluetoothAdapter.getBluetoothLeScanner() != null) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
            }
        }
        for (BleBluetooth bleBluetooth : new ArrayList<>(bleBluetoothMap.values())) {
            bleBluetooth.destroy();
        }
        // The map is cleared after each entry is destroyed, so later lookups report disconnected.
        bleBluetoothMap.clear();
    }

    public BleDevice convertBleDevice(BluetoothDevice bluetoothDevice) {
        return new BleDevice(bluetoothDevice);
    }

    public BleDevice convertBleDevice(ScanResult scanResult) {
        // The scan record can be missing, and then the device has a null name.
        ScanRecord record = scanResult.getScanRecord();
        return new BleDevice(scanResult.getDevice(),
                record != null ? record.getDeviceName() : null,
                scanResult.getRssi());
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> devices = new ArrayList<>();
        for (BleBluetooth bleBluetooth : bleBluetoothMap.values()) {
            // Devices still connecting are left out.
            if (bleBluetooth.getState() == BluetoothProfile.STATE_CONNECTED) {
                devices.add(bleBluetooth.getBleDevice());
            }
        }
        return devices;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = bleBluetoothMap.get(bleDevice.getMac());
        // Null when the device is not tracked.
        return bleBluetooth != null ? bleBluetooth.getGatt() : null;
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        BluetoothGatt gatt = getBluetoothGatt(bleDevice);
        return gatt != null ? gatt.getServices() : null;
    }

    public List<BluetoothGattCharacteristic> getBluetoothGattCharacteristics(BluetoothGattService service) {
        return service.getCharacteristics();
    }

    /**
     * One of BluetoothProfile.STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED.
     */
    public int getConnectState(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = bleBluetoothMap.get(bleDevice.getMac());
        // An untracked MAC is reported as disconnected.
        return bleBluetooth != null ? bleBluetooth.getState() : BluetoothProfile.STATE_DISCONNECTED;
    }

    public boolean isConnected(BleDevice bleDevice) {
        return getConnectState(bleDevice) == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnected(String mac) {
        BleBluetooth bleBluetooth = bleBluetoothMap.get(mac);
        return bleBluetooth != null && bleBluetooth.getState() == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean requestConnectionPriority(BleDevice bleDevice, int connectionPriority) {
        // False when the device is not connected or the request was not accepted.
        BleBluetooth bleBluetooth = connected(bleDevice);
        return bleBluetooth != null && bleBluetooth.requestConnectionPriority(connectionPriority);
    }

    // ---------------------------------------------------------------- operations

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        if (bleBluetooth == null) {
            // Posted so the failure arrives asynchronously, the same as a real GATT failure.
            post(() -> callback.onNotifyFailure(notConnected()));
        } else {
            bleBluetooth.enableNotify(uuidService, uuidNotify, callback);
        }
    }

    public void indicate(BleDevice bleDevice, String uuidService, String uuidIndicate, BleIndicateCallback callback) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        if (bleBluetooth == null) {
            post(() -> callback.onIndicateFailure(notConnected()));
        } else {
            bleBluetooth.enableIndicate(uuidService, uuidIndicate, callback);
        }
    }

    public boolean stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        // Both notify and indicate are turned off through the same disableNotification call.
        return bleBluetooth != null && bleBluetooth.disableNotification(uuidService, uuidNotify);
    }

    public boolean stopIndicate(BleDevice bleDevice, String uuidService, String uuidIndicate) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        return bleBluetooth != null && bleBluetooth.disableNotification(uuidService, uuidIndicate);
    }

    /**
     * With split, data longer than the split write number is sent in packets of that many bytes,
     * one after the other, each reported by onWriteSuccess.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, boolean split, BleWriteCallback callback) {
        // Empty or null data is refused before the connection is even checked.
        if (data == null || data.length == 0) {
            post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "the data to be written is empty")));
            return;
        }
        BleBluetooth bleBluetooth = connected(bleDevice);
        if (bleBluetooth == null) {
            post(() -> callback.onWriteFailure(notConnected()));
            return;
        }
        List<byte[]> packets = new ArrayList<>();
        // Splitting happens only when data is longer than one packet: 45 bytes at 20 give chunks
        // starting at 0, 20 and 40, sized 20, 20 and 5, while exactly 20 bytes stays one packet.
        if (split && data.length > splitWriteNum) {
            for (int start = 0; start < data.length; start += splitWriteNum) {
                int end = Math.min(start + splitWriteNum, data.length);
                byte[] packet = new byte[end - start];
                System.arraycopy(data, start, packet, 0, packet.length);
                packets.add(packet);
            }
        } else {
            // Unsplit data goes on as the caller's own array.
            packets.add(data);
        }
        // BleBluetooth sends the packets in list order.
        bleBluetooth.write(uuidService, uuidWrite, packets, callback);
    }

    public void read(BleDevice bleDevice, String uuidService, String uuidRead, BleReadCallback callback) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        if (bleBluetooth == null) {
            post(() -> callback.onReadFailure(notConnected()));
        } else {
            bleBluetooth.read(uuidService, uuidRead, callback);
        }
    }

    public void readRssi(BleDevice bleDevice, BleRssiCallback callback) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        if (bleBluetooth == null) {
            post(() -> callback.onRssiFailure(notConnected()));
        } else {
            bleBluetooth.readRssi(callback);
        }
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        BleBluetooth bleBluetooth = connected(bleDevice);
        if (bleBluetooth == null) {
            post(() -> callback.onSetMTUFailure(notConnected()));
        } else {
            bleBluetooth.setMtu(mtu, callback);
        }
    }

    // ---------------------------------------------------------------- internals

    private BleBluetooth connected(BleDevice bleDevice) {
        BleBluetooth bleBluetooth = bleBluetoothMap.get(bleDevice.getMac());
        // A device that is still connecting counts as not connected for every operation.
        return bleBluetooth != null && bleBluetooth.getState() == BluetoothProfile.STATE_CONNECTED ? bleBluetooth : null;
    }

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_OTHER, "This device not connect!");
    }

    /**
     * Called from package code when a connection object ends.
     */
    void removeBleBluetooth(BleBluetooth bleBluetooth) {
        String mac = bleBluetooth.getBleDevice().getMac();
        // Removes only if the map still holds this exact instance, so a stale connection replaced
        // by a newer connect to the same MAC cannot evict the newer one.
        if (bleBluetoothMap.get(mac) == bleBluetooth) {
            bleBluetoothMap.remove(mac);
        }
    }

    Context getContext() {
        return context;
    }

    Handler handler() {
        // Lazily created so post and the scan timeout work even if init was skipped.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    void post(Runnable runnable) {
        // Always asynchronous, even when called on the main thread.
        handler().post(runnable);
    }

    int getReConnectCount() {
        return reConnectCount;
    }

    long getReConnectInterval() {
        return reConnectInterval;
    }

    long getConnectOverTime() {
        return connectOverTime;
    }

    int getOperateTimeout() {
        return operateTimeout;
    }

    void log(String message) {
        if (enableLog) {
            Log.d(TAG, message);
        }
    }
}
