/*
 * Holds one notification message with every field a String, including the read flag and both
 * timestamps; Serializable.
 */
package com.pelsavio.xfj.notify.model

import java.io.Serializable

data class NotifyMessage(
    val content: String,
    val createTime: String,
    val isRead: String,
    val title: String,
    val type: String,
    val updateTime: String,
    val url: String,
    val userId: String
) : Serializable
