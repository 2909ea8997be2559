/*
 * Watches responses for a status of 500 or 401 in the JSON body. On a match it shows a re-login
 * toast and, 2000 ms later on the main handler, clears the stored authorization and user_id and
 * opens the login route. It always returns false.
 */
package com.pelsavio.common.http

import com.pelsavio.common.ext.showToast
import com.pelsavio.common.route.DiRoute
import com.pelsavio.common.utils.SPUtil

import org.ralvanix.di.library.restful.DiInterceptor
import org.ralvanix.di.library.util.MainHandler
import org.json.JSONException
import org.json.JSONObject

/**
 * 拦截http 返回的status，统一处理相应的401/500 的情况
 */
open class HttpCodeInterceptor: DiInterceptor {
    override fun intercept(chain: DiInterceptor.Chain): Boolean {
        val response = chain.response()
        val rawData = response?.rawData
        if (!chain.isRequestPeriod && rawData != null) {
            // parseCode yields -1 for unparsable bodies and 0 when status is absent, and neither
            // value matches.
            if (parseCode(rawData) == 500 || parseCode(rawData) == 401) {
                showToast("登录已失效，请重新登录")
                MainHandler.postDelay(2000) {
                    SPUtil.putString("authorization", "")
                    SPUtil.putString("user_id", "")
                    DiRoute.startActivity(null, destination = "/profile/login")
                }
            }
        }
        return false
    }

    private fun parseCode(rawData: String): Int{
        return try{
            JSONObject(rawData).optInt("status")
        }catch (e: JSONException){
            e.printStackTrace()
            -1
        }
    }
}
