package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * description: 分享给他人的用户
 */
data class SharingUser(
    val sharingId: String = "",
    val tel: String = "",
    val guestStatus: Int,
) : Serializable
