/*
 * Holds four nullable, mutable string fields, all null by default; serializable.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class KtMesh(
    var type: String? = null,
    var name: String? = null,
    var time: String? = null,
    var url: String? = null
):Serializable
