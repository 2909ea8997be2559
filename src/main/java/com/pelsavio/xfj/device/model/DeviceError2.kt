/*
 * Serializable data record for one device fault, whose five String fields all lack defaults and so
 * must each be supplied.
 */
package com.pelsavio.xfj.device.model

import java.io.Serializable

data class DeviceError2(
    val deviceId: String, //异常设备
    val type: String, //异常类型
    val code: String, //故障码
    val status: String,
    val desc: String
):Serializable
