/*
 * A web-bridge event that logs the string sent by the page, shows it as a short toast and returns
 * a fixed result string.
 */
package com.pelsavio.xfj.web

import android.util.Log
import android.widget.Toast

import org.ralvanix.di.hybrid.event.WebEvent

class ToastEvent : WebEvent() {

    override fun execute(data: String?): String {
        Log.d("ToastEvent", data.toString())
        Toast.makeText(context, data, Toast.LENGTH_SHORT).show()
        return "结果"
    }
}
