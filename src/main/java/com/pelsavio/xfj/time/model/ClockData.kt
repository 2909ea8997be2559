/*
 * Holds one clock record as returned in getClockData's list. Every field is a string defaulting to
 * empty. status is the only mutable field, and Serializable lets an instance go through Java
 * serialization.
 */
package com.pelsavio.xfj.time.model

import java.io.Serializable

data class ClockData(val id: String = "",
                     val createTime: String = "",
                     val updateTime: String = "",
                     val userId: String = "",
                     val ownerId: String = "",
                     val ownerType: String = "",
                     val name: String = "",
                     val weekDay: String = "",
                     val isRepeat: String = "",
                     val turnOnTime: String = "",
                     val turnOffTime: String = "",
                     var status: String = "") : Serializable
