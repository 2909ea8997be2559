/*
 * Shows a device's room data, with an air change count and a room volume, above an embedded
 * WebView that loads a fixed preset page. onCreate reads deviceId and isOpen from the intent, sets
 * up the navigation bar, builds the WebView through the activity's own container and initializer
 * hooks, then starts the room info query. onRestart runs that query again. The WebView is resumed,
 * paused, stopped and destroyed together with the activity. Tapping room_go passes the last room
 * info received, together with the device id, to RoomParamsActivity.
 */
package com.pelsavio.xfj.device

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.view.icfont.HarmonyOSSansSCMediumFontTextView
import com.pelsavio.common.view.icfont.HarmonyOSSansSCRegularFontTextView
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.DeviceRoomInfo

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

/**
 * The activity is its own web container, initializer, URL listener and page load listener, so the
 * client built in createWebViewClient reports back to handle, onLoadStart and onLoadFinished
 * below.
 */
class DeviceRoomActivity : DiBaseActivity(),IWebContainer ,IWebViewInitializer, IUrlListener, IPageLoadListener {

    /**
     * Assigned in initWebView during onCreate, which runs before the lifecycle callbacks below
     * read it.
     */
    private lateinit var mWebView: WebView
    override fun getWebView(): WebView {
        return mWebView
    }

    /**
     * Set true once initWebView has attached both clients, and set false again in onStop.
     */
    private var mIsWebViewAvailable = false

    override fun getLoadedUrl(): String? {
        // webView is Kotlin's property form of getWebView(), so this reads mWebView's current URL,
        // which is null before any load.
        return webView.url
    }

    /**
     * Must be assigned before initWebView reads it through getPreLoadUrl, so onCreate sets it just
     * before that call.
     */
    private lateinit var mPreLoadUrl: String
    override fun getPreLoadUrl(): String {
        return mPreLoadUrl
    }

    override fun getRouter(): IRouter {
        // A new Router is built on each call.
        return Router(this)
    }

    override fun getContainerContext(): Context {
        return this
    }

    override fun createWebView(): WebView {
        // 创建默认配置的WebView方式
        val webView = WebViewCreator(this).createDefault()
        return webView
    }

    override fun createWebViewClient(): WebViewClient {
        // 创建默认配置的WebViewClient
        val webViewClient =
            WebViewClientCreator.builder().urlListener(this).pageLoadListener(this).build()
        return webViewClient
    }

    override fun createWebChromeClient(): WebChromeClient {
        // 创建默认配置的WebChromeClient
        val webChromeClient = WebChromeClientCreator().createDefault()
        return webChromeClient
    }


    override fun onResume() {
        super.onResume()
        mWebView.onResume()
    }

    override fun onPause() {
        mWebView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mIsWebViewAvailable = false
        // Cancels any load still running, so the page does no network work while the activity is
        // hidden.
        mWebView.stopLoading()
        super.onStop()
    }
    override fun onDestroy() {
        // Child views are removed before destroy, and the WebView must not be used after destroy
        // returns.
        mWebView.removeAllViews()
        mWebView.destroy()
        super.onDestroy()
    }


    private fun initWebView() {
        mWebView = createWebView()
        mWebView.overScrollMode = WebView.OVER_SCROLL_NEVER
        // 绑定WebViewClient 和 ChromeClient
        mWebView.webViewClient = createWebViewClient()
        mWebView.webChromeClient = createWebChromeClient()

        mIsWebViewAvailable = true

        // 如果有预加载的网页的话，可以开始加载网页
        val preLoadUrl = getPreLoadUrl()
        if (preLoadUrl != null) {
            webView.loadUrl(preLoadUrl)
        }
    }


    private lateinit var viewModel: DeviceViewModel


    private var deviceId:String?=null
    private var isOpen:Boolean = false
    private lateinit var deviceRoomInfo : DeviceRoomInfo
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_device)
        // The provider is scoped to this activity, so the same DeviceViewModel instance survives
        // configuration changes.
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        deviceId = intent.getStringExtra("deviceId")
        // Defaults to false when the extra is absent, and picks "0" or "--" for values that are
        // not positive.
        isOpen = intent.getBooleanExtra("isOpen",false)
        initView()
        mPreLoadUrl = "https://api.vendor.example:8080/room/volume/index.html"
        initWebView()
        // Added to fl_web only after initWebView has assigned mWebView, since webView reads that
        // property.
        findViewById<FrameLayout>(R.id.fl_web).addView(webView)
        initData()
    }

    override fun onRestart() {
        super.onRestart()
        // Reruns the query, so the fields are refreshed when the user comes back from a screen
        // such as RoomParamsActivity.
        initData()
    }

    private fun initData(){
        deviceId?.let {
            // A null result is ignored, so the fields and deviceRoomInfo keep whatever they showed
            // before.
            viewModel.queryDeviceRoomInfo(it).observe(this){ it ->
                if(it!=null){
                    deviceRoomInfo = it
                    // For example, airChangeTimes 0 shows "0" when isOpen is true and "--" when it
                    // is false, while 12 shows "12".
                    if (it.airChangeTimes<=0){
                        if(isOpen)
                            findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.history_air_count).text = "0"
                        else
                            findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.history_air_count).text = "--"
                    }else
                        findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.history_air_count).text = it.airChangeTimes.toString()

                    if (it.roomVolume<=0){
                        if(isOpen)
                            findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.room_volume).text = "0"
                        else
                            findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.room_volume).text = "--"
                    }else{
                        // The size depends on the length of the printed value: 123456789 has nine
                        // characters and gets 40f, while 1234 gets 60f.
                        if (it.roomVolume.toString().length>8){
                            findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.room_volume).textSize = 40f
                        }else
                            findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.room_volume).textSize = 60f
                        findViewById<HarmonyOSSansSCMediumFontTextView>(R.id.room_volume).text = it.roomVolume.toString()
                    }
                }
            }
        }
    }

    private fun initView() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("换气次数")
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTextColor(resources.getColor(R.color.color_text))
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener({
            onBackPressed()
        },false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.room_go).setOnClickListener {
            var intent = Intent(this,RoomParamsActivity::class.java)
            // deviceRoomInfo is assigned only when the query returns non-null data, so a tap
            // before then is ignored.
            if (!::deviceRoomInfo.isInitialized) return@setOnClickListener
            intent.putExtra("deviceRoomInfo",deviceRoomInfo)
            // deviceId can still be null here when the intent carried no such extra.
            intent.putExtra("deviceId",deviceId)
            startActivity(intent)
        }
    }

    override fun handle(view: WebView?, request: WebResourceRequest): Boolean {
        // Returns true for every request, whatever its URL.
        return true
    }

    override fun onLoadStart(view: WebView?, url: String, favicon: Bitmap?) {

    }

    override fun onLoadFinished() {

    }
}
