/*
 * Shows a statistics-rule web page for a device in an embedded WebView, with its title and URL
 * chosen by the product type carried in the launching intent. onCreate picks the title and the
 * link key, then builds the WebView through the container and initializer methods, which load the
 * chosen URL and hand page events back to this activity as URL and page-load listener. The
 * lifecycle methods pass resume and pause to the WebView, stop loading on stop and tear the view
 * down on destroy, so the WebView must exist before any of them run.
 */
package com.pelsavio.xfj.device.info

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.ProductType
import com.pelsavio.xfj.common.util.LinkUtil

import org.ralvanix.di.hybrid.IWebContainer
import org.ralvanix.di.hybrid.IWebViewInitializer
import org.ralvanix.di.hybrid.creator.WebChromeClientCreator
import org.ralvanix.di.hybrid.creator.WebViewClientCreator
import org.ralvanix.di.hybrid.creator.WebViewCreator
import org.ralvanix.di.hybrid.creator.impl.IPageLoadListener
import org.ralvanix.di.hybrid.creator.impl.IUrlListener
import org.ralvanix.di.hybrid.route.IRouter
import org.ralvanix.di.hybrid.route.Router
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceAirRuleActivity : DiBaseActivity(), IWebContainer, IWebViewInitializer,
    IUrlListener, IPageLoadListener {
    private lateinit var mWebView: WebView
    /**
     * Set true once initWebView has built the view and false again in onStop; nothing else in this
     * activity changes it.
     */
    private var mIsWebViewAvailable: Boolean = false
    private var title: String = "风量统计规则"
    /**
     * Filled in onCreate before initWebView; reading it earlier throws because it is lateinit.
     */
    private lateinit var mPreLoadUrl: String
    override fun getWebView(): WebView {
        return mWebView
    }

    override fun getLoadedUrl(): String? {
        return getWebView().url
    }

    override fun getPreLoadUrl(): String {
        return mPreLoadUrl
    }

    override fun getRouter(): IRouter {
        return Router(this)
    }

    override fun getContainerContext(): Context {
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

    /**
     * Forwards resume to the WebView after the activity's own resume so page timers and scripts
     * restart.
     */
    override fun onResume() {
        super.onResume()
        mWebView.onResume()
    }

    /**
     * The WebView is paused before the activity's own pause, the reverse of the onResume order.
     */
    override fun onPause() {
        mWebView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mIsWebViewAvailable = false
        mWebView.stopLoading()
        super.onStop()
    }

    /**
     * Child views are removed before destroy so the WebView is emptied before it is released.
     */
    override fun onDestroy() {
        mWebView.removeAllViews()
        mWebView.destroy()
        super.onDestroy()
    }

    /**
     * Wires the default view, the listener-backed client and the default chrome client, then loads
     * the preload URL; it needs mPreLoadUrl set first.
     */
    private fun initWebView() {
        mWebView = createWebView()
        mWebView.overScrollMode = View.OVER_SCROLL_NEVER
        mWebView.webViewClient = createWebViewClient()
        mWebView.webChromeClient = createWebChromeClient()
        mIsWebViewAvailable = true
        getPreLoadUrl()?.let {
            mWebView.loadUrl(it)
        }
    }

    /**
     * Returning true for every request keeps the page on the rule URL that was first loaded.
     */
    override fun handle(view: WebView?, request: WebResourceRequest?): Boolean {
        // 返回true，拦截页面内跳转
        return true
    }

    override fun onLoadStart(view: WebView?, url: String?, favicon: Bitmap?) {

    }

    override fun onLoadFinished() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_air_rule_device)
        val intent = intent
        // The purification product type gets its own title and link key; every other type,
        // including a missing intent type, falls back to the air-volume rule.
        if (intent.type == ProductType.PRODUCT_TYPE_JHQ.productType) {
            title = "净化量统计规则"
            mPreLoadUrl = LinkUtil.getUrlOfKey("clean_volume_rule_url")
        } else {
            title = "风量统计规则"
            mPreLoadUrl = LinkUtil.getUrlOfKey("volume_rule_url")
        }
        // This order matters: the WebView must exist before it is added to the frame, and initView
        // reads the title chosen above.
        initWebView()
        findViewById<FrameLayout>(R.id.fl_web).addView(mWebView)
        initView()
    }

    private fun initView() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(title)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTextColor(resources.getColor(R.color.color_text))
        // The second argument is passed as false alongside the back-press listener.
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }

}
