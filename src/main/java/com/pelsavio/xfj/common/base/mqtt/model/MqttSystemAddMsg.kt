/*
 * Serializable message holding only a refresh flag, so equality compares that flag alone.
 */
package com.pelsavio.xfj.common.base.mqtt.model

import java.io.Serializable

data class MqttSystemAddMsg(
    val isRefresh: Boolean
) : Serializable
