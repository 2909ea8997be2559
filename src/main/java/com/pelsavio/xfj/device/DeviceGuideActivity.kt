/*
 * Shows a device-pairing guide page in a WebView and controls whether the user may go on to
 * DeviceSearchActivity. onCreate sets up the nav bar and buttons, reads the page URL from the
 * "guidance" extra, builds the WebView from the hybrid creator factories and puts it into fl_web.
 * When the page finishes loading, a location permission request runs, and its result is kept in
 * hasLocationPermission. The next button checks that flag along with Bluetooth and location
 * service state. The lifecycle callbacks pass pause and resume on to the WebView, stop its loading
 * on stop, and destroy it on destroy.
 */
package com.pelsavio.xfj.device

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.util.LocationUtils
import com.pelsavio.xfj.view.CenterCheckBox

import org.ralvanix.di.ble.DiBleManagerUtil
import org.ralvanix.di.hybrid.IWebContainer
import org.ralvanix.di.hybrid.IWebViewInitializer
import org.ralvanix.di.hybrid.creator.WebChromeClientCreator
import org.ralvanix.di.hybrid.creator.WebViewClientCreator
import org.ralvanix.di.hybrid.creator.WebViewCreator
import org.ralvanix.di.hybrid.creator.impl.IPageLoadListener
import org.ralvanix.di.hybrid.creator.impl.IUrlListener
import org.ralvanix.di.hybrid.route.IRouter
import org.ralvanix.di.hybrid.route.Router
import org.ralvanix.di.permissions.DiPermissions
import org.ralvanix.di.permissions.OnPermissionCallback
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * Implements the hybrid container and listener interfaces so the creator factories can get the
 * router, context, URL handling and page-load callbacks from this activity.
 */
