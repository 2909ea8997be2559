/*
 * Serializable wrapper for one message id; two instances with equal ids are equal.
 */
package com.pelsavio.xfj.common.base.mqtt.model

import java.io.Serializable

data class MqttSystemReplyMsg(
    val msgId: String
) : Serializable
