/*
 * Reads the JSON stored in preferences under the key, parses it as AppConfig.ConfigInfo and
 * returns its value, or an empty string when Gson yields null.
 */
package com.pelsavio.xfj.common.util

import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.profile.model.AppConfig
import com.google.gson.Gson

object LinkUtil {

    fun getUrlOfKey(key:String): String {
        val string = SPUtil.getString(key)
        val configInfo = Gson().fromJson(string, AppConfig.ConfigInfo::class.java)
        return if (configInfo != null) {
            configInfo.value
        } else {
            ""
        }
    }

}
