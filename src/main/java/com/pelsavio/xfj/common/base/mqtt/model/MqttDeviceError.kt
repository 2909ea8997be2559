/*
 * Immutable, serializable device error record made of five non-null strings.
 */
package com.pelsavio.xfj.common.base.mqtt.model

import java.io.Serializable

data class MqttDeviceError(
    val deviceId: String,
    val type: String,
    val code: String,
    val status: String,
    val desc: String
) : Serializable
