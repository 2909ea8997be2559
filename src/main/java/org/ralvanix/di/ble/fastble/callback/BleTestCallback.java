/*
 * Declares a one-method callback interface that hands implementers a BleDevice.
 */
package org.ralvanix.di.ble.fastble.callback;

import org.ralvanix.di.ble.fastble.data.BleDevice;

public interface BleTestCallback {
    void onTestFinish(BleDevice bleDevice);
}
