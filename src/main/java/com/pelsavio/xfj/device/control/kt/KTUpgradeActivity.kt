/*
 * Shows a firmware upgrade screen for one device and sends a single upgrade command when the
 * button is tapped. The intent's type string picks the title and decides which of two command
 * strings is sent. The serialized deviceInfo extra supplies the device id. onCreate must run
 * initIntent before initNav and initClick, since both read the lateinit fields it sets.
 */
package com.pelsavio.xfj.device.control.kt

import android.os.Bundle
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceInfo
import com.google.android.material.button.MaterialButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import org.ralvanix.di.ui.title.DiNavigationBar

class KTUpgradeActivity : DiBaseActivity() {

    private lateinit var upgradeType: String
    private lateinit var deviceInfo: DeviceInfo
    private lateinit var viewModel: DeviceViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade_kt)
        initIntent()
        initNav()
        initClick()
    }

    private fun initClick() {
        findViewById<MaterialButton>(R.id.btn_upgrade).let {
            it.setOnClickListener {
                // Only "mcuType" sends "1501"; wifiType, g4Type and any other type, including a
                // missing one, send "1502".
                if (upgradeType == "mcuType") {
                    sendCommandToDevice("1501")
                } else {
                    sendCommandToDevice("1502")
                }
            }
        }
    }

    private fun initIntent() {
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        // toString on a null type gives the text "null", which matches no case, so the title falls
        // back to the generic one and the button sends "1502".
        upgradeType = intent.type.toString()
        // The cast throws if the extra is missing or is not a DeviceInfo, so onCreate stops before
        // the navigation bar and button are set up.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
    }

    // 向设备发送指令
    private fun sendCommandToDevice(command: String) {
        // Each tap observes a fresh LiveData. Every emitted result hides the loading indicator,
        // and then true shows nothing, false shows a network-error toast and null shows the
        // offline toast.
        showLoading()
        viewModel.sendCommand(deviceInfo.deviceId, command)
            .observe(this, Observer {
                hideLoading()
                when (it) {
                    true -> {
                    }
                    false -> {
                        showToast("网络错误")
                    }
                    else -> {
                        showToast("设备已离线")
                    }
                }
            })
    }

    // 导航栏
    private fun initNav() {
        val uiTitle = when (upgradeType) {
            "wifiType" -> {

                "WiFi固件升级"
            }
            "g4Type" -> {

                "4G固件升级"
            }
            "mcuType" -> {

                "MCU固件升级"
            }
            else -> {
                "固件升级"
            }
        }
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(uiTitle)
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener({
            onBackPressed()
        }, false)
        // 替换图标
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        // Both views are reached by safe calls, so a bar without a back or title view is skipped
        // rather than failing.
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }
}
