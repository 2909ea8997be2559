/*
 * Shows the accounts a device is shared with, lets the user remove one, and opens the screen for
 * adding one. The device arrives as the "deviceInfo" intent extra and is reused for every server
 * call and handed on to DeviceShareDetailActivity. initData asks DeviceViewModel for the sharing
 * users, keeps those with guestStatus 1 in sharingUserList, and the adapter reads that same list.
 * The list reloads when a non-empty id arrives on the "jPushShareDevice" bus channel, when
 * JPushReceiver calls deviceShare, or when a cancel succeeds. Tapping a row opens a confirm dialog
 * whose confirm button runs cancelShare.
 */
package com.pelsavio.xfj.device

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

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.base.BaseDeviceStatusActivity
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.SharingUser
import com.pelsavio.xfj.push.JPushMsgListener
import com.pelsavio.xfj.push.JPushReceiver

import kotlinx.android.synthetic.main.activity_share_device.*

import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.ui.recyclerview.DiItemDecoration

class DeviceShareActivity : BaseDeviceStatusActivity(), JPushMsgListener {

    private lateinit var jPushReceiver: JPushReceiver
    /**
     * Filled and cleared in place and never reassigned, because ShareAdapter holds this same
     * instance.
     */
    private var sharingUserList: MutableList<SharingUser> = ArrayList()
    private var shareAdapter: ShareAdapter? = null
    private lateinit var viewModel: DeviceViewModel
    private lateinit var deviceInfo: DeviceInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_device)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)

        val serializable = intent.getSerializableExtra("deviceInfo")
        // A missing extra or one of another type makes this cast throw, so the screen cannot open
        // without a DeviceInfo.
        deviceInfo = serializable as DeviceInfo

        // initRecyclerView runs after initNav but before initData, yet initData's result arrives
        // through an observer, and a null adapter at that moment is skipped by the safe call.
        initNav()
        initRecyclerView()
        initData()
        initJPushMessage()
        initMQTT()
    }

    private fun initMQTT() {

        /**
         * 当分享设备的时候，更新信息
         */
        DiDataBus.with("jPushShareDevice")
            .observerSticky(this@DeviceShareActivity, true, Observer { msgId ->
                if (!msgId.isNullOrEmpty()) {
                    // Only a non-null, non-empty message id reloads; the observer is bound to this
                    // activity as its lifecycle owner.
                    initData()
                }
            })

    }

    private fun initJPushMessage() {
        jPushReceiver = JPushReceiver()
        jPushReceiver.addJPushMsgListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters from the receiver so later push callbacks no longer reach this destroyed
        // activity.
        jPushReceiver.removeJPushMsgListener(this)
    }

    private fun initData() {
        // 每次刷新这个页面的时候，都去获取已经共享的用户列表
        viewModel.listSharingUser(deviceInfo.deviceId).observe(this) {
            if (it != null) {
                // Clearing first means each reload replaces the rows instead of appending
                // duplicates.
                sharingUserList.clear()
                it.forEach { user ->
                    //只显示guestStatus为1的用户
                    if (user.guestStatus == 1) {
                        // For example, users with statuses 1, 0 and 1 give two rows; a null
                        // response leaves the old list untouched.
                        sharingUserList.add(user)
                    }
                }
                // Refreshes every row, since the whole list may have changed.
                shareAdapter?.notifyDataSetChanged()
            }
        }
    }

    private fun initNav() {
        nav_bar.setTitle("设备共享")
        nav_bar.setNavListener({
            onBackPressed()
        }, false)
        // 设置返回键和Title字体
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new)
        nav_bar.titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium

        intent.getSerializableExtra("device")

        ll_share.setOnClickListener {
            val intent = Intent(this, DeviceShareDetailActivity::class.java)
            // Sent under "deviceInfo", the key the detail screen reads in its onCreate.
            intent.putExtra("deviceInfo", deviceInfo)
            startActivity(intent)
        }
    }

    /**
     * Builds a confirm dialog for one user; only the confirm button removes the share, and cancel
     * just closes it.
     */
    fun showShareDialog(item: SharingUser) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_text_item, null)
        builder.setView(dialogView)
        val title = dialogView.findViewById<TextView>(R.id.title)
        val content = dialogView.findViewById<TextView>(R.id.content)
        val cancel = dialogView.findViewById<TextView>(R.id.cancel)
        val confirm = dialogView.findViewById<TextView>(R.id.confirm)

        title.text = "温馨提示"
        content.text = "确定删除共享用户${item.tel}?"

        val dialog = builder.create()

        // 设置背景为透明色
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The width is applied through the window attributes after show(), at the end of this
        // method.
        dialog.show()

        cancel.setOnClickListener {
            dialog.dismiss()
        }
        confirm.setOnClickListener {
            dialog.dismiss()
            // Dismisses before the request so the dialog is gone whatever the server answers.
            cancelShare(item)
        }
        val dm = resources.displayMetrics
        val w_screen = dm.widthPixels
        // 弹窗宽度为屏幕的0.75倍
        val rp = dialog.window!!.attributes
        // For example, a 1080 px wide screen gives a dialog 810 px wide.
        val iWidth = (w_screen * 0.75).toInt()
        rp.width = iWidth

        // 设置点击外部不可关闭
        dialog.setCanceledOnTouchOutside(false)
        // 应用弹窗宽度
        dialog.window!!.attributes = rp
    }

    /**
     * 取消指定设备的某个用户
     */
    private fun cancelShare(item: SharingUser) {
        // The view model reports the outcome as a string, and the literal "success" is the only
        // value treated as success.
        viewModel.cancelSharingDevice(item.sharingId).observe(this) {
            if (it == "success") {
                //刷新数据，让界面重新显示
                initData()
            } else {
                // Any other string is shown to the user as the error message.
                showCustomDialog(it, false)
            }
        }
    }

    private fun initRecyclerView() {
        recycler_view.layoutManager = LinearLayoutManager(this)
        recycler_view.addItemDecoration(DiItemDecoration(1, 10))
        recycler_view.overScrollMode = View.OVER_SCROLL_NEVER
        shareAdapter = ShareAdapter(sharingUserList)
        recycler_view.adapter = shareAdapter
    }

    inner class ShareAdapter(sharingUserList: List<SharingUser>) :
        RecyclerView.Adapter<ShareViewHolder>() {

        /**
         * Refers to the activity's list, not a copy, so the clear and add calls in initData show
         * up here after notifyDataSetChanged.
         */
        private val dataList: List<SharingUser> = sharingUserList

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShareViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.share_recycler_item, parent, false)
            return ShareViewHolder(view)
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        override fun onBindViewHolder(holder: ShareViewHolder, position: Int) {
            val data = dataList[position]
            holder.name.text = data.tel
            // The listener captures the user bound at this position, and the dialog and
            // cancelShare use that user.
            holder.root.setOnClickListener {
                showShareDialog(data)
            }
        }
    }

    inner class ShareViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.share_name_item)
        val root: LinearLayout = itemView.findViewById(R.id.share_item_ll)
    }

    /**
     * runOnUiThread keeps the reload and the adapter refresh on the main thread, whatever thread
     * the receiver calls from.
     */
    override fun deviceShare(msgId: String?) {
        if (!msgId.isNullOrEmpty()) {
            runOnUiThread {
                initData()
            }
        }
    }

}
