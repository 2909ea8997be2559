/*
 * Carries a failure code, one of the three ERROR_CODE constants, and a description to the failure
 * methods of the BLE callbacks. It is a Serializable value and not a Throwable, so it is passed as
 * an argument, never thrown.
 */
package org.ralvanix.di.ble.fastble.exception;

import java.io.Serializable;

/**
 * Why a BLE operation failed: a code and a readable description.
 */
public class BleException implements Serializable {

    /** The operation got no answer within the operate or connect timeout. */
    public static final int ERROR_CODE_TIMER = 100;
    /** The GATT layer refused the operation or answered with a failure status. */
    public static final int ERROR_CODE_GATT = 101;
    /** Anything else: Bluetooth off, device not connected, characteristic missing… */
    public static final int ERROR_CODE_OTHER = 102;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        // For example, code 100 with description "timeout" gives BleException { code=100,
        // description='timeout' }.
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}
