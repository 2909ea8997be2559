/*
 * Lazily resolves the process's current Application by reflection on ActivityThread and caches it
 * for later calls.
 */
package org.ralvanix.di.library.util

import android.annotation.SuppressLint
import android.app.Application

object AppGlobals {

    /**
     * Stays null until a lookup succeeds, so a failed lookup is retried on the next call.
     */
    private var application: Application? = null

     fun get(): Application? {
        if (application == null) {
            try {
                @SuppressLint("PrivateApi") val clazz = Class.forName("android.app.ActivityThread")
                val currentApplication = clazz.getMethod("currentApplication")
                application=currentApplication.invoke(null) as Application
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return application
    }



}
