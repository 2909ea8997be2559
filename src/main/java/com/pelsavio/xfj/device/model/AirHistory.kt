/*
 * Serializable record of one device run: volume, pattern, wind, fresh-air flag, and begin and
 * finish time strings.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class AirHistory(
    val deviceId: String = "",
    val volume: Int,
    val pattern: String = "",
    val wind: String = "",
    val freshAir: Boolean,
    val beginTime: String = "",
    val finishTime: String = ""
) : Serializable
