/*
 * Holds a device's room size and air-change figures; only deviceId has a default.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class DeviceRoomInfo(
    val deviceId: String = "",
    val area: Float,
    val height: Float,
    val roomVolume: Float,
    val airChangeTimes: Float
) : Serializable
