/*
 * Fetches MQTT client settings from the server and uses them to start the shared MqttManager and
 * connect, logging each connection event. The flow runs init, which checks for a live connection
 * and a stored token, closes any old client and sends the request. On a successful reply with data
 * it goes to initMqtt, which starts the client only while this app's activity is on top, and then
 * to connectMqtt. closeMqtt can also be called on its own to drop the client.
 */
package com.pelsavio.xfj.common.config

import com.pelsavio.common.http.ApiFactory
import com.pelsavio.common.utils.LogUtil
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.home.api.HomeApi
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse
import org.ralvanix.di.library.util.ActivityManager
import org.ralvanix.di.library.util.AppGlobals
import org.ralvanix.mqtt.MqttManager
import org.ralvanix.mqtt.MqttConfig as MqttClientConfig

object MqttConfig {

    fun init() {
        // An existing live connection is kept as is; a second call never reconnects it. Without a
        // token the server is not asked.
        if (MqttManager.getInstance().isConnected() || SPUtil.getString("authorization").isNullOrEmpty()) {
            return
        }
        // A client that exists but is not connected is closed before a new one is set up from the
        // fresh settings.
        closeMqtt()
        ApiFactory.create(HomeApi::class.java).mqttConfig.enqueue(object : DiCallback<MqttClientConfig> {
            override fun onSuccess(response: DiResponse<MqttClientConfig>) {
                if (response.successful() && response.data != null) {
                    val mqttConfig: MqttClientConfig = response.data!!
                    initMqtt(mqttConfig)
                }
            }

            // A failed request is dropped silently; only a later init call asks again.
            override fun onFailed(throwable: Throwable) {}

        })
    }

    private fun initMqtt(mqttConfig: MqttClientConfig) {
        //是否显示
        val currentActivity = ActivityManager.getInstance().getTopActivity(true)
        val nowPkgName = currentActivity?.packageName
        //是否是本APP
        if (nowPkgName.equals(AppGlobals.get()?.packageName)) {
            MqttManager.getInstance().init(AppGlobals.get()!!, mqttConfig)
            connectMqtt()
        } else {
            return
        }

    }

    private fun connectMqtt() {
        try {
            MqttManager.getInstance().connect { it ->

                it.onConnectSuccess {
                    LogUtil.d("Mqtt 链接服务器成功")
                }
                it.onConnectFailed {
                    LogUtil.d("Mqtt 链接服务器失败")
                }
                it.onConnectionLost {
                    LogUtil.d("Mqtt 断开服务器链接")
                }
                it.noInitMqtt {
                    LogUtil.d("Mqtt client no init")
                }
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    fun closeMqtt() {
        MqttManager.getInstance().close()
    }


}
