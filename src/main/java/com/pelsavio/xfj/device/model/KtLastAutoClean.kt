/*
 * Records when the last successful self-clean happened, held as a non-null string.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class KtLastAutoClean(
    //最后一次自清洁成功 时间
    val successTime: String
) : Serializable
