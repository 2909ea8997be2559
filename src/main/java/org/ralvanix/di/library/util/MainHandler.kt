/*
 * Runs work on the main thread from any thread by posting to a single Handler bound to the main
 * looper.
 */
package org.ralvanix.di.library.util

import android.os.Handler
import android.os.Looper

/**
 * One handler on the main looper for the whole app.
 */
object MainHandler {
    private val handler = Handler(Looper.getMainLooper())

    fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    /**
     * The delay is in milliseconds; the arguments come in the opposite order to
     * Handler.postDelayed.
     */
    fun postDelay(delayMills: Long, runnable: Runnable) {
        handler.postDelayed(runnable, delayMills)
    }

    /**
     * Drops every pending runnable posted through this object.
     */
    fun removeAll() {
        handler.removeCallbacksAndMessages(null)
    }
}
