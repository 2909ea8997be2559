/*
 * Interceptors run in the order they were added to DiRestful. Each gets a Chain showing the
 * period, the request and, after conversion, the response.
 */
package org.ralvanix.di.library.restful

/**
 * Called twice per request: once before it is sent (isRequestPeriod, headers may be added) and
 * once after the answer was converted. Returning true stops the remaining interceptors of that
 * period.
 */
interface DiInterceptor {

    fun intercept(chain: Chain): Boolean

    interface Chain {
        val isRequestPeriod: Boolean

        fun request(): DiRequest

        /**
         * Null in the request period.
         */
        fun response(): DiResponse<*>?
    }
}
