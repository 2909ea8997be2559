/*
 * Debug logging; a null message is written as the text "null".
 */
package com.pelsavio.common.utils

import android.util.Log

object LogUtil {
    private const val TAG = "BRI"

    fun d(message: String?) {
        Log.d(TAG, message ?: "null")
    }

    fun d(tag: String, message: String?) {
        Log.d(tag, message ?: "null")
    }
}
