/*
 * Serializable device reading in which only tvoc may be null; temperature is a Float, and every
 * other measurement is an Int.
 */
package com.pelsavio.xfj.common.base.mqtt.model

import java.io.Serializable

data class MqttDeviceSensor(
    val deviceId: String,
    val deviceType: String,
    val tvoc: String?,
    val tvocConcentration: Int,
    val pm25Real: Int,
    val pm25: Int,
    val co2Real: Int,
    val co2: Int,
    val temperature: Float,
    val humidity: Int,
    val formaldehydeReal: Int,
    val formaldehyde: Int,
) : Serializable
