package org.ralvanix.di.ble.fastble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device found by a scan or made from a BluetoothDevice, with what its advertisement said.
 */
public class BleDevice implements Parcelable {

    private final BluetoothDevice device;
    private final String advertisedName;
    private final byte[] scanRecord;
    private final int rssi;

    public BleDevice(BluetoothDevice device) {
        this(device, null, null, 0);
    }

    public BleDevice(BluetoothDevice device, String advertisedName, byte[] scanRecord, int rssi) {
        this.device = device;
        this.advertisedName = advertisedName;
        this.scanRecord = scanRecord;
        this.rssi = rssi;
    }

    protected BleDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        advertisedName = in.readString();
        scanRecord = in.createByteArray();
        rssi = in.readInt();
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
        return device != null ? device.getAddress() : null;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * The raw advertisement bytes, or null when the device was not found by a scan.
     */
    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeString(advertisedName);
        dest.writeByteArray(scanRecord);
        dest.writeInt(rssi);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
