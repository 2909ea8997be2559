/*
 * Reads the chain's request and response, changes neither, and always returns false.
 */
package com.pelsavio.common.http

import org.ralvanix.di.library.restful.DiInterceptor

class DiConfigInterceptor: DiInterceptor {
    override fun intercept(chain: DiInterceptor.Chain): Boolean {
        chain.request()
        chain.response()
        return false
    }
}
