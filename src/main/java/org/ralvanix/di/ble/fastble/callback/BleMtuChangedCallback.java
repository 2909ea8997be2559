/*
 * Abstract receiver for a request to change the packet size: either a BleException explaining the
 * failure or the agreed MTU.
 */
package org.ralvanix.di.ble.fastble.callback;

import org.ralvanix.di.ble.fastble.exception.BleException;

/**
 * Result of an MTU request, called on the main thread.
 */
public abstract class BleMtuChangedCallback {

    public abstract void onSetMTUFailure(BleException exception);

    /**
     * The MTU the device agreed to, which may be lower than the one asked for.
     */
    public abstract void onMtuChanged(int mtu);
}
