/*
 * Builds one readable fault message from a device error record. It checks each error field in a
 * fixed order. Every field whose value is exactly "10" adds its fault text, and the texts are
 * joined with the "、" separator. The device model matters only for the two motor faults, whose
 * labels depend on it.
 */
package com.pelsavio.xfj.util

import com.pelsavio.xfj.device.model.DeviceError

object DeviceStatusUtil {

    /**
     * Returns an empty string when the record is null or no field equals "10". For example, if
     * motorError and co2Error are both "10", the result is the motor text, then "、", then the CO2
     * text. Any other value, such as "1" or null, adds nothing.
     */
    fun getErrorData(model: String, deviceErrorDataVO: DeviceError?): String {
        val errorData = StringBuilder()
        if (deviceErrorDataVO == null) {
            return errorData.toString()
        }
        if (deviceErrorDataVO.powerDisplayError == "10") {
            // The separator is added only before the second and later entries, so the message
            // never starts with "、".
            if (errorData.toString().isNotEmpty()) {
                errorData.append("、")
            }
            errorData.append("电源板与显示板之间通讯故障")
        }
        if (deviceErrorDataVO.motorError == "10") {
            if (errorData.toString().isNotEmpty()) {
                errorData.append("、")
            }
            // For model EH-7G650, motorError maps to the exhaust-motor text and exhaustError to
            // the fresh-air text. Every other model uses the opposite mapping.
            if (model == "EH-7G650") {
                errorData.append("排风电机故障")
            } else {
                errorData.append("新风电机故障")
            }
        }
        if (deviceErrorDataVO.exhaustError == "10") {
            if (errorData.toString().isNotEmpty()) {
                errorData.append("、")
            }
            if (model == "EH-7G650") {
                errorData.append("新风电机故障")
            } else {
                errorData.append("排风电机故障")
            }
        }
        if (deviceErrorDataVO.stepError == "10") {
            if (errorData.toString().isNotEmpty()) {
                errorData.append("、")
            }
            errorData.append("步进电机故障")
        }
        if (deviceErrorDataVO.pm25Error == "10") {
            if (errorData.toString().isNotEmpty()) {
                errorData.append("、")
            }
            errorData.append("PM2.5传感器故障")
        }
        if (deviceErrorDataVO.co2Error == "10") {
            if (errorData.toString().isNotEmpty()) {
                errorData.append("、")
            }
            errorData.append("CO2传感器故障")
        }
        if (deviceErrorDataVO.temperatureError == "10") {
            if (errorData.toString().isNotEmpty()) {
                errorData.append("、")
            }
            errorData.append("室外温度传感器故障")
        }
        if (deviceErrorDataVO.mainDoorError == "10") {
            if (errorData.toString().isNotEmpty()) {
                errorData.append("、")
            }
            errorData.append("主机柜门未关闭故障")
        }
        return errorData.toString()
    }
}
