/*
 * Adds scan progress to the connect callbacks, so a single receiver follows both the scan and the
 * connect to the device it found; onScanStarted reports whether the scan began.
 */
package org.ralvanix.di.ble.fastble.callback;

import org.ralvanix.di.ble.fastble.data.BleDevice;

/**
 * A scan that stops at the first matching device and connects to it; main thread.
 */
public abstract class BleScanAndConnectCallback extends BleGattCallback {

    public abstract void onScanStarted(boolean success);

    /**
     * The device that will be connected, or null when none matched before the timeout (then no
     * connect follows).
     */
    public abstract void onScanFinished(BleDevice scanResult);
}
