/*
 * Carries a device's sleep temperature as an optional string, in a Java-serializable data class.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class KtDeviceConfig(
    //睡眠温度
    val sleepTemperature: String?
) : Serializable
