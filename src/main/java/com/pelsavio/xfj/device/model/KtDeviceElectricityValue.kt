/*
 * Pairs an electricity value with its date, both held as non-null strings.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class KtDeviceElectricityValue(
    val value: String,
    val date:String
) : Serializable
