/*
 * Mutable name, command and value, all nullable and null by default.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class KtCommonData(
    var name: String? = null,
    var command: String? = null,
    var value: String? = null
) : Serializable
