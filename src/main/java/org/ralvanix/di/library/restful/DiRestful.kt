/*
 * Turns annotated interfaces into clients. create returns a dynamic proxy, and each method call is
 * parsed by a cached MethodParser into a DiRequest wrapped in an HttpCall. enqueue then runs the
 * request-period interceptors, builds the URL and body, sends them, and converts the answer
 * through DiConvert. The response-period interceptors and the callback are then posted to the main
 * thread. Interceptors, converter and Gson are shared by every call of one instance.
 */
package org.ralvanix.di.library.restful

import com.google.gson.Gson
import org.ralvanix.di.library.executor.DiExecutor
import org.ralvanix.di.library.util.MainHandler
import java.io.InputStream
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Creates API interface implementations whose methods return a DiCall. The call is sent with
 * HttpURLConnection on DiExecutor; interceptors run before sending and, on the main thread,
 * after converting, just before the callback.
 */
class DiRestful(val baseUrl: String, private val convert: DiConvert) {

    /**
     * Run in insertion order in both periods, for every call of every service this instance
     * creates.
     */
    private val interceptors = mutableListOf<DiInterceptor>()
    /**
     * Annotations are parsed once per interface method and the parser is reused for later calls.
     */
    private val methodParsers = ConcurrentHashMap<Method, MethodParser>()
    /**
     * Serialises the parameter map when a body is not form-encoded.
     */
    private val gson = Gson()

    fun addInterceptor(interceptor: DiInterceptor) {
        interceptors.add(interceptor)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T {
        return Proxy.newProxyInstance(
            service.classLoader,
            arrayOf<Class<*>>(service),
            object : InvocationHandler {
                override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
                    if (method.declaringClass == Any::class.java) {
                        // Object methods such as toString and equals run on the handler object
                        // itself and are never sent as requests.
                        return if (args == null) method.invoke(this) else method.invoke(this, *args)
                    }
                    val parser = methodParsers.getOrPut(method) { MethodParser(baseUrl, method) }
                    // Each call gets a new DiRequest, so changes an interceptor makes to one
                    // request do not carry over to the next.
                    return HttpCall<Any>(parser.newRequest(args))
                }
            }
        ) as T
    }

