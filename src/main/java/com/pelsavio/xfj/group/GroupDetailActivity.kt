/*
 * Shows the devices of one group passed in through the launching intent and lets the user unbind
 * any of them. onCreate reads the group, builds the list and its adapter, then loads the devices.
 * The adapter holds the same deviceInfoList object, so every refresh clears and refills that list
 * in place and then notifies the adapter. Unbinding goes through a confirmation dialog, then
 * removeFromGroup, then updateGroup reloads the list. Every exit hands the caller a "result" flag
 * that is true once updateGroup has received a response.
 */
package com.pelsavio.xfj.group

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.group.model.Group

import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.title.DiNavigationBar

class GroupDetailActivity : DiBaseActivity() {

    /**
     * Set once from the intent in initNav; later code dereferences it with !!, so initNav must run
     * first.
     */
    private var group: Group? = null
    /**
     * Becomes true on the first response updateGroup sees and is never reset.
     */
    private var isUpdate = false
    /**
     * GroupDetailAdapter reads this same object, so it must be changed in place, never replaced.
     */
    private val deviceInfoList: MutableList<DeviceInfo> = mutableListOf()
    private var adapter: GroupDetailAdapter? = null

    private lateinit var viewModel: GroupViewModel
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_group)
        viewModel = ViewModelProvider(this).get(GroupViewModel::class.java)

        // initNav fills group, and initRecyclerView creates the adapter before initData's observer
        // can notify it.
        initNav()
        initRecyclerView()
        initData()
    }

    private fun initNav() {
        // The launching intent must carry a Group under "group"; the non-null cast fails if it is
        // missing.
        group = intent.getSerializableExtra("group") as Group
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(group!!.groupName)
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                // Goes through the overridden onBackPressed so the result flag is still returned.
                onBackPressed()
            }
        }, false)

        findViewById<DiNavigationBar>(R.id.nav_bar).getBackView()?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).getTitleView()
            ?.setTypeface(BRIApplication.typefaceHarmonyOS_Sans_SC_Medium)

    }

    private fun initData() {

        group?.let {
            viewModel.listGroupDevices(it.groupId, 1, 10)
                .observe(this,
                    Observer {
                        when (it) {
                            null -> {
                            }
                            else -> {
                                // A null response or an empty list leaves the current rows as they
                                // are, unlike updateGroup, which finishes the screen in those
                                // cases.
                                if (it.list != null && it.list?.isNotEmpty() == true) {
                                    deviceInfoList.clear()
                                    deviceInfoList.addAll(it!!.list)
                                    adapter?.notifyDataSetChanged()
                                }
                            }
                        }
                    })
        }
    }

    private fun initRecyclerView() {
        deviceInfoList.clear()

        findViewById<RecyclerView>(R.id.recycler_view).also {
            it.layoutManager =
                LinearLayoutManager(this@GroupDetailActivity)
            it.overScrollMode = View.OVER_SCROLL_NEVER
        }.addItemDecoration(
            DiItemDecoration(
                RecyclerView.VERTICAL,
                14
            )
        )
        adapter = GroupDetailAdapter(deviceInfoList)


        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // Only unbind taps do anything; row taps reach an empty onClick.
        adapter!!.setOnItemClickListener(object : GroupDetailAdapter.OnItemClickListener {
            override fun unbind(position: Int, deviceInfo: DeviceInfo) {
                showIsUnbindDialog(deviceInfo)
            }

            override fun onClick(position: Int, deviceInfo: DeviceInfo) {

            }
        })
    }

    private fun unbindDevice(deviceInfo: DeviceInfo) {
        viewModel.removeFromGroup(deviceInfo.deviceId, group!!.groupId)
            .observe(this,
                Observer {
                    // Each branch is compared with true. A Boolean true reloads the group, and a
                    // Boolean false shows a toast. Any other value, including null, is shown as
                    // text in a custom dialog.
                    when (true) {
                        (it as? Boolean) -> {
                            updateGroup()
                        }
                        (it as? Boolean == false) -> {
                            showToast("网络错误")
                        }
                        else -> {
                            showCustomDialog(it.toString(), false)
                        }
                    }
                })
    }

    private fun showIsUnbindDialog(deviceInfo: DeviceInfo) {
        val builder = AlertDialog.Builder(this@GroupDetailActivity)
        val view: View = LayoutInflater.from(this@GroupDetailActivity)
            .inflate(R.layout.dialog_text_item, null)
        builder.setView(view)
        val title: TextView = view.findViewById(R.id.title)
        val msg: TextView = view.findViewById(R.id.content)
        val cancel: TextView = view.findViewById(R.id.cancel)
        val confirm: TextView = view.findViewById(R.id.confirm)
        title.setText("解绑设备")
        msg.setText("是否确认解除绑定设备？")
        val dialog = builder.create()
        if (dialog.window != null) {
            dialog.window!!
                .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.show()
        cancel.setOnClickListener {
            if (dialog != null) {
                dialog.dismiss()
            }
        }
        confirm.setOnClickListener {
            if (dialog != null) {
                // The removal result arrives later through the observer, after the dialog is gone.
                unbindDevice(deviceInfo)
                dialog.dismiss()
            }
        }
        // The width is applied after show through the window attributes: on a 1080-pixel-wide
        // screen it becomes 810 pixels.
        val d = resources.displayMetrics
        //获取屏幕宽、高用
        val p = dialog.window!!.attributes //获取对话框当前的参数值
        p.width = (d.widthPixels * 0.75).toInt() //宽度设置为屏幕的0.75
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = p
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 100 with RESULT_OK and a true "result" extra triggers a reload; a
        // missing extra reads as false.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val result = data?.getBooleanExtra("result", false)
            if (result != null && result) {
                updateGroup()
            }
        }
    }

    private fun updateGroup() {
        viewModel.listGroupDevices(group!!.groupId, 1, 10)
            .observe(this,
                Observer {
                    // Set on every response, so the caller is told of a change even when rows
                    // remain.
                    isUpdate = true
                    when (it) {
                        // A null response or an empty list closes the screen with RESULT_OK
                        // instead of showing an empty list. For example, if the reload after a
                        // removal returns no rows, the detail view ends.
                        null -> {
                            val intent = Intent()
                            intent.putExtra("result", isUpdate)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                        else -> {
                            if (it.list != null && it.list?.isNotEmpty() == true) {
                                deviceInfoList.clear()
                                deviceInfoList.addAll(it!!.list)
                                adapter?.notifyDataSetChanged()
                            } else {
                                val intent = Intent()
                                intent.putExtra("result", isUpdate)
                                setResult(Activity.RESULT_OK, intent)
                                finish()
                            }
                        }
                    }
                })
    }

    override fun onBackPressed() {
        // Always reports RESULT_OK; "result" stays false unless updateGroup has seen a response.
        val intent = Intent()
        intent.putExtra("result", isUpdate)
        setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
    }
}
