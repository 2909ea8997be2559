/*
 * Sends MQTT debug, info and error messages to the Android log, all under one fixed tag.
 */
package org.ralvanix.mqtt

import android.util.Log

/**
 * mqtt 日志
 */
object MqttLogger {
    private const val TAG = "Mqtt"

    fun d(message: String) = Log.d(TAG, message)

    fun i(message: String) = Log.i(TAG, message)

    fun e(message: String) = Log.e(TAG, message)
}
