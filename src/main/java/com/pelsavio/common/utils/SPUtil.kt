/*
 * Every access reopens the same private preferences file. Puts go through apply, so they are
 * written to disk in the background while later reads in the process already see them.
 */
package com.pelsavio.common.utils

import android.content.Context
import android.content.SharedPreferences
import org.ralvanix.di.library.util.AppGlobals

/**
 * The app's SharedPreferences file "bri". DiBaseApplication calls init before any subclass code
 * runs; before that the application is taken from AppGlobals.
 */
object SPUtil {
    private const val FILE_NAME = "bri"

    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    private fun sp(): SharedPreferences =
        (context ?: AppGlobals.get()!!).getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    /**
     * Null when nothing is stored under the key.
     */
    fun getString(key: String): String? = sp().getString(key, null)

    fun putString(key: String, value: String?) {
        // A null value removes the key.
        sp().edit().putString(key, value).apply()
    }

    fun getBoolean(key: String): Boolean = sp().getBoolean(key, false)

    fun putBoolean(key: String, value: Boolean) {
        sp().edit().putBoolean(key, value).apply()
    }
}
