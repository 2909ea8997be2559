/*
 * Declares the GET request that MqttService uses to fetch MQTT broker settings as an MQTTConfig.
 */
package org.ralvanix.mqtt.api

import org.ralvanix.di.library.restful.DiCall
import org.ralvanix.di.library.restful.annotation.GET
import org.ralvanix.mqtt.model.MQTTConfig

interface MqttApi {
    @GET("/mqtt/getConfig")
    fun getMQTTConfig(): DiCall<MQTTConfig>
}
