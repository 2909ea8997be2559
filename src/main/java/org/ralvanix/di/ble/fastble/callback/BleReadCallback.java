/*
 * Abstract receiver for one characteristic read: the bytes in onReadSuccess, or the cause in
 * onReadFailure.
 */
package org.ralvanix.di.ble.fastble.callback;

import org.ralvanix.di.ble.fastble.exception.BleException;

/**
 * Result of reading a characteristic, called on the main thread.
 */
public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
