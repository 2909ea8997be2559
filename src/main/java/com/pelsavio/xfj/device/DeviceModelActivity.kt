/*
 * Shows a pull-to-refresh list of device sub types loaded through DeviceViewModel, and opens
 * DeviceGuideActivity when one is picked. onCreate runs initRecyclerView before getAllDeviceType,
 * so the adapter exists before any response can arrive. Each response's "data" object gives a "01"
 * array. Each element is turned into a SubTypeData and put into subTypeDataList. The adapter holds
 * that same list, so notifyDataSetChanged is enough to redraw. A pull-to-refresh runs the same
 * fetch with isRefresh set to true.
 */
package com.pelsavio.xfj.device

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.CustomData
import com.pelsavio.xfj.device.model.SubTypeData
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_device_model.*
import org.ralvanix.di.library.util.MainHandler
import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.refresh.DiRefresh
import org.ralvanix.di.ui.refresh.DiTextOverView
import org.json.JSONObject

class DeviceModelActivity : DiBaseActivity() {

    private lateinit var viewModel: DeviceViewModel
    /**
     * The adapter is built with this exact list instance, so it must be cleared and refilled in
     * place; assigning a new list would leave the adapter showing the old one.
     */
    internal var subTypeDataList: MutableList<SubTypeData> = mutableListOf()
    internal var adapter: DeviceModelAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device_model)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        nav_bar.setTitle("选择型号")
        nav_bar.setNavListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }


        }, false)
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new)
        nav_bar.titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        initRecyclerView()
        getAllDeviceType(false)
    }

    /**
     * isRefresh only decides whether the refresh indicator is closed afterwards; the fetch and
     * list update are the same either way.
     */
    fun getAllDeviceType(isRefresh : Boolean){
        viewModel.getAllDeviceType().observe(this, object : Observer<Any?> {
            override fun onChanged(response: Any?) {
                response?.let {
                    // The response is turned into a string and parsed again, so it must print as
                    // JSON with a top-level "data" object.
                    val all = JSONObject(response.toString()).getJSONObject("data")
                    // Sub types listed under device type "01"
                    val temp = JSONObject(all.toString()).getJSONArray("01")
                    // An empty "01" array skips the clear, so the items already shown stay in the
                    // list.
                    if (temp.length() > 0) {
                        subTypeDataList.clear()
                        val gson = Gson()
                        for (index in 0 until temp.length()) {
                            val item = temp.get(index)
                            // Each array element is written back to JSON text so Gson can map it
                            // onto SubTypeData.
                            subTypeDataList.add(gson.fromJson(item.toString(), SubTypeData::class.java))
                        }
                    }
                    adapter!!.notifyDataSetChanged()
                    if (isRefresh) {
                        // The indicator is closed 1000 ms after the new data is applied, not right
                        // away.
                        MainHandler.postDelay(1000, object :Runnable {
                            override fun run() {
                                refresh_layout?.refreshFinished()
                            }
                        })
                    }
                }
            }

        })
    }

    private fun initRecyclerView() {
        val overView = DiTextOverView(this)
        refresh_layout?.setRefreshOverView(overView)
        refresh_layout?.setRefreshListener(object :
            DiRefresh.HiRefreshListener {
            override fun onRefresh() {
                // Posting defers the fetch to the view's message queue instead of running it
                // inside the refresh callback.
                refresh_layout?.post(object : Runnable {
                    override fun run() {
                        getAllDeviceType(true)
                    }

                })
            }

            // Returning true allows a pull-to-refresh at all times.
            override fun enableRefresh(): Boolean {
                return true
            }

        })


        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.overScrollMode = View.OVER_SCROLL_NEVER
        recycler_view.addItemDecoration(
            DiItemDecoration(RecyclerView.VERTICAL, 10)
        )
        adapter = DeviceModelAdapter(subTypeDataList)
        recycler_view.adapter = adapter
        adapter?.setOnItemClickListener(object : DeviceModelAdapter.OnItemClickListener {
            override fun onClick(position: Int, subTypeData: SubTypeData) {
                val intent  = Intent(this@DeviceModelActivity, DeviceGuideActivity::class.java)
                // customData is a JSON string inside SubTypeData; only its guidance field is
                // passed on to the next screen.
                val customData = Gson().fromJson(subTypeData.customData, CustomData::class.java)
                // The chosen sub type is saved under "currentSubType", and its raw customData is
                // saved under the sub type's own name. A later reader can read the first key and
                // use that value as the key for the second.
                SPUtil.putString("currentSubType", subTypeData.subType)
                SPUtil.putString(subTypeData.subType, subTypeData.customData)
                intent.putExtra("guidance", customData.guidance)
                startActivity(intent)
            }

        }
        )
    }

}
