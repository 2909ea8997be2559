/*
 * Hosts one WebView in an activity driven by intent extras. onCreate reads the URL and title,
 * picks the PDF path when the URL ends with ".pdf" and the plain path otherwise, then inflates the
 * root layout, sets up the navigation bar and adds the WebView to it. Both init paths build the
 * WebView, its WebViewClient and its WebChromeClient from the IWebViewInitializer a subclass
 * returns. mPreLoadUrl must be set before either init runs, since both read it through
 * getPreLoadUrl(). The lifecycle callbacks resume, pause, stop and destroy the WebView in step
 * with the activity.
 */
package org.ralvanix.di.hybrid.acrivity

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import org.ralvanix.di.hybrid.IWebContainer
import org.ralvanix.di.hybrid.IWebViewInitializer
import org.ralvanix.di.hybrid.R
import org.ralvanix.di.hybrid.route.IRouter
import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.hybrid.route.Router
import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.ui.title.DiNavigationBar

abstract class AbstractWebActivity : AppCompatActivity(), IWebContainer {

    private lateinit var mWebView: WebView
    /**
     * Set true once a WebView is built and false in onStop; no code in this class reads it.
     */
    private var mIsWebViewAvailable: Boolean = false
    private lateinit var mPreLoadUrl: String
    /**
     * Null until onCreate copies the navigation bar's title view into it, so callers can change
     * the title text afterwards.
     */
    var titleView: TextView? = null

    /**
     * Called once on each onCreate, by whichever init path runs, to supply the WebView and both of
     * its clients.
     */
    abstract fun setInitializer(): IWebViewInitializer

    override fun getWebView(): WebView {
        return mWebView
    }

    override fun getLoadedUrl(): String? {
        // The WebView's current URL, which can differ from the preload URL after navigation and is
        // null before anything loads.
        return getWebView().url
    }

    override fun getPreLoadUrl(): String? {
        return mPreLoadUrl
    }

    override fun getRouter(): IRouter? {
        // A new Router wrapping this activity is built on every call.
        return Router(this)
    }

    override fun getContainerContext(): Context? {
        return this
    }


    private fun initWebView() {
        var initializer: IWebViewInitializer = setInitializer()
        mWebView = initializer.createWebView()
        mWebView.webViewClient = initializer.createWebViewClient()
        mWebView.webChromeClient = initializer.createWebChromeClient()

        mWebView.overScrollMode = View.OVER_SCROLL_NEVER
        mWebView.isHorizontalScrollBarEnabled = false

        mIsWebViewAvailable = true

        val preLoadUrl = getPreLoadUrl()
        // mPreLoadUrl is always assigned in onCreate before this runs, so this check always
        // passes.
        if (preLoadUrl != null) {
            mWebView.loadUrl(preLoadUrl)
        }
    }

    private fun initPDFWebView() {
        var initializer: IWebViewInitializer = setInitializer()
        mWebView = initializer.createWebView()
        mWebView.webViewClient = initializer.createWebViewClient()
        mWebView.webChromeClient = initializer.createWebChromeClient()

        mWebView.overScrollMode = View.OVER_SCROLL_NEVER
        mWebView.isHorizontalScrollBarEnabled = false

        mIsWebViewAvailable = true

        // JavaScript stays on for the viewer page, and pinch zoom works while the on-screen zoom
        // buttons stay hidden.
        mWebView.settings.apply {
            // Setting Options
            javaScriptEnabled = true
            allowFileAccess = true
            builtInZoomControls = true
            setSupportZoom(true)
            displayZoomControls = false
            // setAcceptThirdPartyCookies exists only from API 21, hence the version check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (CookieManager.getInstance().setAcceptThirdPartyCookies(getWebView(), true))
            }
        }

        val preLoadUrl = getPreLoadUrl()
        if (preLoadUrl != null) {
            var afterUrl: String = "file:///android_asset/instructions.html?" + preLoadUrl
            mWebView.loadUrl(afterUrl)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var url: String? = intent?.getStringExtra(RouteKeys.URL.name)
        // A missing URL extra throws right away, before any view is built.
        mPreLoadUrl = url ?: throw NullPointerException("Null url")
        var title =intent?.getStringExtra("title") ?: throw NullPointerException("Null title")

        // Only the suffix decides, and the match is case-sensitive, so "X.PDF" takes the plain
        // path.
        if (mPreLoadUrl.endsWith(".pdf")) {
            initPDFWebView()
        } else {
            initWebView()
        }

        // Inflated with no parent; it becomes the content view once the WebView has been added.
        var root = LayoutInflater.from(this).inflate(R.layout.webview_root, null)
        var navigationBar = root.findViewById<DiNavigationBar>(R.id.nav_bar)
        navigationBar.title = title

        // The bar's back button acts like the system back press.
        navigationBar.setNavListener(View.OnClickListener {
            onBackPressed()
        },false)
        navigationBar.backView?.setImageResource(R.drawable.ic_back_new)
        titleView = navigationBar?.titleView

        var container = root.findViewById<LinearLayout>(R.id.web_root)
        // mWebView has to exist here, which is why the init call comes before the layout is
        // inflated.
        container.addView(mWebView)
        setContentView(root)
        DiStatusBar.setStatusBar(this,true,-1,false)
    }

    override fun onResume() {
        super.onResume()
        mWebView.onResume()
    }

    override fun onPause() {
        // The WebView is paused before super.onPause, mirroring onResume, where it resumes after
        // super.
        mWebView.onPause()
        super.onPause()
    }


    override fun onStop() {
        mIsWebViewAvailable = false
        mWebView.stopLoading()
        super.onStop()
    }

    override fun onDestroy() {
        //清除内存
        mWebView.removeAllViews()
        mWebView.destroy()
        super.onDestroy()
    }
}
