/*
 * Declares registration methods that each take a lambda, so a caller can attach handlers for MQTT
 * connection, subscription, unsubscription, connection loss, completed connection, incoming
 * messages and the noInitMqtt case.
 */
package org.ralvanix.mqtt

interface IMqttSubscriber {
    fun onConnectSuccess(connectSuccess: () -> Unit)
    /**
     * Failure handlers receive a nullable Throwable, so they must cope with a missing cause.
     */
    fun onConnectFailed(connectFailed: (e: Throwable?) -> Unit)
    fun onSubscriberSuccess(subscriberSuccess: () -> Unit)
    fun onSubscriberFailed(subscriberFailed: (e: Throwable?) -> Unit)
    fun onUnSubscriberSuccess(unSubscriberSuccess: () -> Unit)
    fun onUnSubscriberFailed(unSubscriberFailed: (e: Throwable?) -> Unit)
    fun onConnectionLost(connectLost: (cause: Throwable?) -> Unit)
    fun onConnectComplete(connectComplete: () -> Unit)
    /**
     * The payload arrives as UTF-8 text; the last argument is the message's QoS.
     */
    fun onMessageArrived(messageArrived: (topic: String, message: String, qos: Int) -> Unit)
    fun noInitMqtt(noInitMqtt : () -> Unit)
}
