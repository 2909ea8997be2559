/*
 * An immutable, serializable record of Wi-Fi signal readings, router IP, MAC and SSID.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class NetInfoWiFi(
    val rssiLevel: Int,
    val rssi: Int,
    val routerIp: String,
    val wifiMac: String,
    val ssid: String
):Serializable
