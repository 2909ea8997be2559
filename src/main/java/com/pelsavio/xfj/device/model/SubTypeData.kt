package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * description: 小类型的数据
 */
data class SubTypeData(
    val id: String = "",
    val createTime: String = "",
    val updateTime: String = "",
    val deviceType: String = "",
    val subType: String = "",
    val series: String = "",
    val customData: String = ""
) : Serializable
