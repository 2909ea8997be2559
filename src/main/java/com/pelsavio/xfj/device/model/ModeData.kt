/*
 * A named mode entry with a mutable selection flag; strings default empty.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class ModeData(
    val name: String = "",
    val mode: String = "",
    var isSelected: Boolean = false
) : Serializable
