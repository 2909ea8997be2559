package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * description: 开关数据
 */
data class SwitchData(
    val name: String = "",
    val switch: String = "",
    var isOpen: Boolean = false,
): Serializable
