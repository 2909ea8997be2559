/*
 * Lists the device models (sub-types) of one product type and series, and routes the user to
 * set-up for the model they pick. onCreate requires the productType and productSeries extras, then
 * builds the recycler view before the first load, because the load callback uses the adapter.
 * subTypeDataList is the same list object the adapter displays, so reloads refill it in place. A
 * tapped model whose parsed customData reports the 4G network type goes through a camera
 * permission request and a scanning screen, and the scanned text is then passed to
 * DeviceGuideActivity. Every other model goes straight to DeviceGuideActivity with the SubTypeData
 * attached.
 */
package com.pelsavio.xfj.device.add

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.NetworkType
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.ProductSeries
import com.pelsavio.xfj.device.model.SubTypeData
import com.google.gson.Gson
import org.ralvanix.di.library.util.MainHandler
import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.recyclerview.DiRecyclerView
import org.ralvanix.di.ui.refresh.DiRefresh
import org.ralvanix.di.ui.refresh.DiRefreshLayout
import org.ralvanix.di.ui.refresh.DiTextOverView
import org.ralvanix.di.ui.title.DiNavigationBar
import org.ralvanix.qrcode.DefinedActivity
import java.io.Serializable

class DeviceModelActivity : DiBaseActivity() {

    private lateinit var viewModel: DeviceViewModel
    private lateinit var productType :String
    private lateinit var productSeries :ProductSeries
    private var adapter: DeviceModelAdapter? = null
    /**
     * This instance is handed to DeviceModelAdapter, so it must be cleared and refilled rather
     * than reassigned, or the adapter keeps showing the old list.
     */
    private var subTypeDataList: MutableList<SubTypeData> = ArrayList()
    /**
     * DEFINED_CODE is matched in onRequestPermissionsResult, and REQUEST_CODE_DEFINE is matched in
     * onActivityResult.
     */
    private val DEFINED_CODE = 222
    private val REQUEST_CODE_DEFINE = 273
    /**
     * These are mode values for requestPermission: DECODE asks for camera and read storage, and
     * GENERATE asks for write storage.
     */
    private val DECODE = 0x01
    private val GENERATE = 0x02
    /**
     * 扫描结果的key
     */
    private val RESULT = "SCAN_RESULT"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_model)
        viewModel = ViewModelProvider(this).get(
            DeviceViewModel::class.java
        )

        // Both extras are cast without a null check, so starting this activity without them
        // throws.
        productType = intent.getStringExtra("productType") as String
        productSeries = intent.getSerializableExtra("productSeries") as ProductSeries

        initNav()
        initRecyclerView()
        getAllDeviceType(false)
    }

    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).run {
            setTitle("选择型号")
            setNavListener({ onBackPressed() }, false)
            backView?.setImageResource(R.drawable.ic_back_new)
            titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        }
    }

    /**
     * isRefresh is false for the first load and true for pull-to-refresh. Only the refresh path
     * ends the refresh animation, and it waits 1000 ms first. A null result changes nothing, so
     * the refresh animation is not ended in that case.
     */
    internal fun getAllDeviceType(isRefresh:Boolean) {
        viewModel.getByDeviceType(
            deviceType = productType,seriesType=productSeries.seriesType
        ).observe(
            this,
            Observer<List<SubTypeData>?> { data ->
                if (data != null) {
                    subTypeDataList.clear()
                    subTypeDataList.addAll(data)
                    // adapter is set in initRecyclerView, which onCreate calls before
                    // getAllDeviceType, so that order must be kept.
                    adapter!!.notifyDataSetChanged()
                    if(isRefresh) {
                        MainHandler.postDelay(1000, Runnable {
                            findViewById<DiRefreshLayout>(R.id.refresh_layout)?.apply {
                                refreshFinished()
                            }
                        })

                    }
                }
            }
        )
    }

    private fun initRecyclerView() {

        val header = DiTextOverView(this@DeviceModelActivity)
        findViewById<DiRefreshLayout>(R.id.refresh_layout)?.apply {
            setRefreshOverView(header)
        }
        findViewById<DiRefreshLayout>(R.id.refresh_layout)?.apply {
            setRefreshListener(object :DiRefresh.HiRefreshListener{
                override fun onRefresh() {
                    this@DeviceModelActivity.findViewById<DiRefreshLayout>(R.id.refresh_layout)?.apply {
                        // post defers the reload to the layout's message queue instead of running
                        // it inside the refresh callback.
                        post {
                            getAllDeviceType(true)
                        }
                    }
                }
                override fun enableRefresh(): Boolean = true
            })
        }

        //设置布局管理器
        findViewById<DiRecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        //设置滚动效果
        findViewById<DiRecyclerView>(R.id.recycler_view).overScrollMode = View.OVER_SCROLL_NEVER

        //设置分割线
        findViewById<DiRecyclerView>(R.id.recycler_view).addItemDecoration(
            DiItemDecoration(
                1,
                10
            )
        )

        //设置适配器
        adapter = DeviceModelAdapter(subTypeDataList)
        findViewById<DiRecyclerView>(R.id.recycler_view).setAdapter(adapter)

        adapter?.setOnItemClickListener(object : DeviceModelAdapter.OnItemClickListener {
            override fun onClick(position: Int, subTypeData: SubTypeData) {
                // A null or unparsable-to-null config makes the safe call below yield false, which
                // sends the model down the non-4G path.
                val customConfigData = Gson().fromJson(subTypeData.customData, CustomConfigData::class.java) as CustomConfigData?
                if (customConfigData?.netType == NetworkType.NETWORK_4G.networkType){
                    requestPermission(DEFINED_CODE, DECODE)
                }else {
                    val intent = Intent(this@DeviceModelActivity, DeviceGuideActivity::class.java)
                    // The intent type tells the two entry paths into DeviceGuideActivity apart:
                    // this one carries subTypeData, and the scan path carries RESULT.
                    intent.setType("no_scan_skip_type")
                    intent.putExtra("subTypeData", subTypeData as Serializable)
                    startActivity(intent)
                }
            }

        })
    }

    override fun onRequestPermissionsResult(requestCode:Int, permissions:Array<out String>, grantResults:IntArray) {
        // Opens the scanning screen as soon as the request returns; grantResults is not examined
        // here.
        if (requestCode == DEFINED_CODE) {
            val intent = Intent(this@DeviceModelActivity, DefinedActivity::class.java)
            startActivityForResult(intent, REQUEST_CODE_DEFINE)
        }
    }

    /**
     * A mode other than DECODE or GENERATE requests nothing.
     */
    private fun requestPermission(requestCode:Int, mode:Int) {
        if (mode == DECODE) {
            decodePermission(requestCode)
        } else if (mode == GENERATE) {
            generatePermission(requestCode)
        }
    }

    private fun decodePermission(requestCode:Int) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE),
            requestCode)
    }
    private fun generatePermission(requestCode:Int) {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            requestCode)
    }

    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only the scanner's result is handled. A cancelled result or a null data intent is
            // ignored.
            REQUEST_CODE_DEFINE -> if (resultCode == Activity.RESULT_OK) {
                data ?: return
                val scanResult = data.getStringExtra("scanResult")

                // A non-empty scan string is forwarded under the RESULT key, and an empty or
                // missing one shows a toast instead.
                if (!scanResult.isNullOrEmpty()){
                    val intent = Intent(this, DeviceGuideActivity::class.java)
                    intent.setType("scan_skip_type")
                    intent.putExtra(RESULT, scanResult)
                    startActivity(intent);
                }else{
                    showToast("未识别出二维码信息")
                }

            }
        }
    }
}
