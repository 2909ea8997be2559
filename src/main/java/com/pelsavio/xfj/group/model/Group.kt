/*
 * One user group entry: its id, name, sort order and device count.
 */
package com.pelsavio.xfj.group.model

import java.io.Serializable

data class Group(
    val groupId: String = "",
    val sort: Int,
    val groupName: String = "",
    val deviceCount: Int
) : Serializable
