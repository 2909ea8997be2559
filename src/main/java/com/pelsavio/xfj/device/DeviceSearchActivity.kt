/*
 * Lists nearby Bluetooth LE devices found by a scan, lets the user pick one for the Wi-Fi setup
 * screen, and passes a successful bind back to the screen that opened this one. onCreate sets up
 * the navigation bar, list and empty view, then checks Bluetooth support and state before starting
 * the first scan. Each scan waits one second, applies scan rules and clears deviceList, which the
 * adapter shares, then fills it from scan callbacks filtered by the saved sub type. The isScanning
 * flag, set by those callbacks, lets onStop cancel a running scan. An empty result swaps the
 * search view for the empty view, whose button starts another scan.
 */
package com.pelsavio.xfj.device

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R

import org.ralvanix.di.ble.DiBleManagerUtil
import org.ralvanix.di.ble.fastble.callback.BleScanCallback
import org.ralvanix.di.ble.fastble.data.BleDevice
import org.ralvanix.di.library.util.MainHandler
import org.ralvanix.di.ui.empty.EmptyView
import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceSearchActivity : DiBaseActivity() {
    /**
     * The adapter receives this same list instance, so adding to it and calling
     * notifyDataSetChanged is how rows appear; the field is never reassigned.
     */
    private val deviceList = ArrayList<BleDevice>()
    private var adapter: DeviceAddAdapter? = null
    /**
     * True from onScanStarted until onScanFinished, or until onStop cancels the scan.
     */
    private var isScanning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_device)

        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("搜索设备")
        findViewById<DiNavigationBar>(R.id.nav_bar)
            .setNavListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onBackPressed()
                }
            }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView
            ?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView
            ?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        initRecyclerView()
        initEmptyDevice()
        initBleParams()
    }

    private fun initEmptyDevice() {
        findViewById<EmptyView>(R.id.empty_view).setDesc("搜索失败，请点击按钮重新搜索～")
        findViewById<EmptyView>(R.id.empty_view).setButton("重新搜索")
        // Retry undoes what an empty scan result did, hiding the empty view and showing the search
        // layout again before scanning.
        findViewById<EmptyView>(R.id.empty_view).button.setOnClickListener {
            findViewById<EmptyView>(R.id.empty_view).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_search).visibility = View.VISIBLE
            startScan()
        }
        findViewById<EmptyView>(R.id.empty_view).button.setBackgroundColor(
            resources.getColor(R.color.color_brand, null)
        )
        findViewById<EmptyView>(R.id.empty_view).setIcon(R.drawable.ic_no_device)
    }

    private fun initBleParams() {
        if (DiBleManagerUtil.isSupportBle()) {
            if (DiBleManagerUtil.isBlueEnable()) {
                startScan()
            } else {
                // With Bluetooth off, no scan starts and the screen closes once the dialog is
                // confirmed.
                showDialog("请打开蓝牙，否则无法连接设备。") { finish() }
            }
        }else{
            // No callback is passed, so confirming only dismisses the dialog and the screen stays
            // open without scanning.
            showDialog("该设备不支持蓝牙")
        }
    }

    private fun startScan() {
        // Rules are applied and the list cleared only after the one-second delay, so rows from an
        // earlier scan stay in the list until then.
        MainHandler.postDelay(1000, object : Runnable{
            override fun run() {
                DiBleManagerUtil.initScanRule(
                    30000,
                    "HBS",
                    "BRI",
                    "HBS"
                )
                deviceList.clear()
                scanDeviceList()
            }
        })
    }

    private fun scanDeviceList() {
        DiBleManagerUtil.scan(object : BleScanCallback() {
            override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
                isScanning = false
                // Only an empty result switches to the empty view; if devices were found the list
                // stays on screen.
                if (scanResultList?.size!! <= 0) {
                    findViewById<LinearLayout>(R.id.ll_search).visibility = View.GONE
                    findViewById<EmptyView>(R.id.empty_view).visibility = View.VISIBLE
                }
            }

            override fun onScanStarted(success: Boolean) {
                isScanning = true
            }

            override fun onScanning(bleDevice: BleDevice?) {
                if (bleDevice != null) {
                    // The sub type is read again for every device found, so a change saved during
                    // a scan affects later results.
                    val subType = SPUtil.getString("currentSubType")
                    // The prefix is stripped before comparing, so a device named "BRI-ABC" is
                    // matched as "ABC".
                    val name = bleDevice.name.replace("BRI-", "")
                    // With no saved sub type, every device reported is listed.
                    if (subType.isNullOrEmpty()) {
                        deviceList.add(bleDevice)
                        adapter?.notifyDataSetChanged()
                    } else {
                        // This sub type also accepts any name containing "BLEWIFI"; every other
                        // sub type needs an exact name match.
                        if (subType == "EH-Z-7G650") {
                            if (name.contains("BLEWIFI") || name == subType) {
                                deviceList.add(bleDevice)
                                adapter?.notifyDataSetChanged()
                            }
                        } else {
                            if (name == subType) {
                                deviceList.add(bleDevice)
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }
        })
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recycler_view)
            .layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).overScrollMode = View.OVER_SCROLL_NEVER//去除滑动阴影
        findViewById<RecyclerView>(R.id.recycler_view)
            .addItemDecoration(DiItemDecoration(1, 5))

        adapter = DeviceAddAdapter(deviceList)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // Tapping a row opens DeviceWifiActivity with the chosen device under request code 100,
        // which onActivityResult checks.
        adapter?.setOnItemClickListener(object: DeviceAddAdapter.OnItemClickListener{
            override fun onClick(position: Int, device: BleDevice) {
                val intent = Intent(this@DeviceSearchActivity, DeviceWifiActivity::class.java)
                intent.putExtra("bleDevice", device)
                startActivityForResult(intent, 100)
            }
        })
    }

    override fun onStop() {
        super.onStop()
        // Cancelling only while a scan runs, then clearing the flag, keeps a later onStop from
        // cancelling again.
        if (isScanning) {
            DiBleManagerUtil.cancelScan()
            isScanning = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with a true "result" extra closes this screen; false or a missing extra
        // keeps it open so another device can be chosen.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            val bindResult = data?.getBooleanExtra("result", false)
            if (bindResult != null && bindResult) {
                val intent = Intent()
                intent.putExtra("result", bindResult)
                setResult(RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun showDialog(msg: String, onConfirm: (() -> Unit)? = null) {
        val builder = AlertDialog.Builder(this)
        val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(view)

        val tvContent = view.findViewById<TextView>(R.id.tv_content)
        val tvConfirm = view.findViewById<TextView>(R.id.tv_confirm)

        val dialog = builder.create()

        tvContent.text = msg

        // A transparent background leaves only the inflated layout visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.show()
        tvConfirm.setOnClickListener {
            dialog.dismiss()
            onConfirm?.invoke()
        }

        // The width is set after show() to 75% of the screen width, for example 1080 px gives 810
        // px.
        val width = resources.displayMetrics.widthPixels
        val window = dialog.window ?: throw NullPointerException()
        val lp = window.attributes
        lp.width = (width * 0.75).toInt()
        // Outside taps do not close the dialog, so the confirm button is the only control in its
        // layout that dismisses it.
        dialog.setCanceledOnTouchOutside(false)
        val window1 = dialog.window ?: throw NullPointerException()
        window1.attributes = lp
    }
}
