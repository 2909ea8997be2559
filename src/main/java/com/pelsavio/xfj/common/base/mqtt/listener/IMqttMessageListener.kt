/*
 * Declares a callback contract of nine abstract methods, each taking one model from the mqtt model
 * package. Four take system messages (reply, share, add, delete) and five take device messages
 * (status, error, sensor, online, OTA). No method has a default body, so every implementer must
 * override all nine, even ones it ignores.
 */
package com.pelsavio.xfj.common.base.mqtt.listener

import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceError
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOTA
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOnline
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceSensor
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceStatus
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemAddMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemDeleteMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemReplyMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemShareMsg

interface IMqttMessageListener {

    fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg)

    fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg)

    fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg)

    fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg)

    fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus)

    fun mqttDeviceError(mqttDeviceError: MqttDeviceError)

    /**
     * Receives MqttDeviceSensor; overriding implementations must use this exact method name.
     */
    fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor)

    fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline)

    fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA)
}
