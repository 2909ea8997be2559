/*
 * Collects the Wi-Fi SSID and password a device should join, then passes them to
 * DeviceBindActivity. On creation it fills the SSID field from the phone's current connection and
 * registers a receiver for scan results. Tapping the get button starts a scan. The receiver keeps
 * only results in the 2.4 GHz range and shows them in a dialog list, and picking an entry
 * overwrites both the SSID field and the stored frequency. The next button rejects a stored
 * frequency above 4000 MHz or an empty SSID; otherwise it forwards ssid, pwd and whichever of
 * subType or scanResult came with the launching intent. isGetWifi links a click to the next scan
 * broadcast, and isShowToast limits error dialogs to the time the activity is started.
 */
package com.pelsavio.xfj.device.add

import android.annotation.SuppressLint
import android.bluetooth.le.ScanResult as BluetoothLeScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.KeyboardHelper
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.common.view.LoadingDialog

import kotlinx.android.synthetic.main.activity_device_wifi.*

import org.ralvanix.di.library.util.AppGlobals
import org.ralvanix.di.ui.common.DiCommonItem
import org.ralvanix.di.ui.recyclerview.DiItemDecoration

class DeviceWifiActivity : DiBaseActivity() {

    /**
     * Holds the SSID and frequency in MHz that the next button checks. It is replaced each time a
     * network is picked from the list.
     */
    data class DeviceWiFiInfo(
        val ssid: String,
        val frequency: Int,
    )

    /**
     * Resolved at construction from the application context, not from this activity; the !! throws
     * if AppGlobals returns null at that point.
     */
    private val wifiManager =
        AppGlobals.get()!!.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private lateinit var deviceWifiInfo: DeviceWiFiInfo
    private lateinit var loadingDialog: LoadingDialog
    /**
     * True only between onStart and onStop. The receiver checks it before showing its error
     * dialog.
     */
    private var isShowToast: Boolean = false
    /**
     * Cleared and refilled by the receiver before each list dialog. It is handed to
     * DeviceWifiAdapter by reference.
     */
    private var wifiList: MutableList<ScanResult> = mutableListOf()
    /**
     * Set by the get button and cleared only after a non-empty result has been shown. An empty
     * result leaves it true, so a later broadcast that has results still opens the list.
     */
    private var isGetWifi: Boolean = false
    /**
     * Tracks whether the password field has text; it decides whether the visibility toggle is
     * enabled.
     */
    private var hasWifiPwd: Boolean = false
    private lateinit var keyboardHelper: KeyboardHelper
    private var wifiReceiver: BroadcastReceiver? = null

