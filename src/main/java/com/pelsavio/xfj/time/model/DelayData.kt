/*
 * Holds string fields and two second counts as an immutable, serializable value.
 */
package com.pelsavio.xfj.time.model

import java.io.Serializable

/**
 * Only retainSeconds and totalSeconds have no defaults, so every constructor call must pass both.
 */
data class DelayData (
    val command: String = "",
    val createTime: String = "",
    val id: String = "",
    val isStop: String = "",
    val ownerId: String = "",
    val ownerType: String = "",
    val retainSeconds: Int,
    val startTime: String = "",
    val totalSeconds: Int,
    val updateTime: String = "",
    val userId: String = ""
): Serializable
