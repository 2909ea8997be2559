/*
 * Lazily created singleton whose getters read the memory store on every call, so values stored
 * later are picked up. Missing values fall back to fixed defaults.
 */
package org.ralvanix.di.hybrid.global

import org.ralvanix.di.hybrid.core.util.getData

/**
 * Settings of the hybrid container, read from the memory store under the [HybridKey]s.
 */
class HybridConfigurator private constructor() {

    companion object {
        /**
         * by lazy is synchronized by default, so only one instance is made even when two threads
         * ask for it first at the same time.
         */
        val instance: HybridConfigurator by lazy { HybridConfigurator() }
    }

    /**
     * Appended to the WebView's user agent; empty unless set.
     */
    fun getUserAgent(): String = getData<String>(HybridKey.KEY_USER_AGENT) ?: ""

    /**
     * The name pages use to reach [org.ralvanix.di.hybrid.event.WebInterface].
     */
    fun getJavascriptInterface(): String = getData<String>(HybridKey.KEY_JAVASCRIPT_INTERFACE) ?: "android"
}
