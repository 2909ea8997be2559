/*
 * Pairs an integer electricity reading with an integer unit code in one serializable value.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class KtDeviceElectricity(
    val electricity: Int,
    val unit:Int
) : Serializable
