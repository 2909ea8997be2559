/*
 * Callbacks that JPushReceiver invokes for device status, device error and online-status pushes,
 * each receiving the parsed payload object.
 */
package com.pelsavio.xfj.push;

import com.pelsavio.xfj.device.model.DeviceError;
import com.pelsavio.xfj.device.model.DeviceStatus;

public interface JPushStatusListener {
    void deviceStatus(DeviceStatus deviceStatus);
    void deviceErrorStatus(DeviceError deviceError);
    void deviceOnlineStatus(JPushDeviceOnlineStatus jPushDeviceOnlineStatus);
}