class DeviceGuideActivity : DiBaseActivity(),
    IWebContainer,
    IWebViewInitializer,
    IUrlListener,
    IPageLoadListener {
    /**
     * Assigned in initWebView during onCreate, so the lifecycle overrides and getters depend on
     * onCreate having run first.
     */
    private lateinit var mWebView: WebView
    private lateinit var mPreLoadUrl: String

    /**
     * Set to true once initWebView finishes and set back to false in onStop.
     */
    private var mIsWebViewAvailable: Boolean = false
    /**
     * Starts false and becomes true only when the permission callback reports both location
     * permissions granted, or when both are found granted on return from settings.
     */
    private var hasLocationPermission: Boolean = false
    override fun getWebView(): WebView {
        return mWebView
    }

    override fun getLoadedUrl(): String {
        return getWebView().url
    }

    override fun getPreLoadUrl(): String {
        return mPreLoadUrl
    }

    override fun getRouter(): IRouter {
        // Builds a new Router on each call instead of caching one.
        return Router(this)
    }

    override fun getContainerContext(): Context {
        return this
    }

    private fun initWebView() {
        mWebView = createWebView()
        mWebView.overScrollMode = View.OVER_SCROLL_NEVER
        // The clients are attached before loadUrl so the page-load listener is in place to receive
        // onLoadFinished for the first page.
        mWebView.webViewClient = createWebViewClient()
        mWebView.webChromeClient = createWebChromeClient()
        mIsWebViewAvailable = true
        // Kotlin property access to getPreLoadUrl(), which returns mPreLoadUrl.
        val preUrl = preLoadUrl
        if (preUrl != null) {
            mWebView.loadUrl(preUrl)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_guide)
        // Runs right after setContentView because initView looks up nav_bar, guide_next and
        // cb_switch in that layout.
        initView()

        // Calling toString() on a missing extra yields the text "null", so this lateinit field is
        // never left unassigned.
        mPreLoadUrl = intent.getStringExtra("guidance").toString()

        initWebView()
        val layout = findViewById<FrameLayout>(R.id.fl_web)
        layout.addView(mWebView)
    }

    /**
     * Called from onLoadFinished, so the permission prompt appears only after the guide page has
     * loaded.
     */
    private fun checkPermissions() {
        DiPermissions.with(this)
            .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
            .permission(Manifest.permission.ACCESS_FINE_LOCATION)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: List<String>, all: Boolean) {
                    // all is true only when both coarse and fine location are granted, so a
                    // partial grant counts as no permission and shows the non-settings dialog.
                    hasLocationPermission = if (all) {
                        true
                    } else {
                        showIsGrantedDialog(false, permissions)
                        false
                    }
                }

                override fun onDenied(permissions: List<String>, never: Boolean) {
                    super.onDenied(permissions, never)
                    // never marks a permanent denial, which makes the dialog offer a jump to the
                    // permission settings page.
                    showIsGrantedDialog(never, permissions)
                    hasLocationPermission = false
                }
            })
    }

    /**
     * Reuses dialog_text_item with the cancel button and divider hidden, leaving only confirm. The
     * never flag chooses both the message and whether confirm opens the settings page. permissions
     * is null only in a call with never false, so startPermissionActivity never receives it.
     */
    private fun showIsGrantedDialog(never: Boolean, permissions: List<String>?) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_text_item, null)
        builder.setView(dialogView)
        val titleTxt: TextView = dialogView.findViewById(R.id.title)
        val contentTxt = dialogView.findViewById<TextView>(R.id.content)
        val cancelTxt = dialogView.findViewById<TextView>(R.id.cancel)
        val confirmTxt = dialogView.findViewById<TextView>(R.id.confirm)
        val line = dialogView.findViewById<View>(R.id.line)
        line.visibility = View.GONE
        cancelTxt.visibility = View.GONE
        val dialog = builder.create()
        titleTxt.setText("授权提示")

        if (never) {
            contentTxt.text = "请前往设置授权"
        } else {
            contentTxt.text = "你未授权，该功能将无法使用"
        }

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        confirmTxt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (never) {
                    DiPermissions.startPermissionActivity(
                        this@DeviceGuideActivity,
                        permissions
                    )
                }
                dialog.dismiss()
            }
        })
        // The width is applied after show(). For example, a 1080 px wide screen gives a dialog of
        // 1080 × 0.75 = 810 px.
        val width: Int = getResources().getDisplayMetrics().widthPixels
        val layoutParams: WindowManager.LayoutParams = dialog.getWindow()!!.getAttributes()
        layoutParams.width = (width * 0.75).toInt() // 宽度为屏幕的75%
        // Tapping outside does not close the dialog, so the user has to press confirm.
        dialog.setCanceledOnTouchOutside(false)
        dialog.getWindow()!!.setAttributes(layoutParams)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 从权限设置页返回
        if (requestCode == 1025) {
            // Both permissions are checked again here, because the user may have changed only one
            // of them in settings. If either is missing, the flag is cleared and the plain notice
            // is shown.
            if (DiPermissions.isGranted(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) && DiPermissions.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)
            ) {
                hasLocationPermission = true
            } else {
                showIsGrantedDialog(false, null)
                hasLocationPermission = false
            }
        }
    }

    private fun initLocation() {
        // showLocation may return null, and in that case any previously stored coordinates are
        // left as they were.
        val location = LocationUtils.getInstance(this).showLocation()
        if (location != null) {
            SPUtil.putString("latitude", location.latitude.toString())
            SPUtil.putString("longitude", location.longitude.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        // The WebView resumes after the activity resumes and pauses before it, mirroring the order
        // of the lifecycle.
        mWebView.onResume()
    }

    override fun onPause() {
        mWebView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mIsWebViewAvailable = false
        // Stops any page load that is still running once the activity is no longer visible.
        mWebView.stopLoading()
        super.onStop()
    }

    override fun onDestroy() {
        // Child views are removed before destroy(), and the location listener is released after
        // super.onDestroy().
        mWebView.removeAllViews()
        mWebView.destroy()
        super.onDestroy()
        LocationUtils.getInstance(this).removeLocationUpdatesListener()
    }

    private fun initView() {
        val navBar: DiNavigationBar = findViewById(R.id.nav_bar)
        navBar.setTitle("配网引导")

        navBar.setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)
        navBar.backView?.setImageResource(R.drawable.ic_back_new)
        navBar.titleView?.setTypeface(BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium())
        findViewById<Button>(R.id.guide_next).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The checks run in a fixed order: BLE support, Bluetooth on, location service on,
                // then permission. The first one that fails shows its own message and returns. For
                // example, with Bluetooth on and location off, the user sees the location-service
                // message even if permission is also missing.
                if (DiBleManagerUtil.isSupportBle()) {
                    if (!DiBleManagerUtil.isBlueEnable()) {
                        showDialog("请打开蓝牙")
                        return
                    }
                    if (!isLocationEnabled()) {
                        //定位没打开
                        showDialog("请在设置中打开定位")
                        return
                    }
                    if (!hasLocationPermission) {
                        //定位权限开启判断
                        showDialog("请在应用列表里给app定位权限")
                        return
                    }
                    // Caches the current coordinates before the search screen is started.
                    initLocation()
                    startActivity(Intent(this@DeviceGuideActivity,DeviceSearchActivity::class.java))
                } else {
                    showDialog("该设备不支持蓝牙")
                }
            }
        })
        findViewById<CenterCheckBox>(R.id.cb_switch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // The checkbox alone enables or disables the next button, so until it is toggled
                // the button keeps whatever state the layout gives it.
                findViewById<Button>(R.id.guide_next).isEnabled = isChecked
            }
        })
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

    override fun handle(view: WebView, request: WebResourceRequest): Boolean {
        // Returns true for every request without looking at it.
        return true
    }

    override fun onLoadStart(view: WebView, url: String, favicon: Bitmap) {
    }

    override fun onLoadFinished() {
        // The page finishing its load is what starts the location permission request.
        checkPermissions()
    }


    /**
     * 手机是否开启定位服务
     */
    private fun isLocationEnabled(): Boolean {
        var locationMode = 0
        val locationProviders: String
        // On KitKat and later, any LOCATION_MODE other than OFF counts as enabled, and a missing
        // setting counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(
                    getContentResolver(),
                    Settings.Secure.LOCATION_MODE
                )
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
                return false
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF
        } else {
            locationProviders = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            )
            // TextUtils.isEmpty treats null as empty, so a missing provider list also counts as
            // disabled.
            return !TextUtils.isEmpty(locationProviders)
        }
    }

    //提示弹窗
    private fun showDialog(content: String) {
        // A single-button notice dialog using dialog_confirm_item, sized and locked the same way
        // as showIsGrantedDialog.
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(dialogView)
        val contentTxt = dialogView.findViewById<TextView>(R.id.tv_content)
        val confirmTxt = dialogView.findViewById<TextView>(R.id.tv_confirm)
        val dialog = builder.create()
        contentTxt.text = content
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        confirmTxt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dialog.dismiss()
            }
        })
        val width: Int = getResources().getDisplayMetrics().widthPixels
        val layoutParams: WindowManager.LayoutParams = dialog.getWindow()!!.getAttributes()
        layoutParams.width = (width * 0.75).toInt() // 宽度为屏幕的75%
        dialog.setCanceledOnTouchOutside(false)
        dialog.getWindow()!!.setAttributes(layoutParams)
    }
}
