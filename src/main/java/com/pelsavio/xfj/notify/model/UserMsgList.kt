/*
 * Holds one page of messages with its paging numbers; size, total and pages are strings.
 */
package com.pelsavio.xfj.notify.model

import java.io.Serializable

data class UserMsgList(val pageNo: Int,
    val pageSize: Int,
    val size: String,
    val total: String,
    val pages: String,
    val list: List<NotifyMessage>) : Serializable
