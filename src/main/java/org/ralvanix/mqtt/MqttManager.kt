/*
 * Wraps one Paho Android MQTT client behind a shared instance. init builds the client for an ssl
 * URI and attaches MqttCallback. connect starts a clean-session connection with auto-reconnect
 * off, and subscribe and unsubscribe send batch requests. Callers register lambdas on one of two
 * MqttSubscriber holders: connect fills mConnectCallback, subscribe fills mSubscriberCallback, and
 * the inner listener classes route broker events to the holder that owns them. init must come
 * before connect, and subscribe only proceeds once connected; after close, init is needed again.
 */
package org.ralvanix.mqtt

import android.content.Context

import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage

class MqttManager {

    /**
     * Null until init runs and again after a successful close; every public method checks it
     * before acting.
     */
    private var mqttClient: MqttAndroidClient? = null
    private var mConfig: MqttConfig? = null

    /**
     * Holds the lambdas registered through subscribe: subscription results, unsubscription
     * results, incoming messages and connectSuccess.
     */
    private val mSubscriberCallback = MqttSubscriber()
    /**
     * Holds the lambdas registered through connect: connection results, completion, loss and
     * noInitMqtt. subscribe also reports here when the client is missing or offline.
     */
    private val mConnectCallback = MqttSubscriber()

    private val mqttCallbackExtended: MqttCallbackExtended = MqttCallback()
    private val mqttActionListener: IMqttActionListener = MqttActionListener()

    /**
     * init
     * @param context Context
     * @param config MqttConfig
     */
    fun init(context: Context, config: MqttConfig) {
        this.mConfig = config
        // Over TLS, so that the credentials and the messages can't be read on the network.
        val uri = "ssl://${config.mqttHost}:${config.mqttPort}"
        // Replacing the client here does not close an earlier one, so call close before calling
        // init a second time.
        mqttClient = MqttAndroidClient(context, uri, config.clientId)
        // mqtt消息监听
        mqttClient!!.setCallback(mqttCallbackExtended)
    }

    /**
     * connect
     * @param subscriber Function1<MqttSubscriber, Unit>?
     */
    fun connect(subscriber: ((MqttSubscriber) -> Unit)? = null) {
        // Callbacks are registered before the null check so noInitMqtt can still reach the caller
        // when init was never called.
        subscriber?.invoke(mConnectCallback)
        mqttClient ?: run {
            mConnectCallback.noInitMqtt?.invoke()
            return
        }
        try {
            // The result arrives asynchronously in mqttActionListener; only exceptions thrown
            // synchronously are caught here.
            mqttClient?.connect(generateConnectOptions(), null, mqttActionListener)
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    fun subscribe(topics: Array<String>, subscriber: ((MqttSubscriber) -> Unit)? = null) {
        // The subscriber's callbacks are kept even before a connection, so its resubscribe on connect runs.
        subscriber?.invoke(mSubscriberCallback)
        mqttClient ?: run {
            mConnectCallback.noInitMqtt?.invoke()
            return
        }
        // Being initialised is not enough: a client that is not connected yields noInitMqtt and no
        // subscribe request is sent.
        if (!isConnected()) {
            mConnectCallback.noInitMqtt?.invoke()
            return
        }
        // Every topic gets QoS 0, so delivery is at most once; for example, two topics give the
        // array [0, 0].
        val qos = IntArray(topics.size) { 0 }
        performSubscribe(topics, qos, subscriber)
    }

    /**
     * performSubscribe
     * @param topics Array<String>
     * @param qos IntArray
     * @param subscriber Function1<MqttSubscriber, Unit>?
     */
    private fun performSubscribe(
        topics: Array<String>,
        qos: IntArray,
        subscriber: ((MqttSubscriber) -> Unit)? = null
    ) {
        // The lambda runs on mSubscriberCallback a second time here, so anything it assigns is
        // simply assigned again.
        subscriber?.invoke(mSubscriberCallback)
        try {
            mqttClient?.subscribe(topics, qos, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken) {
                    MqttLogger.d("批量订阅成功：${topics.contentToString()}")
                    mSubscriberCallback.subscriberSuccess?.invoke()
                }

                override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                    MqttLogger.d("批量订阅失败：${topics.contentToString()}")
                    mSubscriberCallback.subscriberFailed?.invoke(exception)
                }

            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * unsubscribe
     * @param topics Array<String>
     */
    fun unsubscribe(topics: Array<String>) {
        // With no client, nothing is sent and neither the success nor the failure callback fires.
        mqttClient?.unsubscribe(topics, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken) {
                MqttLogger.d("批量退订成功：${topics.contentToString()}")
                mSubscriberCallback.unSubscriberSuccess?.invoke()
            }

            override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                MqttLogger.d("批量退订失败：${topics.contentToString()}")
                mSubscriberCallback.unSubscriberFailed?.invoke(exception)
            }
        })
    }

