/*
 * A named feature whose mutable value shows "--" until it is set.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class FeatureData(
    val name: String = "",
    val feature: String = "",
    var value: String = "--"
) : Serializable
