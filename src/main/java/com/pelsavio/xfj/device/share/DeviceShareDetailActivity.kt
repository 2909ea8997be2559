/*
 * Shares a device with another account by phone number. onCreate first reads the DeviceInfo from
 * the "deviceInfo" intent extra, then sets up the navigation bar, device name and phone input, and
 * loads a large icon from JSON config stored in SPUtil under the device model. Tapping the share
 * button sends the number through DeviceViewModel, and the result decides between a dialog and a
 * toast. A KeyboardHelper scrolls the root ScrollView while the keyboard is open and is released
 * in onDestroy.
 */
package com.pelsavio.xfj.device.share

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.ext.loadUrl
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.KeyboardHelper
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.DeviceInfo
import com.google.gson.Gson

import org.ralvanix.di.ui.input.InputItemLayout
import org.ralvanix.di.ui.title.DiNavigationBar

class DeviceShareDetailActivity : DiBaseActivity() {
    /**
     * Assigned in onCreate from the intent extra; the cast throws if the extra is absent or not a
     * DeviceInfo.
     */
    private lateinit var deviceInfo: DeviceInfo
    private lateinit var keyboardHelper: KeyboardHelper
    private lateinit var viewModel: DeviceViewModel

    /**
     * Scrolls the root ScrollView down by the reported keyboard height when the keyboard opens,
     * and back to the top when it closes.
     */
    private val onKeyBoardStatusChangeListener =
        object : KeyboardHelper.OnKeyboardStatusChangeListener {
            override fun onKeyboardPop(keyboardHeight: Int) {
                val rootView = findViewById<ScrollView>(R.id.root_view)
                rootView.scrollTo(0, keyboardHeight)
            }

            override fun onKeyboardClose(keyboardHeight: Int) {
                val rootView = findViewById<ScrollView>(R.id.root_view)
                rootView.scrollTo(0, 0)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_share_detail)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        // deviceInfo must be assigned before these two calls, because both read it.
        initView()
        initBigIcon()

        keyboardHelper = KeyboardHelper(this)
        keyboardHelper.setOnKeyboardStatusChangeListener(onKeyBoardStatusChangeListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        keyboardHelper.onDestroy()
    }

    private fun initBigIcon() {
        // The saved value is keyed by device model; Gson returns null for a null or empty string,
        // which takes the early return and leaves the layout's default image.
        val jsonData = SPUtil.getString(deviceInfo.model)
        val customConfigData = Gson().fromJson(jsonData, CustomConfigData::class.java)
        if (customConfigData == null || customConfigData.bigIconUrl.isNullOrEmpty()) {
            return
        }

        findViewById<ImageView>(R.id.share_big_device)?.loadUrl(customConfigData.bigIconUrl)
    }

    private fun initView() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("共享给账号")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        findViewById<TextView>(R.id.share_device_name).text = deviceInfo.deviceName

        findViewById<InputItemLayout>(R.id.share_phone).editText.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                // The share button is only usable once an 11-digit phone number is entered
                override fun afterTextChanged(s: Editable?) {
                    // Both flags use the same length test: 10 characters disables the button, 11
                    // enables it, and 12 disables it again. Only the length is checked, not the
                    // characters.
                    findViewById<Button>(R.id.share_finish).isEnabled =
                        s != null && s.length == 11
                    findViewById<Button>(R.id.share_finish).isClickable =
                        s != null && s.length == 11
                }
            })
        findViewById<Button>(R.id.share_finish).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The number is read when the button is tapped, not cached by the watcher.
                val phone = findViewById<InputItemLayout>(R.id.share_phone).editText.text.toString()
                shareDevice(phone)
            }
        })
    }

    private fun shareDevice(tel: String) {
        // Each tap makes a new request and attaches a new observer tied to this activity's
        // lifecycle.
        viewModel.sendSharingDevice(deviceInfo.deviceId, tel)
            .observe(this, object : Observer<Any?> {
                override fun onChanged(data: Any?) {
                    // true shows the success dialog and false shows a network-error toast. Any
                    // other value, including null, is shown as its toString, so null appears as
                    // "null".
                    if (data == true) {
                        showCustomDialog("分享成功，等待接受", true)
                    } else if (data == false) {
                        showToast("网络错误")
                    } else {
                        showCustomDialog(data.toString(), false)
                    }
                }
            })
    }
}
