/*
 * Pairs a network type string with 4G and Wi-Fi details, either possibly null.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class NetworkDataInfo2(val netType: String, val netInfo4G: NetInfo4G?, val netInfoWiFi: NetInfoWiFi?) : Serializable