    /**
     * An inner class, so each call uses its own DiRestful's interceptors, converter and Gson.
     */
    private inner class HttpCall<T>(private val request: DiRequest) : DiCall<T> {

        override fun enqueue(callback: DiCallback<T>) {
            DiExecutor.execute(runnable = Runnable {
                try {
                    // Anything thrown by an interceptor, the connection or the converter ends up
                    // in onFailed.
                    val response = execute()
                    // The response period runs on the main thread: interceptors may show a toast.
                    MainHandler.post(Runnable {
                        // Response-period interceptors see the converted response before the
                        // callback does, and may change it.
                        intercept(request, response)
                        callback.onSuccess(response)
                    })
                } catch (e: Throwable) {
                    // Only thrown errors arrive here; an HTTP error status still goes through
                    // convert and onSuccess.
                    MainHandler.post(Runnable { callback.onFailed(e) })
                }
            })
        }

        private fun execute(): DiResponse<T> {
            // The request period runs before the URL and body are built, so header and parameter
            // changes made here are sent.
            intercept(request, null)
            val connection = URL(url()).openConnection() as HttpURLConnection
            try {
                try {
                    connection.requestMethod = methodName()
                } catch (e: ProtocolException) {
                    // The JDK's connection (tests on the JVM) has no PATCH: it goes as POST,
                    // naming the method in X-HTTP-Method-Override.
                    connection.requestMethod = "POST"
                    connection.setRequestProperty("X-HTTP-Method-Override", methodName())
                }
                // 15 seconds each for connecting and for reading the answer; a timeout throws,
                // which ends in onFailed.
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                // Built before the headers are copied onto the connection, because body() may add
                // a default Content-Type that must be sent too.
                val body = body()
                request.headers?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                if (body != null) {
                    connection.doOutput = true
                    // The body is written as UTF-8, and use closes the stream. Headers were
                    // already set, since they cannot be changed once the connection is open.
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val stream: InputStream? =
                    if (connection.responseCode >= 400) connection.errorStream else connection.inputStream
                val rawData = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                // Never null here, because MethodParser always sets returnType.
                val response = convert.convert<T>(rawData, request.returnType!!)
                val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
                for ((name, values) in connection.headerFields) {
                    // Only the first value of each header is kept. The null key, which holds the
                    // status line, is skipped.
                    if (name != null && values.isNotEmpty()) headers[name] = values[0]
                }
                response.headers = headers
                return response
            } finally {
                // Runs after both success and a throw, once the body has been read.
                connection.disconnect()
            }
        }

        private fun intercept(request: DiRequest, response: DiResponse<*>?) {
            val chain = object : DiInterceptor.Chain {
                // A null response marks the request period, so in the response period the Chain
                // always has a response.
                override val isRequestPeriod: Boolean = response == null
                override fun request(): DiRequest = request
                override fun response(): DiResponse<*>? = response
            }
            for (interceptor in interceptors) {
                // An interceptor returning true skips the rest in this period only; the next
                // period starts again at the first interceptor.
                if (interceptor.intercept(chain)) break
            }
        }

        /**
         * Unknown values fall back to GET.
         */
        private fun methodName(): String = when (request.httpMethod) {
            DiRequest.POST -> "POST"
            DiRequest.PUT -> "PUT"
            DiRequest.DELETE -> "DELETE"
            DiRequest.PATCH -> "PATCH"
            else -> "GET"
        }

        private fun url(): String {
            val url = request.endPointUrl()
            // Only GET and DELETE carry parameters in the query; the other methods send them in
            // the body.
            if (request.httpMethod != DiRequest.GET && request.httpMethod != DiRequest.DELETE) {
                return url
            }
            val query = formEncode()
            if (query.isEmpty()) return url
            // For example, ".../list?v=1" with page=2 gives ".../list?v=1&page=2", and an empty
            // query leaves the address unchanged.
            return url + (if (url.contains('?')) "&" else "?") + query
        }

        /**
         * Null for GET and DELETE. A "Content-Type: text/plain" header sends the single @Filed
         * value as it is.
         */
        private fun body(): String? {
            // Matches url(): GET and DELETE never have a body, so doOutput stays false for them.
            if (request.httpMethod == DiRequest.GET || request.httpMethod == DiRequest.DELETE) {
                return null
            }
            val parameters = request.parameters ?: emptyMap<String, Any>()
            // The header name is matched regardless of case, since @Headers may spell it either
            // way.
            val contentType = request.headers?.entries
                ?.firstOrNull { it.key.equals("Content-Type", true) }?.value
            if (contentType != null && contentType.startsWith("text/plain", true)) {
                // Only the first parameter in argument order is sent; with no parameters the body
                // is empty.
                return parameters.values.firstOrNull()?.toString() ?: ""
            }
            if (request.formPost) {
                if (contentType == null) {
                    // Added only when absent, so a Content-Type from @Headers always wins.
                    request.addHeader("Content-Type", "application/x-www-form-urlencoded")
                }
                return formEncode()
            }
            if (contentType == null) {
                request.addHeader("Content-Type", "application/json")
            }
            // The whole parameter map becomes one JSON object, for example {"id":3}; an empty map
            // gives {}.
            return gson.toJson(parameters)
        }

        /**
         * name=value pairs; an array or list value repeats its name once per element.
         */
        private fun formEncode(): String {
            val pairs = mutableListOf<String>()
            // For example, ids=[1, 2] and q="x" give "ids=1&ids=2&q=x".
            request.parameters?.forEach { (name, value) ->
                val values: List<Any?> = when (value) {
                    is Array<*> -> value.toList()
                    is Collection<*> -> value.toList()
                    else -> listOf(value)
                }
                for (v in values) {
                    // Null elements inside an array or list are skipped. Top-level nulls never
                    // reach here, because MethodParser leaves null arguments out.
                    if (v == null) continue
                    // Names and values are URL-encoded as UTF-8, where a space becomes '+', so "a
                    // b" gives "a+b".
                    pairs.add(URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(v.toString(), "UTF-8"))
                }
            }
            return pairs.joinToString("&")
        }
    }
}
