package com.pelsavio.xfj.device.model

import java.io.Serializable

/**
 * 设备异常结果
 */
data class DeviceError(
    //设备编号
    val deviceId: String = "",
    //设备类型
    val deviceType: String = "",
    //电机故障
    val motorError: String = "",
    //风机故障
    val exhaustError: String = "",
    //步进电机故障
    val stepError: String = "",
    //PM25模块故障
    val pm25Error: String = "",
    //二氧化碳模块故障
    val co2Error: String = "",
    //温度模块故障
    val temperatureError: String = "",
    //大门模块故障
    val mainDoorError: String = "",
    //盒子模块故障
    val powerDisplayError: String = "",
    //甲醛模块故障
    val formaldehydeError: String = "",
    //温湿度模块故障
    val temperatureHumidityError: String = "",
    //异常信息汇总
    val errorInfo: String = "",
    //是否有故障
    val error: Boolean = false
): Serializable
