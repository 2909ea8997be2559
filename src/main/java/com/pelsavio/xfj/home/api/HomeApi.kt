package com.pelsavio.xfj.home.api

import org.ralvanix.di.library.restful.DiCall
import org.ralvanix.di.library.restful.annotation.GET
import org.ralvanix.mqtt.MqttConfig

interface HomeApi {

    /**
     * mqtt 连接配置（与 MqttApi 同一接口）
     */
    @get:GET("/mqtt/getConfig")
    val mqttConfig: DiCall<MqttConfig>

    /**
     * 心跳
     */
    @GET("/user/heartbeat")
    fun heartbeat(): DiCall<Any>
}
