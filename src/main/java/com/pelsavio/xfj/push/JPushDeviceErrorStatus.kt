/*
 * Pairs a device id with an error status string from push.
 */
package com.pelsavio.xfj.push

data class JPushDeviceErrorStatus(
    val status: String,
    val deviceId: String
)
