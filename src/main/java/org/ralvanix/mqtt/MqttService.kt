/*
 * A service that keeps the app's MQTT connection. On creation it goes to the foreground on Android
 * O and later. It then fetches broker settings through MqttApi on a background executor, copies
 * them into an MqttConfig, and initializes and connects the shared MqttManager. The manager field
 * is set only after a successful response, so a failed request leaves it null with no connection.
 * onDestroy closes the manager only if one was set.
 */
package org.ralvanix.mqtt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import com.pelsavio.common.http.ApiFactory

import org.ralvanix.di.library.executor.DiExecutor
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse
import org.ralvanix.di.library.util.AppGlobals
import org.ralvanix.mqtt.api.MqttApi
import org.ralvanix.mqtt.model.MQTTConfig

class MqttService : Service() {
    private val TAG = "MqttService"
    private var mqttManager: MqttManager? = null
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        openNotify()
        // The config request runs on DiExecutor, so onCreate returns without waiting for the
        // network.
        DiExecutor.execute(10, Runnable { initMQTTManager() })
    }

    private fun openNotify() {
        val application = AppGlobals.get()!!
        val nm = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Below Android O no channel or notification is created, and the service is never made
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(
                    "MqttService",
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW
                )
            nm.createNotificationChannel(channel)
            val notification: Notification =
                Notification.Builder(applicationContext, "MqttService").build()
            // The notification uses the "MqttService" channel created just above. The channel must
            // exist before startForeground is called with it.
            startForeground(1, notification)
        }
    }

    private fun initMQTTManager() {
        ApiFactory.create(MqttApi::class.java).getMQTTConfig().enqueue(object : DiCallback<MQTTConfig> {
            override fun onSuccess(response: DiResponse<MQTTConfig>) {
                // the raw config carries the broker credentials, so it is not logged
                Log.d(TAG, "getMQTTConfig")
                if (response.successful()) {
                    // Throws if a successful response has no data.
                    val config = response.data!!
                    mqttManager = MqttManager.getInstance()
                    // Each MQTTConfig field is passed positionally, so the order here must match
                    // MqttConfig's constructor.
                    mqttManager!!.init(applicationContext, config.run { MqttConfig(clientId, keepAlive, mqttHost, mqttPassword, mqttPort, mqttUserName, mqttVersion, ntp, pubTopic, subTopic) })
                    mqttManager!!.connect()
                }
            }

            // Failures are ignored: there is no retry, and mqttManager stays null.
            override fun onFailed(throwable: Throwable) {
            }
        })
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        // Asks the system to recreate the service after it is killed, without redelivering the
        // intent.
        return START_STICKY_COMPATIBILITY
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        // mqttManager is null if the config never arrived, and then close is skipped.
        mqttManager?.close()
    }
}
