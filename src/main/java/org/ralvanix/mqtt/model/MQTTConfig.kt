/*
 * Broker settings returned by the config endpoint. MqttService copies every field, in this order,
 * into MqttConfig.
 */
package org.ralvanix.mqtt.model

import java.io.Serializable

data class MQTTConfig(
    val clientId: String,
    val keepAlive: Int,
    val mqttHost: String,
    val mqttPassword: String,
    val mqttPort: String,
    val mqttUserName: String,
    val mqttVersion: String,
    val ntp: String,
    val pubTopic: String,
    val subTopic: String
) : Serializable
