/*
 * Serializable group of devices, holding its name, sort order, owner ids and a device error
 * record.
 */
package com.pelsavio.xfj.home.model

import com.pelsavio.xfj.device.model.Device
import com.pelsavio.xfj.device.model.DeviceError
import java.io.Serializable

data class Group(
    val deviceVOList: List<Device>,
    val groupName: String,
    val sort: Int,
    val userGroupId: String,
    val userId: String,
    val deviceErrorDataVO: DeviceError
) : Serializable
