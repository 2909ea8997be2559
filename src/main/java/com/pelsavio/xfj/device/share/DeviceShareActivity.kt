/*
 * Shows the users a device is shared with, lets the owner revoke a share, and opens a screen for
 * adding a new one. onCreate reads the DeviceInfo extra, builds the list, and asks the view model
 * for sharing users. Only users with guestStatus 1 are kept. Each row opens a confirmation dialog
 * whose confirm button calls cancelShare, which reloads the list on success. While resumed, the
 * activity also listens for MQTT share messages, which trigger the same reload.
 */
package com.pelsavio.xfj.device.share

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.BaseMqttActivity
import com.pelsavio.xfj.common.base.mqtt.MqttMessageParser
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceError
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOTA
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceOnline
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceSensor
import com.pelsavio.xfj.common.base.mqtt.model.MqttDeviceStatus
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemAddMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemDeleteMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemReplyMsg
import com.pelsavio.xfj.common.base.mqtt.model.MqttSystemShareMsg
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.SharingUser

import kotlinx.android.synthetic.main.activity_share_device.*

import org.ralvanix.di.ui.recyclerview.DiItemDecoration
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceShareActivity : BaseMqttActivity(), IMqttMessageListener {
    private lateinit var viewModel: DeviceViewModel
    private lateinit var deviceInfo: DeviceInfo
    /**
     * The one list instance the adapter reads; it is refilled in place and never replaced, so the
     * adapter's reference stays valid.
     */
    private var sharingUserList: MutableList<SharingUser> = mutableListOf()
    private var shareAdapter: ShareAdapter? = null
    /**
     * Reads the lateinit deviceInfo, so it must only be called after onCreate has assigned it, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    override fun getDeviceList(): MutableList<String> {
        return mutableListOf(deviceInfo.deviceId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_device)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        // The cast throws if the "deviceInfo" extra is missing or of another type, so callers must
        // always supply it.
        deviceInfo = (intent.getSerializableExtra("deviceInfo")) as DeviceInfo
        initNav()
        // The adapter is built here over sharingUserList before initData starts loading, and the
        // observer's null-safe notify covers a missing adapter.
        initRecyclerView()
        initData()
    }

    override fun onPostResume() {
        super.onPostResume()
        // The listener is registered only between onPostResume and onPause, so share messages that
        // arrive while paused are not seen.
        MqttMessageParser.registerMqttMessageListener(this)
    }

    override fun onPause() {
        super.onPause()
        MqttMessageParser.unregisterMqttMessageListener(this)
    }

    /**
     * Each call starts a new observe on the view model's result, and that observer clears and
     * refills the shared list. A null result leaves the list as it was. For example, users with
     * statuses 1, 0 and 1 give two rows.
     */
    private fun initData() {
        viewModel.listSharingUser(deviceInfo.deviceId).observe(this) { t ->
            t?.let {
                sharingUserList.clear()
                for (user in it) {
                    if (user.guestStatus == 1) {
                        sharingUserList.add(user)
                    }
                }
                shareAdapter?.notifyDataSetChanged()
            }
        }
    }

    private fun initNav() {
        nav_bar.setTitle("设备共享")
        nav_bar.setNavListener({ v ->
            onBackPressed()
        }, false)
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new)
        nav_bar.titleView?.typeface = BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium()
        // Opens the detail screen for the same device, passing deviceInfo under the key onCreate
        // expects.
        ll_share.setOnClickListener{
            val intent = Intent(this, DeviceShareDetailActivity::class.java)
            intent.putExtra("deviceInfo", deviceInfo)
            startActivity(intent)
        }
    }

    /**
     * Builds a custom confirmation dialog for revoking one user's share. Confirm dismisses the
     * dialog first and then calls cancelShare for that item.
     */
    fun showShareDialog(item: SharingUser) {
        val builder = AlertDialog.Builder(this)

        val view = LayoutInflater.from(this).inflate(R.layout.dialog_text_item, null)
        builder.setView(view)

        val title = view.findViewById<TextView>(R.id.title) as TextView

        val content = view.findViewById<TextView>(R.id.content) as TextView

        val cancel = view.findViewById<TextView>(R.id.cancel) as TextView

        val confirm = view.findViewById<TextView>(R.id.confirm) as TextView

        title.setText("温馨提示")
        content.setText("确定删除共享用户" + item.tel + "?")
        val dialog = builder.create()
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        cancel.setOnClickListener {
            dialog.dismiss()
        }
        confirm.setOnClickListener {
            dialog.dismiss()
            cancelShare(item)
        }
        // Sizing is applied after show(), through the window's attributes. For example, a screen
        // 1080 pixels wide gives a dialog 810 pixels wide.
        val width: Int = this.resources.displayMetrics.widthPixels
        val params = dialog.window!!.attributes //得到当前dialog的参数值
        params.width = (width * 0.75).toInt() //宽度设置为屏幕的0.75
        dialog.setCanceledOnTouchOutside(false) //点击外面不可取消
        dialog.window!!.attributes = params //设置生效
    }

    /**
     * The result is treated as three-way. True reloads the list, false shows a toast, and any
     * other value, including null, is shown in a dialog using its toString().
     */
    private fun cancelShare(item: SharingUser) {
        viewModel.cancelSharingDevice(item.sharingId).observe(this) { t ->
            if (t == true) {
                initData()
            } else if (t == false) {
                showToast("网络错误")
            } else {
                showCustomDialog(t.toString(), false)
            }
        }
    }

    private fun initRecyclerView() {
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.addItemDecoration(DiItemDecoration(RecyclerView.VERTICAL, 10))
        recycler_view.overScrollMode = View.OVER_SCROLL_NEVER
        shareAdapter = ShareAdapter(sharingUserList)
        recycler_view.adapter = shareAdapter
    }

    /**
     * Any share message with sharingStatus 1 reloads the list for this screen's device. No other
     * field of the message is checked.
     */
    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {
        if (1 == mqttSystemShareMsg.sharingStatus) {
            initData()
        }
    }

    /**
     * Uses the list it is given directly, so it reflects changes the activity makes to
     * sharingUserList once notified.
     */
    inner class ShareAdapter(private val dataList: MutableList<SharingUser>) :
        RecyclerView.Adapter<ShareViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.share_recycler_item, parent, false)
            return ShareViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: ShareViewHolder, position: Int) {
            val item = dataList.get(position)
            holder.name.text = item.tel
            // The click listener captures the item from this bind, so a recycled holder always
            // opens the dialog for its current row.
            holder.root.setOnClickListener {
                showShareDialog(item)
            }
        }
    }

    inner class ShareViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name = itemView.findViewById<TextView>(R.id.share_name_item)
        val root = itemView.findViewById<LinearLayout>(R.id.share_item_ll)
    }

    /**
     * The remaining listener callbacks are left empty; only share messages affect this screen.
     */
    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
    }

    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
    }

    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {
    }

    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {
    }

    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {
    }

    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {
    }

    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {
    }

    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {
    }
}
