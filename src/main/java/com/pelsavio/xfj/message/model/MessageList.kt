/*
 * One serializable entry of UserMsgList.list; isRead is kept as a String.
 */
package com.pelsavio.xfj.message.model

import java.io.Serializable

data class MessageList(
    val msgId: String = "",
    val title: String = "",
    val type: String = "",
    val isRead: String = "",
    val createTime: String = ""
) : Serializable
