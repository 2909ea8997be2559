/*
 * Abstract receiver for an indication subscription: one success or failure result, then each value
 * the characteristic pushes arrives as raw bytes.
 */
package org.ralvanix.di.ble.fastble.callback;

import org.ralvanix.di.ble.fastble.exception.BleException;

/**
 * Result of enabling indications on a characteristic, and the values it then sends; main thread.
 */
public abstract class BleIndicateCallback {

    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
