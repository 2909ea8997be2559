/*
 * Mutable request description that MethodParser creates fresh for each call. DiRestful's HttpCall
 * reads it to build the URL, headers and body, and interceptors can change it before it is sent.
 */
package org.ralvanix.di.library.restful

import java.lang.reflect.Type

/**
 * What an API method call resolved to: method, address, headers and the @Filed parameters
 * (a @FiledArray value is kept as its array or list).
 */
class DiRequest {

    companion object {
        const val GET = 0
        const val POST = 1
        const val PUT = 2
        const val DELETE = 3
        const val PATCH = 4
    }

    var httpMethod: Int = GET
    var domainUrl: String? = null
    var relativeUrl: String? = null
    /**
     * true sends the parameters form-encoded and false sends them as JSON; GET and DELETE put them
     * in the query instead.
     */
    var formPost: Boolean = true
    var returnType: Type? = null
    var headers: MutableMap<String, String>? = null
    var parameters: MutableMap<String, Any>? = null

    fun addHeader(name: String, value: String) {
        if (headers == null) {
            headers = mutableMapOf()
        }
        // The map is created on first use, so headers stays null until the first addHeader.
        headers!![name] = value
    }

    /**
     * baseUrl and the relative path joined by exactly one slash; a relative path that is already
     * a full address is used as it is.
     */
    fun endPointUrl(): String {
        val relative = relativeUrl ?: ""
        if (relative.startsWith("http://") || relative.startsWith("https://")) {
            return relative
        }
        return (domainUrl ?: "").trimEnd('/') + "/" + relative.trimStart('/')
    }
}
