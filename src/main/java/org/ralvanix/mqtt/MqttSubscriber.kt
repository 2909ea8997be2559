/*
 * Holds one optional handler per MQTT event, and MqttManager invokes each handler through a safe
 * call, so an event with no handler is ignored. The on-prefixed setters let a caller configure an
 * instance inside a lambda, for example onConnectSuccess { ... }. Each setter replaces the
 * previous handler for that event.
 */
package org.ralvanix.mqtt

/**
 * 消息分发
 */
open class MqttSubscriber : IMqttSubscriber {

    // 未初始化mqtt
    var noInitMqtt: (() -> Unit)? = null

    // 订阅message接收
    var messageArrived: ((topic: String, message: String, qos: Int) -> Unit)? = null

    // 连接成功
    var connectSuccess: (() -> Unit)? = null

    // 连接完成
    var connectComplete: (() -> Unit)? = null

    // 连接中断
    var connectLost: ((cause: Throwable?) -> Unit)? = null

    // 连接失败
    var connectFailed: ((cause: Throwable?) -> Unit)? = null

    // 订阅成功
    var subscriberSuccess: (() -> Unit)? = null

    // 订阅失败
    var subscriberFailed: ((cause: Throwable?) -> Unit)? = null

    // 退订成功
    var unSubscriberSuccess: (() -> Unit)? = null

    // 退订失败
    var unSubscriberFailed: ((cause: Throwable?) -> Unit)? = null


    /**
     * Every setter overwrites rather than adds, so only the last handler registered for an event
     * runs.
     */
    override fun noInitMqtt(noInitMqtt: () -> Unit) {
        this.noInitMqtt = noInitMqtt
    }

    override fun onMessageArrived(messageArrived: (topic: String, message: String, qos: Int) -> Unit) {
        this.messageArrived = messageArrived
    }

    override fun onConnectSuccess(connectSuccess: () -> Unit) {
        this.connectSuccess = connectSuccess
    }

    override fun onConnectComplete(connectComplete: () -> Unit) {
        this.connectComplete = connectComplete
    }

    override fun onConnectionLost(connectLost: (cause: Throwable?) -> Unit) {
        this.connectLost = connectLost
    }

    override fun onConnectFailed(connectFailed: (cause: Throwable?) -> Unit) {
        this.connectFailed = connectFailed
    }

    override fun onSubscriberSuccess(subscriberSuccess: () -> Unit) {
        this.subscriberSuccess = subscriberSuccess
    }

    override fun onSubscriberFailed(subscriberFailed: (cause: Throwable?) -> Unit) {
        this.subscriberFailed = subscriberFailed
    }

    override fun onUnSubscriberSuccess(unSubscriberSuccess: () -> Unit) {
        this.unSubscriberSuccess = unSubscriberSuccess
    }

    override fun onUnSubscriberFailed(unSubscriberFailed: (cause: Throwable?) -> Unit) {
        this.unSubscriberFailed = unSubscriberFailed
    }

}