    /**
     * initView initializes exactly one of subType and scanResult, chosen by the isNeedSearch
     * extra, and the next button reads back that same one.
     */
    private lateinit var subType: String
    private lateinit var scanResult: BluetoothLeScanResult

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_wifi)

        // initView creates loadingDialog, which the receiver dismisses, so it has to run before
        // registerWifiReceiver.
        initView()
        initWifiInfo()
        //注册广播接收wifi信号
        registerWifiReceiver()

        // While the keyboard is open, root_view is scrolled up by the keyboard height, e.g. 800
        // px, so the fields stay visible.
        keyboardHelper = KeyboardHelper(this)
        keyboardHelper.setOnKeyboardStatusChangeListener(onKeyBoardStatusChangeListener)
    }

    override fun onStart() {
        super.onStart()
        isShowToast = true
    }

    override fun onStop() {
        super.onStop()
        isShowToast = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // wifiReceiver is non-null only after registerWifiReceiver has run, so unregistering goes
        // through let.
        wifiReceiver?.let { unregisterReceiver(it) }
        keyboardHelper.onDestroy()
    }

    private val onKeyBoardStatusChangeListener =
        object : KeyboardHelper.OnKeyboardStatusChangeListener {
            override fun onKeyboardPop(keyboardHeight: Int) {
                root_view.scrollTo(0, keyboardHeight)
            }

            override fun onKeyboardClose(keyboardHeight: Int) {
                // When the keyboard closes, the root view is scrolled back to its origin.
                root_view.scrollTo(0, 0)
            }
        }

    private fun registerWifiReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        // Kept so that onDestroy unregisters it.
        wifiReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                // equals on a nullable receiver returns false when the intent or its action is
                // null, so such broadcasts are ignored.
                if (intent?.action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    // A null or empty result list shows the error only while the activity is
                    // started, and it leaves isGetWifi unchanged.
                    if (wifiManager.scanResults.isNullOrEmpty()) {
                        if (isShowToast) {
                            showDialog("无法获取WiFi列表，请重试")
                        }
                    } else {
                        if (isGetWifi) {
                            wifiList.clear()
                            for (result in wifiManager.scanResults) {
                                // Keeps only 2.4 GHz entries: 2437 MHz passes and 5180 MHz is
                                // dropped.
                                if (is2400Hz(result.frequency)) {
                                    wifiList.add(result)
                                }
                            }
                            showWifiListDialog()
                            isGetWifi = false
                        }
                    }
                    // The loading dialog is dismissed on every scan broadcast, whether or not it
                    // has results.
                    if (loadingDialog.isShowing) loadingDialog.dismiss()
                }
            }
        }
        registerReceiver(wifiReceiver, intentFilter)
    }

    private fun initWifiInfo() {
        val wifiInfo = wifiManager.connectionInfo
        if (wifiInfo != null) {
            var ssid = wifiInfo.ssid
            val frequency = wifiInfo.frequency
            // The platform returns the SSID wrapped in double quotes, so the first and last
            // characters are removed; "\"Home\"" becomes Home. With no SSID, the platform's
            // "<unknown ssid>" becomes "unknown ssid", and the field is then left empty.
            ssid = ssid.substring(1, ssid.length - 1)
            deviceWifiInfo = DeviceWiFiInfo(ssid, frequency)
            if (ssid.contains("unknown ssid")) {
                wifi_ssid.editText.setText("")
            } else {
                wifi_ssid.editText.setText(ssid)
            }
        }
    }

    private fun initView() {
        loadingDialog = LoadingDialog(this)
        // Defaults to true when the extra is absent. In that case the subType extra must be
        // present, because the cast throws on null.
        val isNeedSearch = intent.getBooleanExtra("isNeedSearch", true)
        if (isNeedSearch) {
            subType = intent.getStringExtra("subType") as String
        } else {
            scanResult = intent.getParcelableExtra<Parcelable>("scanResult") as BluetoothLeScanResult
        }

        nav_bar.setTitle("选择WiFi")
        nav_bar.setNavListener({ this.onBackPressed() }, false)
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new)
        nav_bar.titleView?.typeface =
            BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium()

        wifi_eye_status.setOnClickListener {
            // Switches between a plain-text and a password input type. Any other input type
            // matches neither branch, and the click does nothing.
            when (wifi_password.editText.inputType) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD -> {
                    wifi_password.editText.inputType = InputType.TYPE_CLASS_TEXT
                    wifi_eye_status.setImageResource(R.drawable.ic_eye_on)
                }
                InputType.TYPE_CLASS_TEXT -> {
                    wifi_password.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    wifi_eye_status.setImageResource(R.drawable.ic_eye_off)
                }
            }
        }

        wifi_get.setOnClickListener {
            // With Wi-Fi off, no scan starts and the flag is reset. Otherwise the flag marks the
            // next results broadcast as one to show.
            if (!wifiManager.isWifiEnabled) {
                showDialog("请开启WiFi")
                isGetWifi = false
                return@setOnClickListener
            }
            isGetWifi = true
            wifiManager.startScan()
            loadingDialog.show()
        }
        // Starts disabled because the password field begins empty; afterTextChanged enables it
        // once there is text.
        wifi_eye_status.isEnabled = false
        wifi_password.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                hasWifiPwd = s?.isNotEmpty() == true
                if (!hasWifiPwd) {
                    // When the field is emptied, the icon turns grey but the input type stays as
                    // it was.
                    wifi_eye_status.setImageResource(R.drawable.ic_eye_off_grey)
                    wifi_eye_status.isEnabled = false
                } else {
                    wifi_eye_status.isEnabled = true
                }
            }
        })

        wifi_next.setOnClickListener {
            val ssid = wifi_ssid.editText.text.toString()
            val pwd = wifi_password.editText.text.toString()

            // Any frequency above 4000 MHz counts as 5 GHz. The check uses the frequency last
            // stored in deviceWifiInfo, which is either the connected network's or the one picked
            // from the list, not the typed SSID. If initWifiInfo found no connection info, the band
            // check is skipped.
            if (::deviceWifiInfo.isInitialized && deviceWifiInfo.frequency > 4000) {
                showDialog("当前连接wifi为5G网络，请切换2.4GWiFi")
                return@setOnClickListener
            }
            if (ssid.isEmpty()) {
                showDialog("wifi账号不能为空")

                return@setOnClickListener
            }
            // The next screen gets the same isNeedSearch value and the matching subType or
            // scanResult, so the same branch choice applies there.
            val intent = Intent(this@DeviceWifiActivity, DeviceBindActivity::class.java)
            intent.putExtra("ssid", ssid)
            intent.putExtra("pwd", pwd)
            intent.putExtra("isNeedSearch", isNeedSearch)
            if (isNeedSearch) {
                intent.putExtra("subType", subType)
            } else {
                intent.putExtra("scanResult", scanResult)
            }
            startActivity(intent)
        }
    }

    private fun showWifiListDialog() {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.item_wifi_list, null)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        // The adapter uses the same wifiList instance, so it shows the results the receiver just
        // collected.
        val deviceWifiAdapter = DeviceWifiAdapter(wifiList)
        recyclerView.adapter = deviceWifiAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DiItemDecoration(1, 5))
        builder.setView(view)
        val wifiListDialog = builder.create()
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        wifiListDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            wifiListDialog.dismiss()
        }
        deviceWifiAdapter.setOnItemClickListener(object : DeviceWifiAdapter.OnItemClickListener {
            override fun onClick(position: Int, scanResult: ScanResult) {
                wifi_ssid.editText.setText(scanResult.SSID)
                val ssid = scanResult.SSID
                // Picking an entry replaces the stored frequency, so the next button's 5 GHz check
                // applies to this network. Because the list holds only 2.4 GHz entries, this
                // frequency is between 2400 and 2499 MHz.
                deviceWifiInfo = DeviceWiFiInfo(ssid, scanResult.frequency)

                wifiListDialog.dismiss()
            }
        })

        // Sizing is applied to the shown dialog: a 1080 x 2340 screen gives an 864 x 936 px
        // dialog. Touching outside does not close it.
        wifiListDialog.show()
        val metric: DisplayMetrics
        metric = resources.displayMetrics
        val widthPixels = metric.widthPixels
        val heightPixels = metric.heightPixels
        val window = wifiListDialog.window
        val params = window!!.attributes
        params.width = (widthPixels * 0.8).toInt()
        params.height = (heightPixels * 0.4).toInt()
        wifiListDialog.setCanceledOnTouchOutside(false)
        wifiListDialog.window!!.attributes = params
    }

    @SuppressLint("InflateParams")
    private fun showDialog(msg: String) {
        // Builds a one-button message dialog with the platform AlertDialog. It stays open when
        // touched outside and is 810 px wide on a 1080 px screen.
        val builder = android.app.AlertDialog.Builder(this)
        val customDialog =
            LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(customDialog)
        val content = customDialog.findViewById<TextView>(R.id.tv_content)
        val confirm = customDialog.findViewById<TextView>(R.id.tv_confirm)
        val dialog = builder.create()
        content.text = msg
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        confirm.setOnClickListener { dialog.dismiss() }

        val widthPixels = resources.displayMetrics.widthPixels
        val window = dialog.window
        val params = window!!.attributes
        params.width = (widthPixels * 0.75).toInt() // 设置Dialog距离屏幕的宽度为0.75

        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = params
    }

    /**
     * Shows each ScanResult as one row. It keeps the caller's list rather than a copy, so later
     * changes to that list appear after a rebind.
     */
    class DeviceWifiAdapter(private val mData: List<ScanResult>) :
        RecyclerView.Adapter<DeviceWifiAdapter.ViewHolder>() {

        private var mOnItemClickListener: OnItemClickListener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.wifi_recycler_item, parent, false)
            return ViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val curScanResult = mData[position]
            // Hidden networks report an empty SSID, so the BSSID is shown in its place.
            if (curScanResult.SSID.isNotEmpty()) {
                holder.commonItem.setLeftText(curScanResult.SSID)
            } else {
                holder.commonItem.setLeftText(curScanResult.BSSID)
            }
            holder.commonItem.setLeftTextStyle(Typeface.DEFAULT_BOLD)
            // The frequency is shown with its unit appended, e.g. 2437MHz.
            holder.commonItem.setRightText(curScanResult.frequency.toString() + "MHz")
            holder.commonItem.setOnClickListener {
                // Passes the position and result captured when the row was bound.
                mOnItemClickListener?.onClick(position, curScanResult)
            }
        }

        fun setOnItemClickListener(listener: OnItemClickListener) {
            mOnItemClickListener = listener
        }

        inner class ViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val commonItem: DiCommonItem = itemView.findViewById(R.id.common_item)
        }

        interface OnItemClickListener {
            fun onClick(position: Int, scanResult: ScanResult)
        }
    }

    private fun is2400Hz(frequency: Int): Boolean {
        // The inclusive range 2400 to 2499 covers the 2.4 GHz channels: 2412 and 2484 pass, and
        // 5180 fails.
        return frequency in 2400..2499
    }
}
