/*
 * Serializable device-sharing record; every field has a default so it builds with no arguments,
 * and only sharingStatus is mutable, starting at -1.
 */
package com.pelsavio.xfj.message.model

import java.io.Serializable

data class DeviceShareInfo(
    val deviceType: String = DEFAULT_DEVICE_TYPE,
    var sharingStatus: Int = -1,
    val deviceTypeIconUrl: String = DEFAULT_DEVICE_TYPE_ICON_URL,
    val ownerTel: String = "",
    val deviceName: String = "",
    val sharingId: String = ""
) : Serializable {
    companion object {
        private const val DEFAULT_DEVICE_TYPE = "EH-Z-7G650"
        /**
         * Built from DEFAULT_DEVICE_TYPE, so changing that constant changes the icon path too.
         */
        private const val DEFAULT_DEVICE_TYPE_ICON_URL =
            "https://api-test.vendor.example:8080/icon/big/" +
                    "$DEFAULT_DEVICE_TYPE.png"
    }
}
