/*
 * Builds configured WebViews for an IWebContainer and throws if the container has no Context.
 * createDefault turns on cookies and JavaScript, appends a user-agent suffix and registers a
 * WebInterface bound to the container under a name taken from the HybridConfigurator singleton.
 * createPDFWebView builds a lighter view with zoom enabled and no JavaScript bridge. Cookie
 * acceptance is set on the process-wide CookieManager, so calling either method changes the cookie
 * policy for every WebView.
 */
package org.ralvanix.di.hybrid.creator

import android.content.pm.ApplicationInfo
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

import org.ralvanix.di.hybrid.IWebContainer
import org.ralvanix.di.hybrid.event.WebInterface
import org.ralvanix.di.hybrid.global.HybridConfigurator

class WebViewCreator(private val container: IWebContainer) : IWebCreator<WebView> {

    override fun createDefault(): WebView {
        val context = container.getContainerContext() ?: throw NullPointerException("Context is NULL")
        val webView = WebView(context)
        //开启debug功能
        WebView.setWebContentsDebuggingEnabled(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        //配置cookie
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.apply {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            // Returning true consumes every long press, so no selection or context menu starts.
            setOnLongClickListener { true }
        }
        //配置ws 基本配置
        val settings = webView.settings
        settings.javaScriptEnabled = true
        // The configured suffix is joined straight onto the default user agent, with no separator
        // added here.
        settings.userAgentString = settings.userAgentString + HybridConfigurator.instance.getUserAgent()
        // Uses the compatibility mixed-content mode rather than always allowing or never allowing
        // mixed content.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.apply {
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            // Together with loadWithOverviewMode, the page is laid out at its viewport width and
            // then zoomed out to fit the screen width.
            useWideViewPort = true
            loadWithOverviewMode = true
            allowFileAccess = true
            allowContentAccess = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        //js交互
        webView.apply {
            // These named interfaces are removed before the configured bridge is added.
            removeJavascriptInterface("searchBoxJavaBridge_")
            removeJavascriptInterface("accessibility")
            removeJavascriptInterface("accessibilityTraversal")
        }

        val name = HybridConfigurator.instance.getJavascriptInterface()
        // The WebInterface keeps the container, so page scripts calling the bridge act on that
        // container; the name must be configured before this runs.
        webView.addJavascriptInterface(WebInterface(container), name)

        //布局配置
        webView.apply {
            // This block overrides the earlier scrollbar flags: vertical ends up enabled and
            // horizontal disabled.
            scrollBarStyle = WebView.SCROLLBARS_INSIDE_OVERLAY
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
        }
        return webView
    }

    override fun createPDFWebView(): WebView {
        val context = container.getContainerContext() ?: throw NullPointerException("Context is NULL")
        val webView = WebView(context)
        //配置cookie
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.apply {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = true
        }
        //配置ws 基本配置
        val settings = webView.settings
        settings.apply {
            // Setting Options
            javaScriptEnabled = true
            allowFileAccess = true
            builtInZoomControls = true
            setSupportZoom (true)
            displayZoomControls = false
            // File access stays on, but pages loaded from file URLs may not reach content from
            // other origins.
            setAllowUniversalAccessFromFileURLs(false)
        }


        return webView
    }
}
