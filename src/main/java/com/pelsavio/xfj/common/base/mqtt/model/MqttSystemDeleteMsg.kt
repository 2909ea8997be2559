/*
 * Immutable, serializable record of a device id and an active string.
 */
package com.pelsavio.xfj.common.base.mqtt.model

import java.io.Serializable

data class MqttSystemDeleteMsg(
    val deviceId: String,
    val active: String
) : Serializable
