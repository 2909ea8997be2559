/*
 * Lets the user pick a Wi-Fi network and enter its password, then hands the SSID, password and the
 * incoming BLE device to DeviceBindActivity. The SSID starts from the current connection, and a
 * scan can replace it. The scan button starts a system scan. A registered broadcast receiver then
 * shows the results in a list dialog, and choosing an entry overwrites both the SSID field and
 * deviceWifiInfo. The next button rejects networks above 4000 MHz, empty fields and CJK characters
 * before launching the bind screen. Flags shared between click handlers, lifecycle callbacks and
 * the receiver decide whether scan results or error dialogs appear.
 */
package com.pelsavio.xfj.device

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
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.KeyboardHelper
import com.pelsavio.common.view.icfont.HarmonyOSSansSCRegularFontTextView
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.view.LoadingDialog

import org.ralvanix.di.ble.fastble.data.BleDevice
import org.ralvanix.di.library.util.AppGlobals
import org.ralvanix.di.ui.common.DiCommonItem
import org.ralvanix.di.ui.input.InputItemLayout
import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceWifiActivity : DiBaseActivity() {

    private lateinit var loadingDialog: LoadingDialog

    /**
     * Resolved from the application context when the activity object is constructed, before
     * onCreate runs, so it is usable in every callback below.
     */
    private val wifiManager : WifiManager = AppGlobals.get()!!.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Set only by the scan button, so the receiver opens the list only for scans started here;
     * cleared once the list has been shown.
     */
    private var isGetWifi = false
    private var wifiList : List<ScanResult>? = null
    /**
     * True between onStart and onStop, so the empty-scan dialog only appears while the activity is
     * visible.
     */
    private var isShowToast = false

    private var hasWifiSsid = false
    private var hasWifiPwd = false

    /**
     * Left unset if there is no connection info and no list selection, which is why the next
     * button checks isInitialized before reading it.
     */
    private lateinit var deviceWifiInfo : DeviceWiFiInfo

    private lateinit var keyboardHelper: KeyboardHelper

    private var wifiReceiver: BroadcastReceiver? = null


    /**
     * Order matters: initView creates loadingDialog, which the receiver dismisses, and
     * setContentView must come before initWifiInfo writes to the SSID view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_wifi)
        initView()
        initWifiInfo()
        registerWifiReceiver()
        initKeyboard()
    }

    override fun onStart() {
        super.onStart()
        isShowToast = true
    }

    override fun onStop() {
        super.onStop()
        isShowToast = false
    }

    /**
     * The receiver is unregistered and nulled so it is released with the activity; keyboardHelper
     * was always set in onCreate, so it is safe to access here.
     */
    override fun onDestroy() {
        super.onDestroy()
        wifiReceiver?.let { unregisterReceiver(it) }
        wifiReceiver = null
        keyboardHelper.onDestroy()
    }

    private fun initKeyboard() {
        keyboardHelper = KeyboardHelper(this)
        keyboardHelper.setOnKeyboardStatusChangeListener(onKeyBoardStatusChangeListener)
    }

    private val onKeyBoardStatusChangeListener : KeyboardHelper.OnKeyboardStatusChangeListener = object : KeyboardHelper.OnKeyboardStatusChangeListener{
        // Scrolls the root ScrollView down by the keyboard height so the password field stays
        // visible, and back to the top when the keyboard closes.
        override fun onKeyboardPop(keyboardHeight: Int) {
            findViewById<ScrollView>(R.id.root_view).scrollTo(0, keyboardHeight)
        }

        override fun onKeyboardClose(keyboardHeight: Int) {
            findViewById<ScrollView>(R.id.root_view).scrollTo(0, 0)
        }
    }

    private fun registerWifiReceiver() {
        val intentFilter = IntentFilter()
        //系统广播，WiFi扫描结果更新时发出
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Handles every scan-results broadcast, including ones from scans this screen did
                // not start; those update wifiList but open no list because isGetWifi is false.
                if (intent?.action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    wifiList = wifiManager.scanResults
                    // An empty result leaves isGetWifi true, so the next non-empty broadcast still
                    // opens the list.
                    if(wifiList == null || wifiList!!.isEmpty()){
                        if (isShowToast){
                            showDialog("无法获取WiFi列表，请重试")
                        }
                    }else if(isGetWifi){
                        showWifiListDialog(wifiList!!)
                        isGetWifi = false
                    }
                    // The loading dialog is dismissed on any scan result, whether or not a list
                    // was shown.
                    if (loadingDialog.isShowing){
                        loadingDialog.dismiss()
                    }
                }
            }
        }
        wifiReceiver = receiver
        registerReceiver(receiver, intentFilter)
    }

    private fun initWifiInfo() {
        val connectionInfo = wifiManager.connectionInfo
        if (connectionInfo != null) {
            val ssid = connectionInfo.ssid
            val frequency = connectionInfo.frequency
            // 去掉SSID两端的引号
            val inChina = ssid.substring(1, ssid.length - 1)
            // An unreadable SSID is shown as an empty field, so the next button will ask for a
            // network name.
            if(inChina.contains("unknown ssid")){
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.wifi_ssid).text = ""
            }else{
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.wifi_ssid).text = inChina
            }
            deviceWifiInfo = DeviceWiFiInfo(inChina, frequency)
        }
    }

    /**
     * Null gives false; otherwise it returns true at the first character isChinese accepts, e.g.
     * "家ABC" stops at the first character.
     */
    private fun isContainChinese(str: String?): Boolean {
        if (str == null) {
            return false
        }
        val chars = str.toCharArray()
        for (aChar in chars) {
            if (isChinese(aChar)) {
                return true
            }
        }
        return false
    }

    private fun initView() {
        loadingDialog = LoadingDialog(this)
        // Read once and captured by the next-button handler, then forwarded unchanged as the
        // "bleDevice" extra.
        val bleDevice = intent.getParcelableExtra<BleDevice>("bleDevice")
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("选择WiFi")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
            findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium

        findViewById<ImageView>(R.id.wifi_eye_status).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val inputType = findViewById<InputItemLayout>(R.id.wifi_password).editText.inputType
                // Toggles only between exactly TEXT|PASSWORD (masked) and plain TEXT (visible);
                // any other inputType flag combination is left unchanged.
                if (inputType == (InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)){
                    findViewById<InputItemLayout>(R.id.wifi_password).editText.inputType = InputType.TYPE_CLASS_TEXT
                    findViewById<ImageView>(R.id.wifi_eye_status).setImageResource(R.drawable.ic_eye_on)
                }else if(inputType == (InputType.TYPE_CLASS_TEXT)){
                    findViewById<InputItemLayout>(R.id.wifi_password).editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                    findViewById<ImageView>(R.id.wifi_eye_status).setImageResource(R.drawable.ic_eye_off)
                }
            }
        })


        findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.wifi_get).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // With Wi-Fi on, the result arrives later through the receiver, which shows the
                // list and hides the loading dialog; with Wi-Fi off, isGetWifi is cleared and only
                // a prompt appears.
                if (wifiManager.isWifiEnabled) {
                    wifiManager.startScan()
                    isGetWifi = true
                    loadingDialog.show()
                }else{
                    isGetWifi = false
                    showDialog("请开启WiFi")
                }
            }
        })

        // The eye icon stays disabled until afterTextChanged sees a non-empty password.
        findViewById<ImageView>(R.id.wifi_eye_status).isEnabled = false
        findViewById<InputItemLayout>(R.id.wifi_password).editText.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The next button is only ever switched on here; emptiness is checked again in its
                // click handler.
                hasWifiPwd = s!=null && s.length >0

                if (hasWifiPwd){
                    findViewById<Button>(R.id.wifi_next).isEnabled = true
                }
                if (!hasWifiPwd){
                    findViewById<ImageView>(R.id.wifi_eye_status).setImageResource(R.drawable.ic_eye_off_grey)
                    findViewById<ImageView>(R.id.wifi_eye_status).isEnabled = false
                }else{
                    findViewById<ImageView>(R.id.wifi_eye_status).isEnabled = true
                }
            }

        })
        findViewById<Button>(R.id.wifi_next).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val ssid = findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.wifi_ssid).text.toString()
                val pwd = findViewById<InputItemLayout>(R.id.wifi_password).editText.text.toString()
                // Frequencies above 4000 MHz are refused as 5G, e.g. 5180 is rejected and 2437
                // passes. The remaining checks run only for networks at or below that value.
                if (::deviceWifiInfo.isInitialized && deviceWifiInfo.frequency > 4000){
                    showDialog("当前连接wifi为5G网络，请切换2.4GWiFi")
                }else{
                    // Checks run in order (empty fields, then CJK characters), and only input that
                    // passes both starts DeviceBindActivity.
                    if (ssid.isEmpty() || pwd.isEmpty()){
                        showDialog("wifi账号和密码不能为空")
                    }else if (isContainChinese(ssid) || isContainChinese(pwd)){
                        showDialog("当前wifi包含中文字符，暂不支持中文字符wifi账号和密码")
                    }else{
                        val intent = Intent(this@DeviceWifiActivity,DeviceBindActivity::class.java)
                        intent.putExtra("ssid",ssid)
                        intent.putExtra("pwd",pwd)
                        intent.putExtra("bleDevice",bleDevice)
                        startActivity(intent)
                    }
                }
            }

        })

    }

    /**
     * Builds a transparent-background dialog that holds a RecyclerView of the scan results.
     */
    private fun showWifiListDialog(list: List<ScanResult>) {
        val builder = AlertDialog.Builder(this@DeviceWifiActivity)
        val inflate = layoutInflater.inflate(R.layout.item_wifi_list, null)
        val recyclerView  = inflate.findViewById<RecyclerView>(org.ralvanix.mqtt.R.id.recycler_view)
        val wifiAdapter = DeviceWifiAdapter(list)
        recyclerView.adapter = wifiAdapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DiItemDecoration(1, 5))
        builder.setView(inflate)
        val wifiListDialog = builder.create()
        wifiListDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        inflate.findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.cancel).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(p0: View?) {
                wifiListDialog.dismiss()
            }
        })

        wifiAdapter.setOnItemClickListener(object : DeviceWifiAdapter.OnItemClickListener{
            override fun onClick(position: Int, scanResult: ScanResult) {
                // Choosing a network replaces deviceWifiInfo, so the 5G check on the next button
                // uses the chosen network's frequency rather than the current connection's.
                findViewById<HarmonyOSSansSCRegularFontTextView>(R.id.wifi_ssid).text = scanResult.SSID
                val deviceWifiInfo = DeviceWiFiInfo(scanResult.SSID, scanResult.frequency)
                this@DeviceWifiActivity.deviceWifiInfo = deviceWifiInfo
                wifiListDialog.dismiss()
            }
        })
        wifiListDialog.show()

        // The size is applied to the window after show(): 80% of the screen width and 40% of its
        // height, e.g. 1080x2400 gives 864x960.
        val metrics = this@DeviceWifiActivity.resources.displayMetrics
        val x = metrics.widthPixels
        val y = metrics.heightPixels

        val dialogWindow: Window = wifiListDialog.window!!
        val p = dialogWindow.attributes // 获取对话框当前的参数值
        // 宽度为屏幕的0.8，高度为屏幕的0.4
        p.width = (x * 0.8).toInt()
        p.height = (y * 0.4).toInt()
        wifiListDialog.setCanceledOnTouchOutside(false)
        dialogWindow.attributes = p
    }


    /**
     * Shows each scan result as a row and reports taps through an optional listener.
     */
    class DeviceWifiAdapter(private val mData: List<ScanResult>) :
        RecyclerView.Adapter<DeviceWifiAdapter.ViewHolder>() {

        private var mOnItemClickListener: OnItemClickListener? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.wifi_recycler_item, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return mData.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val scanResult = mData[position]
            // Hidden networks with an empty SSID are labelled by BSSID instead.
            if (scanResult.SSID.isNotEmpty()) {
                holder.commonItem.setLeftText(scanResult.SSID)
            } else {
                holder.commonItem.setLeftText(scanResult.BSSID)
            }
            holder.commonItem.setLeftTextStyle(Typeface.DEFAULT_BOLD)
            // Frequency is shown in MHz, e.g. 2412 becomes "2412MHz".
            holder.commonItem.setRightText(scanResult.frequency.toString() + "MHz")
            // The listener captures the position and result from bind time; taps do nothing until
            // setOnItemClickListener has been called.
            holder.commonItem.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener?.onClick(position, scanResult)
                    }
                }

            })
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val commonItem: DiCommonItem = itemView.findViewById(R.id.common_item)
        }

        fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
            this.mOnItemClickListener = onItemClickListener
        }

        interface OnItemClickListener {
            fun onClick(position: Int, scanResult: ScanResult)
        }
    }

    /**
     * Accepts only characters from 0x4E00 to 0x9FA5 inclusive; characters outside that range, such
     * as CJK punctuation, return false.
     */
    private fun isChinese(c: Char): Boolean {
        return c.toInt() >= 0x4E00 && c.toInt() <= 0x9FA5 // 基本汉字的Unicode范围
    }

    /**
     * Shows a one-button message dialog with a transparent background that cannot be dismissed by
     * touching outside it.
     */
    private fun showDialog(text: String) {
        val builder = android.app.AlertDialog.Builder(this)
        val inflate = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(inflate)
        val tvContent = inflate.findViewById<TextView>(R.id.tv_content)
        val tvConfirm = inflate.findViewById<TextView>(R.id.tv_confirm)
        val dialog = builder.create()
        tvContent.text = text
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        tvConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog.dismiss()
            }
        })
        // Width is 75% of the screen and is set after show(), e.g. 1080 px gives 810.
        val x = this@DeviceWifiActivity.resources.displayMetrics.widthPixels
        val dialogWindow: Window = dialog.window!!
        val p = dialogWindow.attributes // 获取对话框当前的参数值
        // 宽度设置为屏幕的0.75
        p.width = (x * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialogWindow.attributes = p
    }

    /**
     * Pairs an SSID with its frequency in MHz; the frequency drives the 5G check on the next
     * button.
     */
    data class DeviceWiFiInfo(val ssid: String, val frequency: Int)
}
