package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * 计算新风量模型
 */
data class DeviceFreshAirVolume(
    val totalVolume: Int,//新风量
    val duration: Int,//新风量持续时长
    val freshAir: Boolean,
    val pattern: String = ""//模式
) : Serializable
