/*
 * Immutable, serializable record of a message id with an integer sharing status.
 */
package com.pelsavio.xfj.common.base.mqtt.model

import java.io.Serializable

data class MqttSystemShareMsg(
    val msgId: String,
    val sharingStatus: Int
) : Serializable
