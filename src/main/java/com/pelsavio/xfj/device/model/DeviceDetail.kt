package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * 设备详情
 */
data class DeviceDetail(
    val deviceName: String = "",
    val model: String = "",
    val pid: String,
    val mac: String = "",
    val bind: Int,
    val netType: String,
    val imei: String,
    val clockStatus : String,
    val deviceErrorDataVO: DeviceError,
    val mcuVersion: String,
    val netVersion: String,
    val createTime: String
): Serializable
