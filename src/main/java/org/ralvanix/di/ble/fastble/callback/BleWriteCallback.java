package org.ralvanix.di.ble.fastble.callback;

import org.ralvanix.di.ble.fastble.exception.BleException;

/**
 * Result of a write, called on the main thread.
 */
public abstract class BleWriteCallback {

    /**
     * Once per packet written: current counts from 1 to total, justWrite is that packet.
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    /**
     * A failed packet ends the write; the packets after it are not sent.
     */
    public abstract void onWriteFailure(BleException exception);
}
