package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * 设备历史数据分页模型
 */
data class DeviceHistoryList(
    val pageNo: Int,
    val pageSize: Int,
    val size: Int,
    val total: Int,
    val pages: Int,
    val list: List<AirHistory>
) : Serializable
