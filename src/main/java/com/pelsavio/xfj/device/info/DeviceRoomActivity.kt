/*
 * Shows a device's room air-change figures: it reads deviceId and isOpen from the launching
 * Intent, asks DeviceViewModel for a DeviceRoomInfo, and writes the result into two TextViews
 * under a WebView. The activity is its own web container and initializer, building the WebView,
 * its client and its chrome client through the hybrid creator classes. In onCreate, mPreLoadUrl is
 * taken from LinkUtil under the key "room_url" before initWebView runs, because initWebView loads
 * that URL at once. The WebView is added to the fl_web frame, and onRestart queries the info
 * again. The room_go button passes the info to RoomParamsActivity.
 */
package com.pelsavio.xfj.device.info

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.LinkUtil
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceRoomInfo

import java.io.Serializable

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

class DeviceRoomActivity : DiBaseActivity(), IWebContainer, IWebViewInitializer, IUrlListener,
    IPageLoadListener {
    /**
     * Read from the "isOpen" extra, defaulting to false; it decides whether a non-positive value
     * is shown as "0" or "--".
     */
    private var isOpen = false
    private lateinit var mWebView: WebView
    /**
     * This lateinit must be set before initWebView runs, because getPreLoadUrl reads it and an
     * unset lateinit throws UninitializedPropertyAccessException.
     */
    private lateinit var mPreLoadUrl: String
    private var mIsWebViewAvailable = false
    private var deviceId: String? = null
    private lateinit var viewModel: DeviceViewModel
    /**
     * Holds the latest non-null result from initData and is sent to RoomParamsActivity as a
     * Serializable extra.
     */
    private lateinit var deviceRoomInfo: DeviceRoomInfo
    override fun getWebView(): WebView {
        return mWebView
    }

    override fun getLoadedUrl(): String? {
        // The result is null until the WebView has started a load.
        return getWebView().url
    }

    override fun getPreLoadUrl(): String {
        return mPreLoadUrl
    }

    override fun getRouter(): IRouter {
        return Router(this);
    }

    override fun getContainerContext(): Context {
        return this
    }

    override fun createWebView(): WebView {
        return WebViewCreator(this).createDefault()
    }

    override fun createWebViewClient(): WebViewClient? {
        return WebViewClientCreator.builder()
            .urlListener(this)
            .pageLoadListener(this)
            .build()
    }

    override fun createWebChromeClient(): WebChromeClient? {
        return WebChromeClientCreator().createDefault();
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
        // The flag is cleared and any page still loading is halted once the activity is no longer
        // visible.
        mIsWebViewAvailable = false;
        mWebView.stopLoading()
        super.onStop()
    }

    override fun onDestroy() {
        // Child views are removed before destroy(), and both happen before super.onDestroy().
        mWebView.removeAllViews()
        mWebView.destroy()
        super.onDestroy()
    }

    /**
     * The clients are attached before loadUrl, so the url and page-load callbacks already apply to
     * the first page; getPreLoadUrl returns a non-null String, so the let block always runs.
     */
    private fun initWebView() {
        mWebView = createWebView()
        mWebView.overScrollMode = WebView.OVER_SCROLL_NEVER
        mWebView.webViewClient = createWebViewClient()
        mWebView.webChromeClient = createWebChromeClient()
        mIsWebViewAvailable = true
        getPreLoadUrl()?.let {
            mWebView.loadUrl(it);
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_device)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        deviceId = intent.getStringExtra("deviceId")
        isOpen = intent.getBooleanExtra("isOpen", false)
        initView()
        // Must come before initWebView, which loads this URL.
        mPreLoadUrl = LinkUtil.getUrlOfKey("room_url")
        initWebView()
        val flBar: FrameLayout = findViewById(R.id.fl_web)
        flBar.addView(mWebView)
        initData()
    }

    override fun onRestart() {
        super.onRestart()
        // Runs a new query each time the activity comes back from being stopped; each call
        // attaches one more observer tied to this activity's lifecycle.
        initData()
    }

    @SuppressLint("SetTextI18n")
    private fun initData() {
        // With no "deviceId" extra nothing is queried, and both TextViews keep their layout text.
        deviceId?.let {
            viewModel.queryDeviceRoomInfo(it).observe(this, object : Observer<DeviceRoomInfo?> {
                override fun onChanged(t: DeviceRoomInfo?) {
                    t?.let {
                        deviceRoomInfo = it
                        // For example, airChangeTimes 0 shows "0" when isOpen is true and "--"
                        // when false, while 3 shows "3".
                        if (t.airChangeTimes <= 0) {
                            if (isOpen) {
                                findViewById<TextView>(R.id.history_air_count).text = "0"
                            } else {
                                findViewById<TextView>(R.id.history_air_count).text = "--"
                            }
                        } else {
                            findViewById<TextView>(R.id.history_air_count).text = "" + t.airChangeTimes
                        }
                        if (t.roomVolume <= 0) {
                            if (isOpen) {
                                findViewById<TextView>(R.id.room_volume).text = "0"
                            } else {
                                findViewById<TextView>(R.id.room_volume).text = "--"
                            }
                        } else {
                            // The font shrinks for long values: text such as "123456789" (9
                            // characters) gets 40sp, and "120" gets 60sp.
                            if (t.roomVolume.toString().length > 8) {
                                findViewById<TextView>(R.id.room_volume).textSize = 40f
                            } else {
                                findViewById<TextView>(R.id.room_volume).textSize = 60f
                            }
                            findViewById<TextView>(R.id.room_volume).text = "" + t.roomVolume
                        }
                    }
                }
            })
        }
    }

    private fun initView() {
        // Sets the navigation bar's title, colour, back icon and typeface, and makes its back
        // action call onBackPressed.
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("换气次数")
        findViewById<DiNavigationBar>(R.id.nav_bar).getTitleView()
            ?.setTextColor(resources.getColor(R.color.color_text))
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).getBackView()?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTypeface(BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium())
        findViewById<TextView>(R.id.room_go).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent: Intent = Intent(this@DeviceRoomActivity, RoomParamsActivity::class.java)
                // deviceRoomInfo is assigned only in initData once a non-null result arrives, so
                // the tap does nothing until that result has arrived.
                if (!this@DeviceRoomActivity::deviceRoomInfo.isInitialized) return
                intent.putExtra("deviceRoomInfo", deviceRoomInfo as Serializable)
                intent.putExtra("deviceId", deviceId)
                startActivity(intent)
            }
        })
    }

    /**
     * Returns true for every request handed over by the client built in createWebViewClient.
     */
    override fun handle(webView: WebView?, request: WebResourceRequest?): Boolean {
        return true
    }

    /**
     * The page-load callbacks are required by IPageLoadListener and do nothing here.
     */
    override fun onLoadFinished() {

    }

    override fun onLoadStart(webView: WebView?, s: String?, bitmap: Bitmap?) {

    }
}
