/*
 * An immutable, serializable record of cellular identifiers, location text and signal readings.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class NetInfo4G(
    val imei: String,
    val imsi: String,
    val location: String,
    val rssi: Int,
    val rssiLevel: Int
):Serializable
