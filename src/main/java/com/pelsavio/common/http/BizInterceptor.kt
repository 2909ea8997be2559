/*
 * Adds identifying headers to outgoing requests and, once a response arrives, builds a text dump
 * of the exchange. In the request period it sets Authorization from stored preferences, plus the
 * device ID and app version. In the response period it appends the URL, method, headers, non-empty
 * parameters and raw response body to a StringBuilder. intercept returns false in both periods.
 */
package com.pelsavio.common.http

import com.pelsavio.common.utils.DeviceUtil
import com.pelsavio.common.utils.SPUtil

import org.ralvanix.di.library.restful.DiInterceptor
import org.ralvanix.di.library.restful.DiRequest
import org.ralvanix.di.library.util.AppGlobals

/**
 * Fallback version string, returned when the installed package's versionName cannot be read.
 */
private const val VERSION = "v1.3.0"

class BizInterceptor: DiInterceptor {

    /**
     * 设备ID
     */
    private fun getDeviceID(): String {
        // Device IDs are lowercased and prefixed, so an ID of AB12 becomes bri_a_ab12.
        return "bri_a_${DeviceUtil.getDeviceID().toLowerCase()}"
    }

    private fun getVersion(): String {
        // Any exception, including a missing AppGlobals context or a failed package lookup, falls
        // back to VERSION instead of failing the request.
        return try {
            val packageManager =
                AppGlobals.get()?.packageManager ?: throw NullPointerException("null")
            val versionName =
                packageManager.getPackageInfo(AppGlobals.get()?.packageName ?: throw NullPointerException("null"), 0).versionName
            "v$versionName"
        } catch (e: Exception) {
            e.printStackTrace()
            VERSION
        }
    }

    override fun intercept(chain: DiInterceptor.Chain): Boolean {
        val request = chain.request()
        val response = chain.response()
        if (chain.isRequestPeriod) {
            request.addHeader(
                "Authorization",
                "${SPUtil.getString("authorization")}"
            )
            request.addHeader("appdeviceid", getDeviceID())
            request.addHeader("appversion", getVersion())
        } else {
            if (response != null) {
                val builder = StringBuilder()
                // Any httpMethod other than DiRequest.GET is labelled POST.
                val methodStr = if (request.httpMethod == DiRequest.GET) "GET" else "POST"
                builder.append("\n" + request.endPointUrl() + "==>" + methodStr + "\n")
                if (request.headers != null) {
                    builder.append("【headers\n")
                    for ((key, value) in request.headers!!) {
                        builder.append(key + ":" + value)
                        builder.append("\n")
                    }
                    builder.append("headers】\n")
                }
                // Headers are printed whenever they are non-null, but parameters are skipped when
                // they are null or empty.
                if (request.parameters != null && !request.parameters!!.isEmpty()) {
                    builder.append("【parameters==>\n")
                    for ((key, value) in request.parameters!!) {
                        builder.append("$key:$value\n")
                    }
                    builder.append("parameters】\n")
                }
                builder.append("【response==>\n").append(
                    response.rawData
                        .toString() + "\n"
                ).append("response】\n")
            }
        }
        return false
    }

}
