/*
 * Lists nearby Bluetooth LE devices that advertise either of two service UUIDs, and lets the user
 * pick one for Wi-Fi setup. onCreate sets up the navigation bar, the list and the empty view.
 * initBleParams then calls scan() after 500 ms if Bluetooth is supported and on, or shows a dialog
 * otherwise. scan() starts the LE scan and submits a watcher to mThreadPool, which stops the scan
 * on timeout or when stopScan() cancels it, and shows the empty view if nothing was found.
 * ScanCallback feeds mDeviceMap and mBleList, which the adapter shows; tapping a row stops
 * scanning and opens DeviceWifiActivity, whose success result is passed back to this screen's
 * caller.
 */
package com.pelsavio.xfj.device.blufi

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.ParcelUuid
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import blufi.espressif.params.BlufiParameter

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.add.DeviceSearchAdapter
import com.pelsavio.xfj.device.add.DeviceWifiActivity

import java.util.LinkedList
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

import org.ralvanix.di.ble.DiBleManagerUtil
import org.ralvanix.di.library.util.MainHandler
import org.ralvanix.di.ui.empty.EmptyView
import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceSearch1Activity : DiBaseActivity() {
    private lateinit var viewModel: DeviceViewModel

    private var adapter: DeviceSearchAdapter? = null
    private var isScanning = false

    /**
     * Volatile because scan() writes it on the UI thread while the watcher on mThreadPool reads it
     * every second.
     */
    @Volatile
    private var mScanStartTime : Long = 0
    /**
     * The list object itself is handed to DeviceSearchAdapter in initRecyclerView, so onLeScan
     * appends here and then calls notifyDataSetChanged.
     */
    private var mBleList: MutableList<ScanResult> = LinkedList()

    /**
     * Keyed by device address and used only to reject repeat advertisements, so each device is
     * added to mBleList once.
     */
    private var mDeviceMap: HashMap<String, ScanResult> = HashMap()
    private var mScanCallback = ScanCallback()
    /**
     * Handle to the running timeout watcher; stopScan cancels it with interruption.
     */
    private var mUpdateFuture: Future<Boolean>? = null
    /**
     * In milliseconds; with one-second polling the scan stops roughly 30 to 31 seconds after it
     * starts.
     */
    private val TIMEOUT_SCAN: Long = 30000L
    private var mThreadPool: ExecutorService = Executors.newSingleThreadExecutor()
    private val filters: MutableList<ScanFilter> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_device)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)

        initNav()
        initRecyclerView()
        initEmptyDevice()
        initBleParams()
    }

    @SuppressLint("MissingPermission")
    private fun scan() {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val leScanner = mBluetoothAdapter.bluetoothLeScanner

        // Clearing here lets a retry from the empty view start with an empty list; resetting the
        // start time measures the timeout from this call.
        mDeviceMap.clear()
        mBleList.clear()
        mScanStartTime = SystemClock.elapsedRealtime()

        // Rebuilt on every call; with two filters, a device matching either service UUID is
        // reported.
        filters.clear()
        val filterFEB3 = ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb"))).build()
        filters.add(filterFEB3)
        val filterBlufi = ScanFilter.Builder().setServiceUuid(ParcelUuid(BlufiParameter.UUID_SERVICE)).build()
        filters.add(filterBlufi)
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // Null while Bluetooth is off: no scan starts, and the timeout below shows the empty view.
        leScanner?.startScan(filters, settings, mScanCallback)

        //超时或被取消后停止扫描
        mUpdateFuture = mThreadPool.submit(object : Callable<Boolean> {
            @SuppressLint("MissingPermission")
            override fun call(): Boolean {
                var currentTime: Long
                // Trace: with a start at t=0, checks run at about 1 s, 2 s and so on; at 31 s the
                // difference 31000 exceeds 30000 and the loop ends. A cancel from stopScan either
                // makes sleep throw, which also breaks, or is caught by the loop condition.
                while (!Thread.currentThread().isInterrupted) {
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        break
                    }
                    currentTime = SystemClock.elapsedRealtime()
                    if (currentTime - mScanStartTime > TIMEOUT_SCAN) {
                        break
                    }
                }

                // Reached after both a timeout and a cancel, so the scanner is stopped here even
                // if stopScan already stopped it.
                val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                val leScanner = mBluetoothAdapter.bluetoothLeScanner
                leScanner?.stopScan(mScanCallback)

                // The watcher runs on the executor thread, so view changes are posted to the UI
                // thread. The empty view appears only when no device was found.
                this@DeviceSearch1Activity.runOnUiThread {
                    if (mBleList.isEmpty()){
                        findViewById<LinearLayout>(R.id.ll_search).visibility = View.GONE
                        findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
                    }
                }

                return true
            }
        })
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        val mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val leScanner = mBluetoothAdapter.bluetoothLeScanner
        leScanner?.stopScan(mScanCallback)
        if (mUpdateFuture != null) {
            mUpdateFuture?.cancel(true)
        }
    }

    inner class ScanCallback : android.bluetooth.le.ScanCallback() {
        /**
         * Every single advertisement is forwarded; duplicates are dropped in onLeScan.
         */
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            onLeScan(result)
        }

        /**
         * Batched results are never added to the list; this only switches to the empty view while
         * nothing has been found.
         */
        override fun onBatchScanResults(results: List<ScanResult>) {
            if (mBleList.isEmpty()){
                findViewById<LinearLayout>(R.id.ll_search).visibility = View.GONE
                findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
            }
        }

        /**
         * With no earlier results, a failed start shows the empty view and its retry button.
         */
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            if (mBleList.isEmpty()){
                findViewById<LinearLayout>(R.id.ll_search).visibility = View.GONE
                findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
            }
        }

        /**
         * Keeps the first ScanResult per address; later advertisements from the same device, even
         * with a different signal strength, are ignored and cause no refresh.
         */
        private fun onLeScan(scanResult: ScanResult) {
            if (!mDeviceMap.containsKey(scanResult.device.address)) {
                mDeviceMap[scanResult.device.address] = scanResult
                mBleList.add(scanResult)
                adapter?.notifyDataSetChanged()
            }
        }
    }

    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("搜索设备")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)

        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }

    private fun initEmptyDevice() {
        findViewById<EmptyView>(R.id.empty_view).setDesc("搜索失败，请点击按钮重新搜索～")

        findViewById<EmptyView>(R.id.empty_view).setButton("重新搜索")
        // Retry hides the empty view, shows the searching layout again and reruns scan(), which
        // clears old results.
        findViewById<EmptyView>(R.id.empty_view).button.setOnClickListener {
            findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_search).visibility = View.VISIBLE

            scan()
        }
        findViewById<EmptyView>(R.id.empty_view).button.setBackgroundColor(Color.parseColor("#00b9dc"))

        findViewById<EmptyView>(R.id.empty_view).setIcon(R.drawable.ic_no_device)
    }

    private fun initBleParams() {
        if (DiBleManagerUtil.isSupportBle()) {
            if (DiBleManagerUtil.isBlueEnable()) {
                // The scan starts half a second after setup rather than at once.
                MainHandler.postDelay(500) {
                    scan()
                }
            } else {
                // The dialog branches never call scan(), so no scan, watcher or timeout runs in
                // those cases.
                showDialog("请打开蓝牙，否则无法连接设备。")
            }
        } else {
            showDialog("该设备不支持蓝牙")
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(DiItemDecoration(1, 5))

        adapter = DeviceSearchAdapter(this, viewModel, mBleList)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter

        adapter?.setOnItemClickListener(object : DeviceSearchAdapter.OnItemClickListener {
            override fun onClick(position: Int, scanResult: ScanResult) {
                // Stops the scan and cancels the watcher before leaving. The chosen ScanResult is
                // Parcelable and is passed as an extra, with isNeedSearch set to false.
                stopScan()

                val intent = Intent(this@DeviceSearch1Activity, DeviceWifiActivity::class.java)
                intent.putExtra("isNeedSearch",false)
                intent.putExtra("scanResult",scanResult)
                startActivityForResult(intent, 100)
            }
        })
    }

    override fun onStop() {
        super.onStop()
        if (isScanning) {
            stopScan()
            isScanning = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request 100 with RESULT_OK and a true "result" extra closes this screen, returning
        // RESULT_OK and the same flag; a false or missing extra leaves the user on the list.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val result = data?.getBooleanExtra("result", false)
            if (result != null && result) {
                val intent = Intent()
                intent.putExtra("result", result)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun showDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        // Inflated with a null parent, so the dialog gives the view its layout; the transparent
        // window background lets the layout's own background show.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(dialogView)

        val tvContent = dialogView.findViewById<TextView>(R.id.tv_content)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)

        val alertDialog = builder.create()
        tvContent.text = message
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        tvConfirm.setOnClickListener {
            alertDialog.dismiss()
        }

        // The width is applied after show() by writing the changed attributes back to the window;
        // on a 1080-pixel-wide screen the dialog is 810 pixels wide.
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val params = alertDialog.window!!.attributes
        params.width = (screenWidth * 0.75).toInt()  // 设置为屏幕宽度的75%
        // Touching outside does not dismiss it; tv_confirm or the back button closes it.
        alertDialog.setCanceledOnTouchOutside(false)

        alertDialog.window!!.attributes = params
    }
}
