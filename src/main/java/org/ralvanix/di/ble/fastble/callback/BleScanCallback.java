package org.ralvanix.di.ble.fastble.callback;

import org.ralvanix.di.ble.fastble.data.BleDevice;

import java.util.List;

/**
 * Progress of a scan, called on the main thread.
 */
public abstract class BleScanCallback {

    /**
     * false when Bluetooth is off or a scan is already running; nothing else follows then.
     */
    public abstract void onScanStarted(boolean success);

    /**
     * Once per device that matches the scan rule.
     */
    public abstract void onScanning(BleDevice bleDevice);

    /**
     * After the timeout or a cancel, with every device reported by onScanning.
     */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
