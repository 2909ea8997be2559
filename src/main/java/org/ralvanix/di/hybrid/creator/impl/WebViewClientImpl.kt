/*
 * WebViewClient that forwards events to the two listeners given at construction. Either listener
 * may be null and is then skipped.
 */
package org.ralvanix.di.hybrid.creator.impl

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient that passes navigations to an [IUrlListener] and page loads to an
 * [IPageLoadListener].
 */
open class WebViewClientImpl @JvmOverloads constructor(
    private val urlListener: IUrlListener? = null,
    private val pageLoadListener: IPageLoadListener? = null
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // When a listener is present its answer decides, including false, which lets the WebView
        // load the page. The platform default is used only when no listener was given.
        return urlListener?.handle(view, request) ?: super.shouldOverrideUrlLoading(view, request)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The listener hears of the page start after the platform's own handling; onLoadFinished
        // also runs after super.
        pageLoadListener?.onLoadStart(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        pageLoadListener?.onLoadFinished()
    }
}
