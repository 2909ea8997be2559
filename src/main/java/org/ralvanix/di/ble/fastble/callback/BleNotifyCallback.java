/*
 * Abstract receiver for a notification subscription: one success or failure result, then each
 * value the characteristic pushes arrives as raw bytes.
 */
package org.ralvanix.di.ble.fastble.callback;

import org.ralvanix.di.ble.fastble.exception.BleException;

/**
 * Result of enabling notifications on a characteristic, and the values it then sends; main thread.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
