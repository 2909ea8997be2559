/*
 * Serializable message detail returned by getUserMsgContent; every field defaults to an empty
 * string.
 */
package com.pelsavio.xfj.message.model

import java.io.Serializable

data class MessageContent(
    val title: String = "",
    val content: String = "",
    val type: String = "",
    val url: String = "",
    val createTime: String = "",
    val pubUserId: String = ""
) : Serializable
