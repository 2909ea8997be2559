package com.pelsavio.xfj.time.model

import java.io.Serializable

/**
 * 定时模式
 */
data class SceneClockData(
    val ownerId: String = "",
    val ownerType: String = "",
    val name :String = "",
    var status :String = "",
    val weekDay :String = "",
    val triggerTime :String = "",
    val open:String = "",
    val pattern :String = "",
    val wind :String = "",
    val id :String =""
): Serializable
