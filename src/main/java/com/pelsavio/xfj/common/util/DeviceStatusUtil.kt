/*
 * Turns device error lists received over MQTT into display text and decides whether any error
 * counts as high for a product type. getErrorData formats errors only for the four listed product
 * types. It returns an empty string for other types or for a null or empty list.
 * hasDeviceErrorLevelHigh applies one rule per type. For XFJ, any code outside an excluded set is
 * high. For JHQ and XDJ, only a listed set is high. Every other type returns false.
 */
package com.pelsavio.xfj.common.util

import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceError
import com.pelsavio.xfj.common.enums.ProductType
import com.pelsavio.xfj.device.model.DeviceInfo

object DeviceStatusUtil {

    private fun parseErrorDataOfDevice(error2List: List<MqttDeviceError>): String {
        var deviceError = ""
        for (deviceErrorInfo in error2List) {
            // Each entry adds "(code) desc " with a trailing space, so two errors give "(E1) a
            // (E6) b ".
            deviceError += "(${deviceErrorInfo.code}) ${deviceErrorInfo.desc} "
        }
        return deviceError
    }


    fun getErrorData(deviceInfo: DeviceInfo): String {
        val deviceErrorDataList = deviceInfo.deviceErrorDataList
        if (deviceErrorDataList.isNullOrEmpty()) return ""
        var deviceError = ""
        when (deviceInfo.deviceType) {
            ProductType.PRODUCT_TYPE_XFJ.productType -> {
                deviceError = parseErrorDataOfDevice(deviceErrorDataList)
            }
            ProductType.PRODUCT_TYPE_XDJ.productType -> {
                deviceError = parseErrorDataOfDevice(deviceErrorDataList)
            }
            ProductType.PRODUCT_TYPE_JHQ.productType -> {
                deviceError = parseErrorDataOfDevice(deviceErrorDataList)
            }
            ProductType.PRODUCT_TYPE_KT.productType -> {
                deviceError = parseErrorDataOfDevice(deviceErrorDataList)
            }
        }
        return deviceError
    }

    fun hasDeviceErrorLevelHigh(deviceType: String, deviceError2List:List<MqttDeviceError>?):Boolean{
        if (deviceError2List.isNullOrEmpty()) return false
        if (deviceType == ProductType.PRODUCT_TYPE_XFJ.productType) {
            for (deviceErrorInfo in deviceError2List) {
                // For XFJ, E4, E5, E6 and E15 are the only codes not counted. The first other code
                // returns true at once.
                if (deviceErrorInfo.code != "E4" &&
                    deviceErrorInfo.code != "E5" &&
                    deviceErrorInfo.code != "E6" &&
                    deviceErrorInfo.code != "E15") {
                    return true
                }
            }
        } else if (deviceType == ProductType.PRODUCT_TYPE_JHQ.productType ||
            deviceType == ProductType.PRODUCT_TYPE_XDJ.productType) {
            for (deviceErrorInfo in deviceError2List) {
                // The reverse rule: only E1, E6 or E7 make the result true.
                if (deviceErrorInfo.code == "E1" ||
                    deviceErrorInfo.code == "E6" ||
                    deviceErrorInfo.code == "E7") {
                    return true
                }
            }
        }
        return false
    }
}
