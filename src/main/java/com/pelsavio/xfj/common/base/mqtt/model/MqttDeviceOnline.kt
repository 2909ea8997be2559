/*
 * Immutable, serializable pairing of a device id with a status string.
 */
package com.pelsavio.xfj.common.base.mqtt.model

import java.io.Serializable

data class MqttDeviceOnline(
    val deviceId: String,
    val status: String
) : Serializable
