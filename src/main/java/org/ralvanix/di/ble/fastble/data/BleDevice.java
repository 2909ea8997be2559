/*
 * Immutable holder that pairs a BluetoothDevice with the advertised name and signal strength seen
 * when the device was found. The name and MAC come from the BluetoothDevice when one is present.
 */
package org.ralvanix.di.ble.fastble.data;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by a scan or made from a BluetoothDevice, with what its advertisement said.
 */
public class BleDevice {

    private final BluetoothDevice device;
    private final String advertisedName;
    private final int rssi;

    public BleDevice(BluetoothDevice device) {
        // Without advertisement data, getName depends only on the system name and returns null
        // when that is missing, and getRssi returns 0.
        this(device, null, 0);
    }

    public BleDevice(BluetoothDevice device, String advertisedName, int rssi) {
        this.device = device;
        this.advertisedName = advertisedName;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The system's name of the device, or the name it advertised when the system has none.
     */
    public String getName() {
        String name = device != null ? device.getName() : null;
        return name != null ? name : advertisedName;
    }

    public String getMac() {
        // Null when no BluetoothDevice was given.
        return device != null ? device.getAddress() : null;
    }

    public int getRssi() {
        return rssi;
    }
}
