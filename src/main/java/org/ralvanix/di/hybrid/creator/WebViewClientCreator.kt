/*
 * Creates WebViewClientImpl instances with no listeners for both variants; builder() returns a
 * WebViewClientBuilder for clients that need a URL or page-load listener.
 */
package org.ralvanix.di.hybrid.creator

import org.ralvanix.di.hybrid.creator.impl.WebViewClientImpl

class WebViewClientCreator : IWebCreator<WebViewClientImpl> {

    companion object {
        fun builder(): WebViewClientBuilder {
            return WebViewClientBuilder()
        }
    }

    override fun createDefault(): WebViewClientImpl {
        return WebViewClientImpl()
    }

    override fun createPDFWebView(): WebViewClientImpl? {
        return WebViewClientImpl()
    }
}
