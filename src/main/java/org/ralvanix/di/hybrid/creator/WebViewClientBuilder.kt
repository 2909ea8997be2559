/*
 * Collects an optional URL listener and an optional page-load listener through chained setters
 * that each return this builder. build() then passes both to a new WebViewClientImpl, with null
 * for any listener that was never set.
 */
package org.ralvanix.di.hybrid.creator

import org.ralvanix.di.hybrid.creator.impl.IPageLoadListener
import org.ralvanix.di.hybrid.creator.impl.IUrlListener
import org.ralvanix.di.hybrid.creator.impl.WebViewClientImpl

class WebViewClientBuilder(private var urlListener: IUrlListener? = null, private var pageLoadListener: IPageLoadListener? = null) {

    fun urlListener(listener: IUrlListener): WebViewClientBuilder {
        this.urlListener = listener
        return this
    }

    fun pageLoadListener(listener: IPageLoadListener): WebViewClientBuilder {
        this.pageLoadListener = listener
        return this
    }

    fun build(): WebViewClientImpl {
        return WebViewClientImpl(urlListener, pageLoadListener)
    }
}
