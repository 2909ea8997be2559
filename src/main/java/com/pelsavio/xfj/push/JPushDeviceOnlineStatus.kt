/*
 * Pairs a device id with its online status string.
 */
package com.pelsavio.xfj.push

data class JPushDeviceOnlineStatus(val status: String, val deviceId: String)
