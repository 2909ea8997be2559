/*
 * Creates WebChromeClientImpl instances; both variants return a new client built with no
 * arguments, so the two are identical.
 */
package org.ralvanix.di.hybrid.creator

import org.ralvanix.di.hybrid.creator.impl.WebChromeClientImpl

class WebChromeClientCreator : IWebCreator<WebChromeClientImpl> {

    override fun createDefault(): WebChromeClientImpl {
        return WebChromeClientImpl()
    }

    override fun createPDFWebView(): WebChromeClientImpl? {
        return WebChromeClientImpl()
    }
}
