/*
 * Holds one page of DeviceInfo items plus its paging counts, serializable whole.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class DevicePage(
    val pageNo: Int,
    val pageSize: Int,
    val size: Int,
    val total: Int,
    val pages: Int,
    val list: List<DeviceInfo>,
) : Serializable
