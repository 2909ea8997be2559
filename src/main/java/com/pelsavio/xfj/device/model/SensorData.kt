package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * description: 传感器数据
 */
data class SensorData(
    val name: String = "",
    val sensor: String = "",
    var value: String = "--",
    var level: Int,
): Serializable
