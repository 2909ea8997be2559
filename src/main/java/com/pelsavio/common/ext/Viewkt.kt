/*
 * Shows a toast using the application context from AppGlobals and throws NullPointerException if
 * that context is null; the two functions differ only in their default duration.
 */
package com.pelsavio.common.ext

import android.widget.Toast

import org.ralvanix.di.library.util.AppGlobals

/**
 * 自定义顶级扩展函数，用来弹出长短时间提示
 */
fun <T> T.showToast(message: String, duration: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(AppGlobals.get() ?: throw NullPointerException(), message, duration).show()
}

fun <T> T.longShowToast(message: String, duration: Int = Toast.LENGTH_LONG) {
    Toast.makeText(AppGlobals.get() ?: throw NullPointerException(), message, duration).show()
}
