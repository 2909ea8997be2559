/*
 * Holds the user record returned by register, login and getUserProfileById.
 */
package com.pelsavio.xfj.profile.model

import java.io.Serializable

/**
 * All fields default to empty strings.
 */
data class UserProfile(
    val id: String = "",
    val username: String = "",
    val nickname: String = "",
    val tel: String = "",
    val passwd: String = "",
    val address: String = "",
    val createTime: String = "",
    val updateTime: String = ""
) : Serializable
