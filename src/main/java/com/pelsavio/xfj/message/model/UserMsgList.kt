/*
 * One page of message summaries from getUserMsgListByPage; none of its fields has a default.
 */
package com.pelsavio.xfj.message.model

import java.io.Serializable

data class UserMsgList(
    val pageNo: Int,
    val pageSize: Int,
    val size: Int,
    val total: Int,
    val pages: Int,
    val list: List<MessageList>
) : Serializable
