package com.pelsavio.xfj.home.model

/**
 * 定位得到的地址：城市、区县与经纬度。city 与 area 在地址解析不到时为空。
 */
data class AddressInfo(
    val city: String?,
    val area: String?,
    val longitude: String,
    val latitude: String
)
