/*
 * Lists the user's devices that can be bound to the device named in the launching intent, and
 * binds the one the user taps. onCreate reads the deviceType and deviceId extras, builds the
 * adapter over deviceInfoList, then loads that list from GroupViewModel. A tap sends the tapped
 * device's id and this screen's deviceId to DeviceViewModel.bindRemoteDevice, and the observed
 * result decides between closing the screen, showing a toast or showing a dialog.
 */
package com.pelsavio.xfj.device.control

import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider

import androidx.recyclerview.widget.LinearLayoutManager

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.ProductType
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.group.GroupViewModel

import kotlinx.android.synthetic.main.activity_device_relation.*

import org.ralvanix.di.library.util.MainHandler
import org.ralvanix.di.ui.recyclerview.DiItemDecoration

class RelationDeviceActivity:DiBaseActivity() {
    /**
     * Passed by reference to RelationAdapter, so initDeviceList refills this list in place and the
     * adapter shows the new rows.
     */
    private val deviceInfoList = mutableListOf<DeviceInfo>()
    private lateinit var deviceType: String
    private var relationAdapter:RelationAdapter? = null

    private lateinit var deviceViewModel : DeviceViewModel
    private lateinit var groupViewModel : GroupViewModel

    private lateinit var deviceId:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_relation)
        deviceViewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        groupViewModel = ViewModelProvider(this).get(GroupViewModel::class.java)
        // Both extras are required: getStringExtra returns null for a missing key, and the cast to
        // String then throws.
        deviceType = intent.getStringExtra("deviceType") as String
        deviceId = intent.getStringExtra("deviceId") as String
        initNav()
        // initRecyclerView runs before initDeviceList so the adapter normally exists when list
        // data arrives; the safe calls on relationAdapter cover the case where it does not.
        initRecyclerView()
        initDeviceList()
    }

    /**
     * 可关联设备列表
     */
    private fun initDeviceList() {
        // The two branches differ only in the seriesType they send: PRODUCT_TYPE_XFJ queries with
        // "02" and every other type with "01". Only the first page, of up to 100 devices, is
        // requested.
        if(deviceType == ProductType.PRODUCT_TYPE_XFJ.productType){
            groupViewModel.listUserDevice(pageIndex = 0, pageSize = 100, deviceType = deviceType, seriesType = "02").observe(this){
                if (it != null) {
                    // A null or empty result leaves the current rows on screen; otherwise the list
                    // is cleared and refilled.
                    if (it.list != null && it.list.isNotEmpty()){
                        deviceInfoList.clear()
                        for (deviceInfo in it.list) {
                            // Keeps only devices whose remoteDeviceId is null; for example, a
                            // result of three devices where one has a remoteDeviceId shows two
                            // rows.
                            if (deviceInfo.remoteDeviceId == null){
                                deviceInfoList.add(deviceInfo)
                            }
                        }
                        relationAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }else{
            groupViewModel.listUserDevice(pageIndex = 0, pageSize = 100, deviceType = deviceType, seriesType = "01").observe(this){
                if (it != null) {
                    if (it.list != null && it.list.isNotEmpty()){
                        deviceInfoList.clear()
                        for (deviceInfo in it.list) {
                            if (deviceInfo.remoteDeviceId == null){
                                deviceInfoList.add(deviceInfo)
                            }
                        }
                        relationAdapter?.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    private fun initNav() {
        nav_bar.setTitle("关联设备")
        nav_bar.setNavListener({
            onBackPressed()
        },false)
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new)
        nav_bar.titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium

    }

    private fun initRecyclerView() {
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.overScrollMode = View.OVER_SCROLL_NEVER
        recycler_view.addItemDecoration(DiItemDecoration(LinearLayoutManager.VERTICAL, 10))
        relationAdapter = RelationAdapter(deviceInfoList)
        recycler_view.adapter = relationAdapter
        relationAdapter?.setOnItemClickListener(object : RelationAdapter.OnItemClickListener {
            override fun onClick(position: Int, deviceInfo: DeviceInfo) {
                relationDevice(deviceInfo)
            }

        })
    }

    /**
     * 关联设备
     */
    private fun relationDevice(deviceInfo: DeviceInfo){
        // Both branches make the same bindRemoteDevice call and differ only on success:
        // PRODUCT_TYPE_XFJ finishes at once, while other types finish 500 ms later through
        // MainHandler.
        if(deviceType == ProductType.PRODUCT_TYPE_XFJ.productType){
            deviceViewModel.bindRemoteDevice(deviceInfo.deviceId,deviceId).observe(this){
                // The result is compared with true and false explicitly, so any other value,
                // including null, falls through to the dialog, which shows its toString().
                if (it == true){
                    showToast("关联成功")
                    finish()
                }else if (it == false){
                    showToast("网络错误")
                }else{
                    showCustomDialog(it.toString(),false)
                }
            }
        }else{
            deviceViewModel.bindRemoteDevice(deviceInfo.deviceId,deviceId).observe(this){
                if (it == true){
                    showToast("关联成功")
                    MainHandler.postDelay(500){
                        finish()
                    }
                }else if (it == false){
                    showToast("网络错误")
                }else{
                    showCustomDialog(it.toString(),false)
                }
            }
        }
    }
}
