/*
 * Shows a device's setup guide page in an embedded WebView, then sends the user on to either Wi-Fi
 * provisioning or device activation. onCreate reads the intent type. A long-press entry carries
 * SubTypeData, whose customData JSON gives the guide URL directly. A scan entry parses the scanned
 * code for a MAC or IMEI plus a model, then asks DeviceViewModel for the sub-type record that
 * holds the URL. Each finished page load requests location permission, and the result is kept in
 * hasLocationPermission; deviceModel, mac and imei are set while parsing and read when the bottom
 * button is tapped.
 */
package com.pelsavio.xfj.device.add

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
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.util.LocationUtils
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.SubTypeData
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_device_guide.*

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

class DeviceGuideActivity : DiBaseActivity(), IWebContainer,
    IWebViewInitializer, IUrlListener, IPageLoadListener {
    /**
     * Guide URL taken from CustomConfigData.guidance, or an empty string when the config or
     * guidance is missing. Being lateinit, reading it before either onCreate branch assigns it
     * throws.
     */
    private lateinit var mPreLoadUrl: String

    /**
     * True once initWebView has built the view, false from onStop on.
     */
    private var mIsWebViewAvailable = false
    private lateinit var mWebView: WebView

    /**
     * Valid only after initWebView has run in onCreate.
     */
    override fun getWebView(): WebView {
        return mWebView
    }

    /**
     * The WebView's current URL, which can be null before the first load.
     */
    override fun getLoadedUrl(): String? {
        return getWebView().url
    }

    override fun getPreLoadUrl(): String? {
        return mPreLoadUrl
    }

    /**
     * A new Router bound to this activity is built on every call.
     */
    override fun getRouter(): IRouter {
        return Router(this)
    }

    override fun getContainerContext(): Context {
        return this
    }

    /**
     * The clients come from the overrides below, so URL and page-load events reach handle and
     * onLoadFinished in this class.
     */
    private fun initWebView() {
        mWebView = createWebView()
        mWebView.overScrollMode = View.OVER_SCROLL_NEVER
        mWebView.webViewClient = createWebViewClient()
        mWebView.webChromeClient = createWebChromeClient()
        mIsWebViewAvailable = true
    }

    /**
     * Sub-type string taken from SubTypeData or from the scanned code; it is the lookup key and is
     * passed on to the next page.
     */
    private var deviceModel: String? = null
    /**
     * Set only by 4G codes.
     */
    private var imei: String? = null
    /**
     * Set only by Wi-Fi codes; the bottom button checks which of mac and imei is set to choose the
     * next page.
     */
    private var mac: String? = null

    /**
     * Initialized only on the long-press path.
     */
    private lateinit var subTypeData: SubTypeData
    /**
     * The intent's MIME type serves as the entry marker; callers must set it, or the cast below
     * throws.
     */
    private lateinit var type: String

    private lateinit var viewModel: DeviceViewModel

    /**
     * Stays false until a permission callback or the return from settings sets it.
     */
    private var hasLocationPermission: Boolean = false

    /**
     * The layout must be set before initView touches the synthetic views, and the ViewModel must
     * exist before the scan path calls getBySubType. The WebView is added to fl_web before any
     * loadUrl.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_guide)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        initView()
        initWebView()
        val fl = findViewById<FrameLayout>(R.id.fl_web)
        fl.addView(mWebView)
        // 获取跳转类型，可能为自动扫描跳转，也可能为长按跳转
        type = intent.type as String
        // Any type other than the two constants loads no page and leaves mPreLoadUrl unset.
        if (type == NO_SCAN_SKIP_TYPE) {
            subTypeData = intent.getSerializableExtra(SUB_TYPE_DATA) as SubTypeData
            val gson = Gson()
            // Gson returns null for null or empty JSON input, hence the nullable cast.
            val configData = gson.fromJson(subTypeData.customData, CustomConfigData::class.java) as CustomConfigData?
            deviceModel = subTypeData.subType
            mPreLoadUrl = configData?.guidance ?: ""
            // getPreLoadUrl never returns null here, so loadUrl always runs, even with an empty
            // string.
            getPreLoadUrl()?.let { mWebView.loadUrl(it) }
        } else if (type == SCAN_SKIP_TYPE) {
            // 到这里 肯定是扫码过来的 ，先判断是配网的码还是激活的码
            initScanData()
        }
    }

    /**
     * Marker values are compared with intent.type, and SUB_TYPE_DATA is the extra key for the
     * long-press payload.
     */
    companion object {
        // 扫一扫跳转类型标识
        private const val SCAN_SKIP_TYPE = "scan_skip_type"

        // 长按跳转类型标识
        private const val NO_SCAN_SKIP_TYPE = "no_scan_skip_type"

        // 表型数据实体
        private const val SUB_TYPE_DATA = "subTypeData"
    }

    /**
     * 针对扫一扫跳转需要解析识别出来的二维码结果
     */
    private fun initScanData() {
        // Raw decoded text of the scanned code.
        val showResult = intent.getStringExtra("SCAN_RESULT")
        if (showResult.isNullOrEmpty()) {
            showToast("未识别出二维码信息")
        } else {
            // Only codes containing the mac= download prefix take the Wi-Fi route; everything
            // else, including the imei= prefix, is parsed as 4G.
            if (showResult.contains("https://api.vendor.example/common/app/download?mac=")) {
                // 带 mac 的二维码为 Wi-Fi 配网设备
                initWifiNetType(showResult)
            } else {
                // 其余二维码按 4G 设备处理
                init4GNetType(showResult)
            }
        }
    }

    /**
     * Wi-Fi网设备逻辑
     * @param showResult String
     */
    private fun initWifiNetType(showResult: String) {
        // Takes everything after the first "&subType=", so a Wi-Fi code without that marker is refused
        // as unreadable. Example: "...download?mac=AA11&subType=X1" gives deviceModel
        // "X1".
        deviceModel = showResult.split("&subType=").getOrNull(1)
        // The contains check in initScanData guarantees the prefix is present, so index 1 exists;
        // the MAC ends at the first "&". Example: "...mac=AA11&subType=X1" gives mac "AA11".
        mac = showResult.split("https://api.vendor.example/common/app/download?mac=")[1].split("&")[0]
        // A null deviceModel is rejected there.
        getDeviceModel()
    }

    /**
     * 4G网设备逻辑
     * @param showResult String
     */
    private fun init4GNetType(showResult: String) {
        // 这里指定是用;隔开的，若有变化则要改
        val split = if (showResult.contains("https://api.vendor.example/common/app/download?imei=")) {
            // The IMEI ends at the next "&". The model is still split on "&subType=", so an IMEI
            // link without that marker is refused as unreadable below.
            imei =
                showResult.split("https://api.vendor.example/common/app/download?imei=")[1].split("&")[0]
            // Example: "...imei=123&subType=X1" gives imei "123" and parts ["...imei=123", "X1"],
            // so the model is "X1".
            showResult.split("&subType=")
        } else {
            if (showResult.contains(";")) {
                // Semicolon form: "123;X1" gives imei "123" and model "X1"; any fields after the
                // second ";" are ignored.
                imei = showResult.split(";")[0]
                showResult.split(";")
            } else {
                // Codes with neither the imei= prefix nor ";" stop here, leaving imei and
                // deviceModel as they were.
                showDialog("设备二维码识别错误")
                return
            }
        }
        // With fewer than two parts the code is refused as unreadable. A code ending in
        // "&subType=" or ";" yields an empty model, which is still sent to the lookup.
        deviceModel = split.getOrNull(1)
        getDeviceModel()
    }

    /**
     * 根据设备型号获取配网引导页地址并加载
     */
    private fun getDeviceModel() {
        // A null model means the code lacked its model marker, so no lookup is made and no guide
        // page loads.
        if (deviceModel == null) {
            showDialog("设备二维码识别错误")
            return
        }
        // deviceModel was checked non-null just above. The LiveData is tied to this activity's
        // lifecycle, so every new emission reloads the page.
        viewModel.getBySubType(deviceModel!!).observe(this,
            Observer { data ->
                if (data != null) {
                    val configData = Gson().fromJson(data.customData, CustomConfigData::class.java) as CustomConfigData?
                    mPreLoadUrl = configData?.guidance ?: ""
                    // LiveData calls observers on the main thread, so runOnUiThread runs the load
                    // at once.
                    runOnUiThread { getPreLoadUrl()?.let { mWebView.loadUrl(it) } }
                } else {
                    // Null data means no record exists for that sub-type.
                    showDialog("设备型号不存在");
                }
            })
    }

    /**
     * 位置权限请求
     */
    private fun checkPermissions() {
        // Runs after every finished page load, so the request repeats on each load. Both coarse
        // and fine location are asked for together.
        DiPermissions.with(this)
            .permission(Manifest.permission.ACCESS_COARSE_LOCATION)
            .permission(Manifest.permission.ACCESS_FINE_LOCATION)
            .request(object : OnPermissionCallback {
                override fun onGranted(granted: MutableList<String>?, all: Boolean) {
                    // A partial grant counts as no permission and shows the non-permanent warning.
                    hasLocationPermission = if (!all) {
                        showIsGrantedDialog(false, granted)
                        false
                    } else {
                        true
                    }
                }

                override fun onDenied(denied: MutableList<String>?, never: Boolean) {
                    super.onDenied(denied, never)
                    // When never is true the dialog's confirm button opens the settings page.
                    showIsGrantedDialog(never, denied)
                    hasLocationPermission = false
                }
            })
    }

    /**
     * 授权提示弹框
     *
     * @param never       是否已被永久拒绝
     * @param permissions 权限列表
     */
    private fun showIsGrantedDialog(never: Boolean, permissions: List<String>?) {
        // Uses dialog_text_item with the cancel button and divider hidden, so only confirm
        // remains.
        val builder =
            AlertDialog.Builder(
                this
            )
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_text_item, null)
        builder.setView(view)
        val tvTitle = view.findViewById<TextView>(R.id.title)
        val tvContent = view.findViewById<TextView>(R.id.content)
        val tvCancel = view.findViewById<TextView>(R.id.cancel)
        val tvConfirm = view.findViewById<TextView>(R.id.confirm)
        val line = view.findViewById<View>(R.id.line)
        line.visibility = View.GONE
        tvCancel.visibility = View.GONE
        val dialog = builder.create()
        tvTitle.text = "授权提示"
        if (never) {
            tvContent.text = "请前往设置授权"
        } else {
            tvContent.text = "你未授权，该功能将无法使用"
        }
        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.show()
        // The listener can be set after show because the view was inflated beforehand.
        tvConfirm.setOnClickListener {
            if (never) {
                // Only a permanent denial leads to the system settings page. The result comes back
                // through onActivityResult with DiPermissions.REQUEST_CODE.
                DiPermissions.startPermissionActivity(this, permissions)
            }
            dialog.dismiss()
        }

        val wm = this.resources.displayMetrics.widthPixels
        //获取Dialog宽高属性
        val attributes = dialog.window!!.attributes
        // Width is 75% of the screen width; for example, 1080 px gives 810 px.
        attributes.width = (wm * 0.75).toInt()
        // Touching outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = attributes
    }


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // On return from settings both permissions are rechecked. If either is missing, the dialog
        // is shown with never=false, so it no longer offers the settings page.
        if (requestCode == DiPermissions.REQUEST_CODE) {
            //授权回调
            hasLocationPermission =
                if (DiPermissions.isGranted(
                        this,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) &&
                    DiPermissions.isGranted(this, Manifest.permission.ACCESS_FINE_LOCATION)
                ) {
                    true
                } else {
                    showIsGrantedDialog(false, null)
                    false
                }
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwarded so the WebView pauses and resumes with the activity.
        mWebView.onResume()
    }

    override fun onPause() {
        mWebView.onPause()
        super.onPause()
    }

    override fun onStop() {
        mIsWebViewAvailable = false
        // Loading is stopped here, and onResume does not reload the page.
        mWebView.stopLoading()
        super.onStop()
    }

    override fun onDestroy() {
        // The WebView is torn down before super.onDestroy, and the LocationUtils listener is
        // removed after it.
        mWebView.removeAllViews()
        mWebView.destroy()
        super.onDestroy()
        LocationUtils.getInstance(this).removeLocationUpdatesListener()
    }

    private fun initView() {
        nav_bar.setTitle("配网引导")
        nav_bar.setNavListener(
            View.OnClickListener { onBackPressed() }, false
        )
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new)
        nav_bar.titleView?.setTypeface(BRIApplication.typefaceHarmonyOS_Sans_SC_Medium)
        // 底部按钮
        guide_next.setOnClickListener {
            // Long-press entries always go to the Wi-Fi route.
            if (type == NO_SCAN_SKIP_TYPE) {    // 长按跳转，直接跳转进入配网流程
                skipToWiFiPage()
            } else {    // 扫一扫跳转，根据判定结果跳转进入激活流程
                // For scans, the Wi-Fi route needs a MAC and no IMEI. Any other case, including a
                // rejected code, opens the activation page.
                if (mac != null && imei == null) {
                    skipToWiFiPage()
                } else {
                    skipToAddPage()
                }
            }
        }
        // 底部提示
        cb_switch.setOnCheckedChangeListener { _, isChecked ->
            guide_next.isEnabled = isChecked
        }
    }

    /**
     * 跳转设备激活页面
     */
    private fun skipToAddPage() {
        // Either extra can be null when parsing failed.
        val intent = Intent(this, DeviceAddActivity::class.java)
        intent.putExtra("imei", imei)
        intent.putExtra("deviceModel", deviceModel)
        startActivity(intent)
    }

    /**
     * 跳转网络配网页面
     */
    private fun skipToWiFiPage() {
        // 先检查蓝牙、定位及定位权限 · 提示各种错误 · 最后跳转Wi-Fi
        if (!DiBleManagerUtil.isSupportBle()) {
            showDialog("该设备不支持蓝牙")
            return
        }
        if (!DiBleManagerUtil.isBlueEnable()) {   // 判断当前蓝牙状态
            showDialog("请打开蓝牙")
            return
        }
        if (!isLocationEnabled()) {
            showDialog("请在设置中打开定位")
            return
        }
        // Reflects the last permission callback, not a live check.
        if (!hasLocationPermission) {
            showDialog("请在应用列表里给app定位权限")
            return
        }
        // 跳转WiFi配网页面
        val intent = Intent(this, DeviceWifiActivity::class.java)
        intent.putExtra("isNeedSearch", true)
        // The model travels under the key "subType".
        intent.putExtra("subType", deviceModel)
        startActivity(intent)
    }

    /**
     * 判断定位功能是否开启
     */
    private fun isLocationEnabled(): Boolean {
        var locationMode = 0
        val locationProviders: String
        // From KitKat on, the LOCATION_MODE setting is read, and a missing setting counts as off.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode =
                    Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE)
            } catch (e: Settings.SettingNotFoundException) {
                e.printStackTrace()
                return false
            }
            locationMode != Settings.Secure.LOCATION_MODE_OFF
        } else {
            // On older versions, an empty list of allowed providers means location is off.
            locationProviders = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED
            )
            !TextUtils.isEmpty(locationProviders)
        }
    }

    /**
     * Single-button message dialog, sized and locked like the permission dialog.
     */
    private fun showDialog(msg: String) {
        val builder =
            AlertDialog.Builder(
                this
            )
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(view)
        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val tvConfirm = view.findViewById<TextView>(R.id.tv_confirm)
        val dialog = builder.create()
        tvContent.text = msg
        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.show()
        tvConfirm.setOnClickListener {
            dialog.dismiss()
        }

        val wm = this.resources.displayMetrics.widthPixels
        //获取Dialog宽高属性
        val attributes = dialog.window!!.attributes
        attributes.width = (wm * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = attributes
    }


    override fun createWebView(): WebView {
        // Builds the WebView with WebViewCreator's default setup.
        return WebViewCreator(this).createDefault()
    }


    override fun createWebViewClient(): WebViewClient? {
        // Routes URL events to handle and load events to onLoadStart and onLoadFinished in this
        // activity.
        return WebViewClientCreator.builder()
            .urlListener(this)
            .pageLoadListener(this)
            .build()
    }


    override fun createWebChromeClient(): WebChromeClient? {
        return WebChromeClientCreator().createDefault()
    }

    override fun handle(view: WebView, request: WebResourceRequest): Boolean {
        // Returns true for every request, whatever its URL.
        return true
    }

    override fun onLoadStart(view: WebView, url: String, favicon: Bitmap?) {
        // no implementation
    }

    override fun onLoadFinished() {
        // Each finished load triggers a fresh location permission request.
        checkPermissions()
    }

}
