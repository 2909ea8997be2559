/*
 * Abstract receiver for one signal-strength read: the value in onRssiSuccess, or a BleException in
 * onRssiFailure.
 */
package org.ralvanix.di.ble.fastble.callback;

import org.ralvanix.di.ble.fastble.exception.BleException;

/**
 * Result of reading the signal strength of a connected device, called on the main thread.
 */
public abstract class BleRssiCallback {

    public abstract void onRssiFailure(BleException exception);

    public abstract void onRssiSuccess(int rssi);
}