    /**
     * disconnect
     */
    fun disconnect() {
        try {
            mqttClient?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun isConnected(): Boolean {
        return try {
            // Reports false both for a missing client and for one whose state query throws.
            mqttClient?.isConnected ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun close() {
        if (mqttClient == null) {
            MqttLogger.e("----> mqtt already close.")
            return
        }
        try {
            // If any of these calls throws, mqttClient keeps its old value and close can be tried
            // again.
            mqttClient?.close()
            mqttClient?.disconnect()
            mqttClient?.unregisterResources()
            MqttLogger.i("----> mqtt close success.")
            mqttClient = null
        } catch (e: Exception) {
            MqttLogger.e("----> mqtt close failed.")
            e.printStackTrace()
        }
    }

    private fun generateConnectOptions(): MqttConnectOptions {
        val options = MqttConnectOptions()
        // 禁止自动重连
        options.isAutomaticReconnect = false
        options.isCleanSession = true
        // Relies on init having stored a config; a null keepAlive throws here and is not caught by
        // connect's MqttException handler.
        options.keepAliveInterval = mConfig?.keepAlive!!
        options.userName = mConfig?.mqttUserName
        options.password = mConfig?.mqttPassword?.toCharArray()
        return options
    }

    /**
     * Backs getInstance; the constructor stays public, so other instances can still be created.
     */
    object Holder {
        val mInstance = MqttManager()
    }

    private inner class MqttActionListener : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken) {
            // Both holders are told, so code that registered through subscribe also learns that
            // the connection is up.
            mConnectCallback.connectSuccess?.invoke()
            mSubscriberCallback.connectSuccess?.invoke()
            val disconnectedBufferOptions = DisconnectedBufferOptions()
            disconnectedBufferOptions.apply {
                isBufferEnabled = true
                // Buffers up to 100 outgoing messages in memory while disconnected; once full, the
                // oldest are not dropped to make room.
                bufferSize = 100
                isPersistBuffer = false
                isDeleteOldestMessages = false
            }

            // 设置 mqtt 连接缓存
            mqttClient?.setBufferOpts(disconnectedBufferOptions)
        }

        override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
            mConnectCallback.connectFailed?.invoke(exception)
        }

    }

    private inner class MqttCallback : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String) {
            mConnectCallback.connectComplete?.invoke()
        }

        override fun connectionLost(cause: Throwable?) {
            mConnectCallback.connectLost?.invoke(cause)
        }

        /**
         * The payload is decoded as UTF-8 before it is handed on with its topic and QoS.
         */
        override fun messageArrived(topic: String, message: MqttMessage) {
            mSubscriberCallback.messageArrived?.invoke(
                topic,
                String(message.payload, Charsets.UTF_8),
                message.qos
            )
        }

        override fun deliveryComplete(token: IMqttDeliveryToken) {

        }


    }

    companion object {

        fun getInstance() = Holder.mInstance

    }
}
