/*
 * Web page screen that hands AbstractWebActivity itself as the initializer, URL listener and
 * page-load listener. The WebView and its clients are built by the hybrid creators. A loading
 * dialog is shown when a page starts loading and closed when it finishes. Every intercepted URL
 * request is sent out to an external app instead of being loaded in the WebView.
 */
package com.pelsavio.xfj.ui.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.common.view.LoadingDialog
import org.ralvanix.di.hybrid.IWebViewInitializer
import org.ralvanix.di.hybrid.acrivity.AbstractWebActivity
import org.ralvanix.di.hybrid.creator.WebChromeClientCreator
import org.ralvanix.di.hybrid.creator.WebViewClientCreator
import org.ralvanix.di.hybrid.creator.WebViewCreator
import org.ralvanix.di.hybrid.creator.impl.IPageLoadListener
import org.ralvanix.di.hybrid.creator.impl.IUrlListener

class WebActivity : AbstractWebActivity(),IWebViewInitializer,IUrlListener,
    IPageLoadListener {
    /**
     * Created in setInitializer, which must run before onLoadStart shows it.
     */
    private lateinit var loadingDialog: LoadingDialog


    override fun setInitializer(): IWebViewInitializer {
        loadingDialog = LoadingDialog(this)
        return this
    }


    override fun createWebView(): WebView {
        return WebViewCreator(this).createPDFWebView()
    }

    override fun createWebViewClient(): WebViewClient {
        return WebViewClientCreator
                .builder()
                .urlListener(this)
                .pageLoadListener(this)
                .build()
    }

    override fun createWebChromeClient(): WebChromeClient {
        return WebChromeClientCreator().createPDFWebView()!!
    }

    override fun onLoadStart(view: WebView?, url: String?, favicon: Bitmap?) {
        // The title font is reapplied at every page start.
        titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        loadingDialog.show()
    }

    override fun onLoadFinished() {
        // The isShowing check lets a finish callback without a matching start pass without
        // dismissing anything.
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    override fun handle(view: WebView?, request: WebResourceRequest?): Boolean {
        try {
            // A null request turns into the string "null", which is then parsed as a URI.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(request?.url.toString())))
        } catch (e: ActivityNotFoundException) {
            // No installed app handles this link; keep it out of the WebView and carry on.
        }
        // Returning true means the WebView never loads the requested URL itself, even when no app
        // opened it.
        return true
    }
}
