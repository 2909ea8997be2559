/*
 * Describes one device module by its type and its remaining cycle time as an integer.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class KtDeviceModule(
    //模块类型
    val moduleType: String,
    //剩余周期时间
    val remainingCycleTime: Int
) : Serializable
