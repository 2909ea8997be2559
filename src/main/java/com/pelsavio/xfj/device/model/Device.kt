/*
 * Holds one device's reported state as an immutable value that Java serialization can write whole.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * Only meshCycle, sort, deviceErrorDataVO, bind and groupNames lack defaults; DeviceError must
 * also be Serializable, or serializing a Device throws.
 */
data class Device(
    val airQuality: String = "",
    val deviceId: String = "",
    val deviceName: String = "",
    val meshCycle: Int,
    val instruction: String = "",
    val mac: String = "",
    val model: String = "",
    val online: String = "",
    val open: String = "",
    val openTime: String = "",
    val sort: Int,
    val version: String = "",
    val deviceErrorDataVO: DeviceError,
    val longitude: String = "",
    val latitude: String = "",
    val bind: Boolean,
    val groupNames: List<String>
) : Serializable{

}
