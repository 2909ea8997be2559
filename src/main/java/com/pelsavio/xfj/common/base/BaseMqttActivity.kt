/*
 * Subscribes to MQTT topics for the subclass's device list on resume and unsubscribes from them on
 * pause.
 */
package com.pelsavio.xfj.common.base

import com.pelsavio.xfj.common.base.mqtt.MqttMessageParser

abstract class BaseMqttActivity : BaseHeartActivity() {
    private var list: List<String> = ArrayList()

    override fun onResume() {
        super.onResume()
        // The list is stored so onPause unsubscribes exactly the topics subscribed here, even if
        // getDeviceList() would now return different ones.
        list = getDeviceList()
        subscribeTopic(list)
    }

    override fun onPause() {
        super.onPause()
        unsubscribe(list)
    }

    abstract fun getDeviceList(): List<String>

    private fun subscribeTopic(list: List<String>) {
        MqttMessageParser.subscribeTopic(list.toTypedArray()) //订阅
    }

    private fun unsubscribe(list: List<String>) {
        MqttMessageParser.unsubscribe(list.toTypedArray()) //取消订阅
    }
}
