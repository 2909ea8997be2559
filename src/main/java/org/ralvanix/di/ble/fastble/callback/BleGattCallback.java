/*
 * Abstract receiver that follows one connection from start to end: the attempt beginning, then its
 * failure or success, and later a disconnect. Success comes with the BluetoothGatt, so the caller
 * can reach characteristics through it, and a disconnect says whether the app caused it.
 */
package org.ralvanix.di.ble.fastble.callback;

import android.bluetooth.BluetoothGatt;

import org.ralvanix.di.ble.fastble.data.BleDevice;
import org.ralvanix.di.ble.fastble.exception.BleException;

/**
 * Result of a connect, called on the main thread.
 */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    /**
     * Called once the last retry has failed or timed out.
     */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /**
     * Called once the services are discovered, so characteristics can be used right away.
     */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * isActiveDisConnected is true when the app itself called disconnect.
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
