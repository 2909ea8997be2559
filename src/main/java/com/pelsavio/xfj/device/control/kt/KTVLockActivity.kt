/*
 * Shows and sets the child lock of one air conditioner from a single switch. onCreate reads the
 * DeviceInfo from the "deviceInfo" extra first. initData then keeps the switch in step with the
 * observed device status. initClick sends the open or close command and puts the switch back when
 * the command does not succeed. Both use the same DeviceViewModel and the deviceId from that
 * extra, so the extra has to be read before either of them runs.
 */
package com.pelsavio.xfj.device.control.kt

import android.os.Bundle
import android.view.View
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceInfo
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * 童锁: one switch, read from the device's childLock and sent as KT_V_LOCK_OPEN / KT_V_LOCK_CLOSE.
 */
class KTVLockActivity : DiBaseActivity() {
    private lateinit var viewModel: DeviceViewModel
    private lateinit var deviceInfo: DeviceInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_v_lock_kt)
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        // A missing or other-typed extra makes this cast throw, so the caller must always pass a
        // DeviceInfo.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        initNav()
        initData()
        initClick()
    }

    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("童锁")
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(
            R.drawable.ic_back_new
        )
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }

    // 当前童锁状态
    private fun initData() {
        // Null statuses are skipped, so the switch keeps its last state. Only a childLock of "01"
        // checks the switch, and any other value unchecks it.
        viewModel.getDeviceStatus(deviceInfo.deviceId).observe(this) { status ->
            if (status == null) return@observe
            findViewById<Switch>(R.id.switch_v_lock).isChecked = status.childLock == "01"
        }
    }

    private fun initClick() {
        val switchVLock = findViewById<Switch>(R.id.switch_v_lock)
        switchVLock.setOnClickListener {
            // The switch has already toggled, so its new state is the one to send.
            val open = switchVLock.isChecked
            val command = if (open) KtCommand.KT_V_LOCK_OPEN.command else KtCommand.KT_V_LOCK_CLOSE.command
            showLoading()
            // Every click observes a new LiveData. The loading indicator is hidden whatever comes
            // back, and any result but true restores the switch to its state before the click.
            viewModel.sendCommand(deviceInfo.deviceId, command).observe(this) {
                hideLoading()
                when (it) {
                    true -> {}
                    false -> {
                        switchVLock.isChecked = !open
                        showToast("网络错误")
                    }
                    else -> {
                        switchVLock.isChecked = !open
                        showToast("设备已离线")
                    }
                }
            }
        }
    }
}
