/*
 * Hands out service interfaces from one shared DiRestful client that uses GsonConvert and three
 * interceptors. create is synchronized, so concurrent callers never build two clients or see a
 * half-built one.
 */
package com.pelsavio.common.http

import org.ralvanix.di.library.restful.DiRestful

/**
 * The app's REST client. The server address is a setting: the JVM system property
 * "bri.baseUrl"; the client is made again when the setting changes.
 */
object ApiFactory {

    private const val DEFAULT_BASE_URL = "https://api.vendor.example"

    val baseUrl: String
        get() = System.getProperty("bri.baseUrl") ?: DEFAULT_BASE_URL

    private var diRestful: DiRestful? = null

    @Synchronized
    fun <T> create(service: Class<T>): T {
        val url = baseUrl
        var restful = diRestful
        // Each call rereads the base URL, so a changed property rebuilds the client; services made
        // earlier keep the old one.
        if (restful == null || restful.baseUrl != url) {
            restful = DiRestful(url, GsonConvert())
            restful.addInterceptor(BizInterceptor())
            restful.addInterceptor(HttpCodeInterceptor())
            restful.addInterceptor(DiConfigInterceptor())
            diRestful = restful
        }
        return restful.create(service)
    }
}
