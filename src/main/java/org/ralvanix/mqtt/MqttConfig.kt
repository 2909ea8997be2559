/*
 * Holds MQTT connection and topic settings as immutable values; Serializable lets an instance pass
 * whole through Java serialization.
 */
package org.ralvanix.mqtt

import java.io.Serializable

data class MqttConfig(
    val clientId : String ,
    val keepAlive : Int,
    val mqttHost : String ,
    val mqttPassword : String ,
    val mqttPort : String ,
    val mqttUserName : String ,
    val mqttVersion : String ,
    val ntp : String ,
    val pubTopic : String ,
    val subTopic : String
) : Serializable
