/*
 * Keeps a service alive that polls the heartbeat endpoint in a self-rescheduling loop. onCreate
 * raises the foreground notification, then sends the first request through DiExecutor. Each
 * callback posts the next request on MainHandler: two minutes after a response, five seconds after
 * a failure. The isHeartBeat flag is set in onCreate and cleared in onDestroy, and it is the only
 * thing that ends the loop.
 */
package com.pelsavio.xfj.home

import android.app.Application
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
import com.pelsavio.xfj.R
import com.pelsavio.xfj.home.api.HomeApi

import org.ralvanix.di.library.executor.DiExecutor
import org.ralvanix.di.library.restful.DiCallback
import org.ralvanix.di.library.restful.DiResponse
import org.ralvanix.di.library.util.AppGlobals
import org.ralvanix.di.library.util.MainHandler

class HeartBeatService : Service() {
    private val TAG = "HeartBeatService"
    /**
     * Checked in both callbacks before rescheduling, so false lets the in-flight request finish
     * without a follow-up.
     */
    private var isHeartBeat = true
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        isHeartBeat = true
        openNotify()
        Log.d(TAG, "onCreate")
        // Only the first request goes through the executor; later ones are posted through
        // MainHandler.
        DiExecutor.execute(10, Runnable { getHeartBeat() })
    }


    private fun openNotify() {
        // The non-null assertion throws if AppGlobals holds no Application yet.
        val context: Application = AppGlobals.get()!!
        val mNotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Below Android O no channel is created and startForeground is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "HeartBeatService",
                getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW
            )
            mNotificationManager.createNotificationChannel(channel)
            // The notification uses the "HeartBeatService" channel created above.
            val notification = Notification.Builder(applicationContext, "HeartBeatService").build()
            // Android rejects an id of 0 here, so the fixed id 1 keeps the call valid.
            startForeground(1, notification)
        }
    }


    private fun getHeartBeat() {
        ApiFactory.create(HomeApi::class.java).heartbeat().enqueue(object :
            DiCallback<Any?> {
            override fun onSuccess(response: DiResponse<Any?>) {
                Log.d(
                    TAG,
                    "heartbeat rawData : " + response.rawData
                )
                // Any server response schedules the next heartbeat; a thrown failure retries sooner.
                if (isHeartBeat) {
                    // 2 * 60 * 1000 = 120000 ms, which is two minutes.
                    MainHandler.postDelay(2 * 60 * 1000.toLong(), Runnable { getHeartBeat() })
                }
            }

            override fun onFailed(throwable: Throwable) {
                if (isHeartBeat) {
                    MainHandler.postDelay(5000L, Runnable { getHeartBeat() })
                }
            }
        })
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")
        // If the process is killed, a restart runs onCreate again, which restarts the loop.
        return START_STICKY_COMPATIBILITY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runnables that are already posted are not removed, so at most one more request may still
        // run.
        isHeartBeat = false
        Log.d(TAG, "onDestroy")
    }
}
