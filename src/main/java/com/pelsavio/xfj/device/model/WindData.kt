package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * description: 风速数据
 */
data class WindData(
    val name: String = "",
    val speed: String = "",
    var isSelected: Boolean = false
)  : Serializable
