/*
 * Holds one integer RSSI level for network signal strength.
 */
package com.pelsavio.xfj.device.model

data class NetworkDataInfo(
    val rssiLevel: Int
)
