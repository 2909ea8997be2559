/*
 * Routes MQTT messages from per-device topics to registered listeners. subscribeTopic subscribes
 * one wildcard topic per device id and hands each arrived message string to parseNewMQTTMessage,
 * which dispatches by the "type" field to the device or system parser. Those parsers choose a
 * model class by "key", deserialize the "payload" with Gson and call the matching callback on
 * every registered listener. The listener list, deviceArray and the retry flag are shared object
 * state, and the reconnect callback reads deviceArray as stored by the latest subscribeTopic call.
 */
package com.pelsavio.xfj.common.base.mqtt

import com.pelsavio.common.utils.LogUtil
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceError
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOTA
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOnline
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceSensor
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceStatus
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemAddMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemDeleteMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemReplyMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemShareMsg
import com.google.gson.Gson
import org.ralvanix.mqtt.MqttManager
import org.json.JSONException
import org.json.JSONObject

object MqttMessageParser {
    /**
     * Listeners stay in registration order without duplicates, and each parsed message is
     * delivered to them in that order.
     */
    private val list = mutableListOf<IMqttMessageListener>()

    fun registerMqttMessageListener(listener: IMqttMessageListener) {
        if (!list.contains(listener)) {
            list.add(listener)
        }
    }

    fun unregisterMqttMessageListener(listener: IMqttMessageListener) {
        if (list.contains(listener)) {
            list.remove(listener)
        }
    }

    /**
     * The unsubscribe call is made only while connected; when disconnected it is skipped.
     */
    fun unsubscribe(deviceIdArray: Array<String>) {
        if (MqttManager.getInstance().isConnected()) {
            MqttManager.getInstance().unsubscribe(getTopicInfoArray(deviceIdArray))
        }
    }

    /**
     * For example, id "abc" gives "fas/device/abc/#", where the trailing "#" wildcard matches
     * every subtopic under that device.
     */
    private fun getTopicInfo(deviceId: String) = "fas/device/$deviceId/#"

    private fun getTopicInfoArray(deviceIdArray: Array<String>): Array<String> {
        return Array(deviceIdArray.size) {
            getTopicInfo(deviceIdArray[it])
        }
    }

    /**
     * Holds the ids from the latest subscribeTopic call so that onConnectSuccess resubscribes the
     * same set.
     */
    var deviceArray:Array<String>? = null
    // 保存是否继续重连
    private var isRetrySubscribe = true

    fun subscribeTopic(deviceIdArray: Array<String>) {
        deviceArray = deviceIdArray

        MqttManager.getInstance().subscribe(getTopicInfoArray(deviceIdArray)) {
            it.onSubscriberFailed {
                // 订阅失败重连
                if (isRetrySubscribe) {
                    // Retries once with the same ids; further retries wait until the next
                    // successful connection sets isRetrySubscribe back to true.
                    isRetrySubscribe = false
                    subscribeTopic(deviceIdArray)
                }
            }
            it.onMessageArrived { _, message, _ ->
                parseNewMQTTMessage(message)
            }
            // 连接成功后重新订阅
            it.onConnectSuccess {
                // Resubscribes from deviceArray rather than the captured deviceIdArray, so the
                // newest id set is used, then re-arms the single failure retry.
                subscribeTopic(deviceArray!!)
                isRetrySubscribe = true
            }
        }
    }

    /**
     * Null messages are dropped. Any exception is printed and swallowed, so listeners are not
     * called for a message that fails here. This covers invalid JSON, a missing "type", Gson
     * errors and exceptions thrown by listener callbacks.
     */
    internal fun parseNewMQTTMessage(message: String?) {
        if (message == null) return
        try {
            val jsonObject = JSONObject(message)
            // A "type" of "01" goes to the device parser and "02" to the system parser; any other
            // value is ignored.
            when (jsonObject.getString("type")) {
                "01"-> parseDeviceMessage(jsonObject)
                "02"-> parseSystemMessage(jsonObject)
                else -> {
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only JSONException is caught here, so Gson failures and listener exceptions propagate to
     * parseNewMQTTMessage's catch.
     */
    private fun parseSystemMessage(jsonObject: JSONObject) {
        try {
            val payload = jsonObject.getString("payload")
            when (jsonObject.getString("key")) {
                "01" -> {
                    LogUtil.d("分享消息 payload: $payload")
                    val msg: MqttSystemShareMsg =
                        Gson().fromJson(payload, MqttSystemShareMsg::class.java)
                    list.forEach { it.mqttSystemShareMsg(msg) }
                }
                "02" -> {
                    LogUtil.d("删除设备消息 payload: $payload")
                    val msg: MqttSystemDeleteMsg = Gson().fromJson(payload, MqttSystemDeleteMsg::class.java)
                    list.forEach { it.mqttSystemDeleteMsg(msg) }
                }
                "03" -> {
                    LogUtil.d("添加设备消息 payload: $payload")
                    // Key "03" does not read the payload beyond logging it; listeners receive a
                    // fixed MqttSystemAddMsg(true).
                    val msg = MqttSystemAddMsg(true)
                    list.forEach { it.mqttSystemAddMsg(msg) }
                }
                "04" -> {
                    LogUtil.d("管理员 payload: $payload")
                    val msg: MqttSystemReplyMsg =
                        Gson().fromJson(payload, MqttSystemReplyMsg::class.java)
                    list.forEach { it.mqttSystemReplyMsg(msg) }
                }
                else -> {
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun parseDeviceMessage(jsonObject: JSONObject) {
        try {
            val payload = jsonObject.getString("payload")
            // 校验 payload 是否为合法 JSON
            JSONObject(payload)
            val key = jsonObject.getString("key")
            // The key selects the model class and callback: "01" status, "02" sensor, "03" error,
            // "04" online and "05" OTA progress; unknown keys are ignored.
            when (key) {
                "01" -> {
                    // 操作状态
                    LogUtil.d("操作状态 payload: $payload")
                    val msg: MqttDeviceStatus =
                        Gson().fromJson(payload, MqttDeviceStatus::class.java)
                    list.forEach { it.mqttDeviceStatus(msg) }
                }
                "02" -> {
                    // 设备上传消息
                    LogUtil.d("传感器状态 payload: $payload")
                    val msg: MqttDeviceSensor =
                        Gson().fromJson(payload, MqttDeviceSensor::class.java)
                    list.forEach { it.mqttDeviceSenor(msg) }
                }
                "03" -> {
                    // 设备上传错误信息
                    val msg: MqttDeviceError = Gson().fromJson(payload, MqttDeviceError::class.java)
                    list.forEach { it.mqttDeviceError(msg) }
                }
                "04" -> {
                    // 设备上线的消息
                    val msg: MqttDeviceOnline = Gson().fromJson(payload, MqttDeviceOnline::class.java)
                    list.forEach { it.mqttDeviceOnline(msg) }
                }
                "05" -> {
                    // 设备进度消息
                    LogUtil.d("OAT进度 payload: $payload")
                    val msg: MqttDeviceOTA = Gson().fromJson(payload, MqttDeviceOTA::class.java)
                    list.forEach { it.mqttDeviceOTA(msg) }
                }
                else -> {
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
