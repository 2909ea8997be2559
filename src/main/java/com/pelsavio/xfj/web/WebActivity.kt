/*
 * Hosts a web page in a WebView built through the hybrid library's creators. The activity acts as
 * its own initializer, URL listener and page-load listener. The page-load callbacks show a loading
 * dialog when a page starts loading and hide it when loading finishes.
 */
package com.pelsavio.xfj.web

import android.graphics.Bitmap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.view.LoadingDialog

import org.ralvanix.di.hybrid.IWebViewInitializer
import org.ralvanix.di.hybrid.acrivity.AbstractWebActivity
import org.ralvanix.di.hybrid.creator.WebChromeClientCreator
import org.ralvanix.di.hybrid.creator.WebViewClientCreator
import org.ralvanix.di.hybrid.creator.WebViewCreator
import org.ralvanix.di.hybrid.creator.impl.IPageLoadListener
import org.ralvanix.di.hybrid.creator.impl.IUrlListener

class WebActivity : AbstractWebActivity(), IWebViewInitializer, IUrlListener, IPageLoadListener {
    /**
     * Created in setInitializer. Any load callback that runs before setInitializer would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var loadingDialog: LoadingDialog
    override fun setInitializer(): IWebViewInitializer {
        // The dialog is created here before this activity is returned as initializer, so it exists
        // before the clients built below can report a load.
        loadingDialog = LoadingDialog(this)
        return this
    }

    override fun createWebView(): WebView {
        return WebViewCreator(this).createDefault()
    }

    override fun createWebViewClient(): WebViewClient {
        return WebViewClientCreator.builder()
            .urlListener(this)
            .pageLoadListener(this)
            .build()
    }

    override fun createWebChromeClient(): WebChromeClient {
        return WebChromeClientCreator().createDefault()
    }

    override fun onLoadStart(view: WebView?, url: String?, favicon: Bitmap?) {
        val titleView: TextView? = getTitleView()
        // The title view can be null, so the font is applied only when it exists. This runs again
        // on every load start.
        titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        loadingDialog.show()
    }

    override fun onLoadFinished() {
        // The check stops dismiss from running when the dialog is not showing, for example when a
        // finish arrives without a matching start.
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    /**
     * Returns true for every request, whatever its URL.
     */
    override fun handle(view: WebView?, request: WebResourceRequest?): Boolean {
        return true
    }
}
