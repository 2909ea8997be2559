/*
 * Shares one device with another account by phone number. The device arrives as the "deviceInfo"
 * extra; its name is shown, and a large icon is loaded when SPUtil holds JSON for the device model
 * with a non-empty bigIconUrl. The finish button becomes enabled only when the input is exactly 11
 * characters long, and it then calls DeviceViewModel.sendSharingDevice and shows the result in a
 * dialog. KeyboardHelper scrolls the root ScrollView by the keyboard height while the keyboard is
 * open and is released in onDestroy.
 */
package com.pelsavio.xfj.device

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ScrollView

import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.ext.loadUrl
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.KeyboardHelper
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.CustomData
import com.pelsavio.xfj.device.model.DeviceInfo
import com.google.gson.Gson

import kotlinx.android.synthetic.main.activity_device_share_detail.*

class DeviceShareDetailActivity : DiBaseActivity() {
    private lateinit var viewModel: DeviceViewModel
    private lateinit var deviceInfo: DeviceInfo
    private lateinit var keyboardHelper: KeyboardHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_share_detail)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)

        val serializable = intent.getSerializableExtra("deviceInfo")
        deviceInfo = serializable as DeviceInfo

        initView()
        initBigIcon()

        keyboardHelper = KeyboardHelper(this)
        // The listener is a property initialised when the activity is constructed, so it already
        // exists here even though it is declared further down.
        keyboardHelper.setOnKeyboardStatusChangeListener(onKeyBoardStatusChangeListener)
    }

    /** ***********************************************软键盘监听 start */
    private val onKeyBoardStatusChangeListener: KeyboardHelper.OnKeyboardStatusChangeListener =
        object : KeyboardHelper.OnKeyboardStatusChangeListener {
            override fun onKeyboardPop(keyboardHeight: Int) {
                // Shifts the content up by the keyboard height; for example, an 800 px keyboard
                // asks for scrollY 800, which ScrollView clamps to its scroll range.
                findViewById<ScrollView>(R.id.root_view).scrollTo(0, keyboardHeight)
            }

            override fun onKeyboardClose(keyboardHeight: Int) {
                findViewById<ScrollView>(R.id.root_view).scrollTo(0, 0)
            }
        }

    /** ***********************************************软键盘监听 end */


    override fun onDestroy() {
        super.onDestroy()
        // Releases the helper along with the activity, since it was created in onCreate.
        keyboardHelper.onDestroy()
    }

    private fun initBigIcon() {
        val s = SPUtil.getString(deviceInfo.model)
        // No saved entry, or an empty one, makes Gson return null, which the safe call below
        // handles.
        val customData = Gson().fromJson(s, CustomData::class.java)

        val bigUrl = customData?.bigIconUrl
        // Without a URL the layout's default image stays in place.
        if (bigUrl.isNullOrEmpty()) {
            return
        }

        share_big_device?.apply {
            // bigIconUrl is the non-empty value checked above, so the load always gets a real URL.
            this.loadUrl(customData.bigIconUrl)
        }
    }

    private fun initView() {
        nav_bar.setTitle("共享给账号")
        nav_bar.setNavListener({
            onBackPressed()
        }, false)
        // 设置返回键和Title字体
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new)
        nav_bar.titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium

        share_device_name.text = deviceInfo.deviceName
        share_phone.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // Counts characters, not digits: 10 or 12 characters disable the button, and a
                // null editable also disables it.
                share_finish.isEnabled = editable?.length == 11
                share_finish.isClickable = editable?.length == 11
            }
        })
        share_finish.setOnClickListener {
            val tel = share_phone.editText.text.toString()
            // The text is sent as typed, with no trimming or checking beyond the length rule.
            shareDevice(tel)
        }
    }

    private fun shareDevice(tel: String) {
        viewModel.sendSharingDevice(deviceInfo.deviceId, tel).observe(this) {
            // Only the literal "success" counts as shared; any other string is shown as the error
            // message.
            if (it == "success") {
                showCustomDialog("分享成功，等待接受", true)
            } else {
                showCustomDialog(it, false)
            }
        }
    }

}
