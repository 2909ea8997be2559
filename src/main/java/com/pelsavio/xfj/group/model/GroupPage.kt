/*
 * One page of user groups with its paging counters, as listUserGroup returns it.
 */
package com.pelsavio.xfj.group.model

import java.io.Serializable

data class GroupPage(
    val pageNo: Int,
    val pageSize: Int,
    val size: Int,
    val total: Int,
    val pages: Int,
    val list: List<Group>
) : Serializable
