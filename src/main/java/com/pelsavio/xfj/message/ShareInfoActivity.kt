/*
 * Shows one received device-share message. initView reads a serialized MessageContent from the
 * launching intent, parses its JSON content into DeviceShareInfo, and sets which buttons show from
 * sharingStatus. initBigIcon then fills the device card from the same parsed data. Only a pending
 * share (status 0) can be accepted or rejected, through DeviceViewModel. The LiveData result is
 * then reported in a dialog or a toast.
 */
package com.pelsavio.xfj.message

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ext.loadUrl
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.message.model.DeviceShareInfo
import com.pelsavio.xfj.message.model.MessageContent
import com.google.gson.Gson
import org.ralvanix.di.ui.title.DiNavigationBar

class ShareInfoActivity : DiBaseActivity() {

    private lateinit var messageContent: MessageContent
    /**
     * Parsed in initView. For type "40" messages its sharingStatus is overwritten locally to -1,
     * and both click handlers read that changed value.
     */
    private lateinit var deviceShareInfo: DeviceShareInfo
    /**
     * Scoped to this activity; supplies the LiveData for the accept and reject calls.
     */
    private lateinit var viewModel: DeviceViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_info)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        // Order matters: initView assigns the lateinit deviceShareInfo, so running initBigIcon
        // first would throw an uninitialized-property exception.
        initView()
        initBigIcon()
    }

    private fun initBigIcon() {
        // An empty icon URL skips the whole card, so the device name and model views also keep
        // their layout defaults.
        if (deviceShareInfo.deviceTypeIconUrl.isEmpty())
            return
        findViewById<ImageView>(R.id.share_info_big_device)?.loadUrl(deviceShareInfo.deviceTypeIconUrl)
        findViewById<TextView>(R.id.share_info_device_name).text = deviceShareInfo.deviceName
        findViewById<TextView>(R.id.share_info_device_model).text = deviceShareInfo.deviceType
    }

    private fun initView() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("共享信息")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        // The cast throws if the extra is missing or is not a MessageContent, so callers must
        // always supply it under this key.
        messageContent = intent.getSerializableExtra("messageContent") as MessageContent
        // Gson fills DeviceShareInfo fields by matching names in the content JSON.
        deviceShareInfo = Gson().fromJson(messageContent.content, DeviceShareInfo::class.java)
        findViewById<TextView>(R.id.tv_series_name).text = messageContent.title
        // Status -1 falls into the final else branch, so this message shows only the dismiss
        // button, and both handlers treat it as not pending.
        if (messageContent.type == "40") {
            deviceShareInfo.sharingStatus = -1
        }
        // Only status 0 shows both buttons. Every other value hides confirm and relabels cancel;
        // status 1 gets its own label, and all the rest share one.
        if (deviceShareInfo.sharingStatus == 0) {
            findViewById<TextView>(R.id.share_info_confirm).visibility = View.VISIBLE
            findViewById<TextView>(R.id.share_info_cancel).visibility = View.VISIBLE
        } else if (deviceShareInfo.sharingStatus == 1) {
            findViewById<TextView>(R.id.share_info_confirm).visibility = View.GONE
            findViewById<TextView>(R.id.share_info_cancel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.share_info_cancel).text = "已接受共享"
        } else if (deviceShareInfo.sharingStatus == 2) {
            findViewById<TextView>(R.id.share_info_confirm).visibility = View.GONE
            findViewById<TextView>(R.id.share_info_cancel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.share_info_cancel).text = "我知道啦"
        } else if (deviceShareInfo.sharingStatus == 3) {
            findViewById<TextView>(R.id.share_info_confirm).visibility = View.GONE
            findViewById<TextView>(R.id.share_info_cancel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.share_info_cancel).text = "我知道啦"
        } else if (deviceShareInfo.sharingStatus == 4) {
            findViewById<TextView>(R.id.share_info_confirm).visibility = View.GONE
            findViewById<TextView>(R.id.share_info_cancel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.share_info_cancel).text = "我知道啦"
        } else {
            findViewById<TextView>(R.id.share_info_confirm).visibility = View.GONE
            findViewById<TextView>(R.id.share_info_cancel).visibility = View.VISIBLE
            findViewById<TextView>(R.id.share_info_cancel).text = "我知道啦"
        }
        findViewById<TextView>(R.id.share_info_confirm).setOnClickListener {
            // Repeats the status check, so confirm does nothing unless the share is still pending.
            if (deviceShareInfo.sharingStatus == 0) {
                confirmShareDevice()
            }
        }
        findViewById<TextView>(R.id.share_info_cancel).setOnClickListener {
            // Cancel rejects while the share is pending and simply closes the screen in every
            // other case.
            if (deviceShareInfo.sharingStatus == 0) {
                rejectSharingDevice()
            } else {
                finish()
            }
        }
    }

    private fun rejectSharingDevice() {
        // Each call adds a new observer tied to this activity's lifecycle. A true result shows the
        // success dialog and false shows a fixed toast. Any other value, such as a message string,
        // is shown in a dialog through toString.
        viewModel.rejectSharingDevice(deviceShareInfo.sharingId).observe(this, Observer<Any?> {
            when (it) {
                true -> {
                    showCustomDialog("拒绝共享成功", true)
                }
                false -> {
                    showToast("网络错误")
                }
                else -> {
                    showCustomDialog(it.toString(), false)
                }
            }
        })
    }

    private fun confirmShareDevice() {
        // Mirrors rejectSharingDevice, but calls acceptSharingDevice and shows its own success
        // text.
        viewModel.acceptSharingDevice(deviceShareInfo.sharingId).observe(this, Observer<Any?> {
            when (it) {
                true -> {
                    showCustomDialog("接受共享成功", true)
                }
                false -> {
                    showToast("网络错误")
                }
                else -> {
                    showCustomDialog(it.toString(), false)
                }
            }
        })
    }
}
