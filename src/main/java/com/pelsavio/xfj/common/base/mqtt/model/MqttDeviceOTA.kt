/*
 * Immutable, serializable pairing of a device id with an OTA step string.
 */
package com.pelsavio.xfj.common.base.mqtt.model

import java.io.Serializable

data class MqttDeviceOTA(
    val deviceId: String,
    val step: String
) : Serializable
