package com.pelsavio.xfj.device.model

import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceError
import java.io.Serializable
import java.util.HashMap

/**
 * 后台返回的设备模型
 */
data class DeviceInfo(
    val deviceId: String = "",//设备id
    var deviceName: String = "",//设备名
    val sort: Int,//设备排序
    var online: String = "00",//设备是否在线
    var open: String = "00",//设备是否打开
    val model: String = "",//模式
    var airQuality: String = "0",//空气质量
    val bind: Int,//是否绑定设备
    var deviceErrorDataList: MutableList<MqttDeviceError> = mutableListOf(),
    val deviceErrorDataVO: DeviceError,//错误码
    val deviceType: String = "",//设备类型
    val seriesType: String = "",//系列类型
    val remoteDeviceId: String = "",//远程设备id
    val netType: String = "",//网络类型
    var deviceIcon: String? = "",
    var deviceErrorHashMap: HashMap<String, MqttDeviceError>?

) : Serializable
