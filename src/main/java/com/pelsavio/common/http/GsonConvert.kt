/*
 * Turns a raw JSON response body into a DiResponse. Envelope fields are read with opt accessors,
 * so absent keys give 0 or an empty string, and the data field becomes T. Malformed JSON sets code
 * to -1 with the exception message, and rawData is stored in every case.
 */
package com.pelsavio.common.http

import com.google.gson.Gson

import java.lang.reflect.Type

import org.ralvanix.di.library.restful.DiConvert
import org.ralvanix.di.library.restful.DiResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * gson需要的配置
 */
class GsonConvert: DiConvert {
    /**
     * gson转换相关
     */
    private val gson = Gson()

    /**
     * convert的具体实现，自己解析相应的数据结构
     * 统一返回相应的code，msg，data
     */
    override fun <T> convert(rawData: String, dataType: Type): DiResponse<T> {
        val diResponse = DiResponse<T>()
        try{
            val jsonObject = JSONObject(rawData)
            diResponse.code = jsonObject.optInt("code")
            diResponse.msg = jsonObject.optString("msg")
            diResponse.timestamp = jsonObject.optLong("timestamp")
            diResponse.path = jsonObject.optString("path")
            diResponse.status = jsonObject.optInt("status")
            diResponse.errorType = jsonObject.optString("error")
            diResponse.errorMsg = jsonObject.optString("message")
            val data = jsonObject.opt("data")
            // Objects and arrays are deserialised into dataType with Gson only when code equals
            // DiResponse.SUCCESS; otherwise data is left as initialised.
            if (data is JSONObject || data is JSONArray) {
                if (diResponse.code == DiResponse.SUCCESS) {
                    diResponse.data = gson.fromJson(data.toString(), dataType)
                }
            } else if (data != null && data.toString() != "null") {
                diResponse.data = data as T
            } else {
                diResponse.data = null
            }
        }catch (e: JSONException){
            e.printStackTrace()
            diResponse.code = -1
            diResponse.msg = e.message
        }
        diResponse.rawData = rawData
        return diResponse
    }
}
