/*
 * Shows the current firmware versions of one device and lets the user start an MCU upgrade and an
 * upgrade of either the 4G or the WiFi network module. initView reads the device id and wires the
 * buttons. initData then sends two commands through DeviceViewModel, and each success triggers a
 * device-detail query that fills the version labels. Confirming an upgrade sends the text in the
 * matching edit field and, on success, opens a non-cancellable progress dialog. MQTT OTA messages,
 * handled only between onPostResume and onPause, advance that dialog and close it at 100.
 */
package com.pelsavio.xfj.device.upgrade

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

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
import com.pelsavio.xfj.common.enums.NetworkType
import com.pelsavio.xfj.device.DeviceViewModel

import kotlinx.android.synthetic.main.activity_upgrade.*

import org.ralvanix.di.library.util.MainHandler

/**
 * The device upgrade Activity.
 */
class UpgradeActivity : BaseMqttActivity(), IMqttMessageListener {

    /**
     * Assigned in onCreate before initView runs, because initData uses it straight away.
     */
    private lateinit var viewModel: DeviceViewModel
    /**
     * Set in initView from the "deviceId" intent extra and compared with every incoming OTA
     * message to filter out other devices.
     */
    private lateinit var deviceId: String

    /**
     * Hands the single watched device id to the base class; this reads the lateinit deviceId, so
     * it throws if it is called before initView has set it.
     */
    override fun getDeviceList(): MutableList<String> = mutableListOf(deviceId)

    /**
     * Upgrade kind codes that pass from the button listeners through showIsUpgradeDialog to
     * startUpgrade, which tells them apart with ==, so the three values must stay distinct.
     */
    private var TYPE_4G: Int = 0
    private val TYPE_WIFI: Int = 1
    private val TYPE_MCU: Int = 2

    /**
     * The progress dialog and its two views are created together in showUpgradeDialog;
     * mqttDeviceOTA checks isInitialized on the dialog before touching any of them.
     */
    private lateinit var upgradeDialog: AlertDialog
    private lateinit var upgradeValue: TextView
    private lateinit var upgradeProgress: ProgressBar

    /**
     * Default command texts put into the edit fields; startUpgrade sends whatever text a field
     * holds at confirmation, so the user's edits replace these.
     */
    private val START_MCU = "15013Dhttps://firmware-cdn.co.example/ota/mcu/Test/APP-vV000012.bin"
    private val START_4G = "15023Ehttps://firmware-cdn.co.example/ota/4G_Test/MC661_vV000100.img"
    private val START_WiFi =
        "150244https://firmware-cdn.co.example/ota/wifi/OEM-WIFI-MODULE_V1.1.10.bin"

    /**
     * The layout must be set before initView, because the synthetic view accessors it uses look
     * views up in that layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        initView()
    }

    /**
     * Listening runs only while the screen is in front; OTA messages that arrive while paused are
     * not seen, so the progress dialog does not advance for them.
     */
    override fun onPostResume() {
        super.onPostResume()
        MqttMessageParser.registerMqttMessageListener(this)
    }

    override fun onPause() {
        super.onPause()
        MqttMessageParser.unregisterMqttMessageListener(this)
    }

    private fun initView() {
        // The !! throws if the intent carries no "deviceId" extra, so callers must always supply
        // it.
        deviceId = intent.getStringExtra("deviceId")!!
        nav_bar.setTitle(resources.getString(R.string.firmware_version))
        nav_bar.setNavListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }, false)
        nav_bar.backView?.setImageResource(R.drawable.ic_back_black)

        //wifi
        upgrade_edit_wifi.editText.setText(START_WiFi)
        upgrade_wifi.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showIsUpgradeDialog(TYPE_WIFI)
            }
        })

        upgrade_edit_4g.editText.setText(START_4G)
        upgrade_4g.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showIsUpgradeDialog(TYPE_4G)
            }
        })

        upgrade_edit_mcu.editText.setText(START_MCU)
        upgrade_mcu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showIsUpgradeDialog(TYPE_MCU)
            }
        })

        // Loads the versions once on start; the refresh button repeats the same two requests, and
        // each press observes newly returned LiveData.
        initData()

        btn_refresh.setOnClickListener {
            initData()
        }
    }

    /**
     * Get device version information.
     */
    private fun initData() {
        // The result is tri-state: true means the command succeeded and the network-module details
        // are loaded, false shows a network-error toast, and any other value is shown as text in a
        // custom dialog.
        viewModel.sendCommand(deviceId, "2201")
            .observe(this, Observer {
                if (it == true) {
                    getUserDevice()
                } else if (it == false) {
                    showToast("网络错误")
                } else {
                    showCustomDialog(it.toString(), false)
                }
            })

        // On success only the MCU label is filled from the device detail; a null detail leaves the
        // label as it was.
        viewModel.sendCommand(deviceId, "2101")
            .observe(this, Observer {
                if (it == true) {
                    viewModel.getUserDevice(deviceId)
                        .observe(this, Observer { deviceDetail ->
                            if (deviceDetail != null) {
                                tv_mcu_version.text = "当前MCU固件版本：" + deviceDetail.mcuVersion
                            }
                        })
                } else if (it == false) {
                    showToast("网络错误")
                } else {
                    showCustomDialog(it.toString(), false)
                }
            })
    }

    /**
     * Determine whether it is a 4G module or a Wifi module by querying device information.
     */
    private fun getUserDevice() {
        // Any netType other than the 4G value is treated as WiFi. Views hidden here are never made
        // visible again in this class, so a refresh cannot bring back the other section.
        viewModel.getUserDevice(deviceId).observe(this, Observer { it ->
            if (it != null) {
                if (it.netType == NetworkType.NETWORK_4G.networkType) {
                    tv_4g_version.text = "当前4G固件版本：" + it.netVersion
                    tv_wifi_version.visibility = View.GONE
                    upgrade_edit_wifi.visibility = View.GONE
                    upgrade_wifi.visibility = View.GONE
                } else {
                    tv_wifi_version.text = "当前WiFi固件版本：" + it.netVersion
                    tv_4g_version.visibility = View.GONE
                    upgrade_edit_4g.visibility = View.GONE
                    upgrade_4g.visibility = View.GONE
                }
            }
        })
    }

    /**
     * 悬浮弹框 点击取消的时候 进行隐藏 点击确认的则开始进行升级
     */
    @SuppressLint("ResourceType")
    private fun showIsUpgradeDialog(type: Int) {
        // Confirmation step: cancel only dismisses, while confirm dismisses first and then calls
        // startUpgrade with the type captured by this call.
        val builder = AlertDialog.Builder(this)
        val dialog = LayoutInflater.from(this).inflate(R.layout.dialog_text_item, null)
        builder.setView(dialog)
        val title = dialog.findViewById<TextView>(R.id.title)
        val content = dialog.findViewById<TextView>(R.id.content)
        val cancel = dialog.findViewById<TextView>(R.id.cancel)
        val confirm = dialog.findViewById<TextView>(R.id.confirm)

        title.text = "固件升级"
        content.text = "是否进行升级？"
        val ad = builder.create()
        // The transparent window background lets the inflated layout's own background show as the
        // dialog's look.
        ad.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        ad.show()
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ad.dismiss()
            }
        })
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ad.dismiss()
                startUpgrade(type)
            }
        })

        // The width is 75% of the screen, truncated to an int; for example, 1080 px gives 810 px.
        // It is applied after show().
        val screenWidth = resources.displayMetrics.widthPixels
        val layoutParams = ad.window!!.attributes
        val dialogWidth = (screenWidth * 0.75).toInt()
        layoutParams.width = dialogWidth
        ad.setCanceledOnTouchOutside(false)
        ad.window!!.attributes = layoutParams
    }

    /**
     * Start the upgrade.
     */
    private fun startUpgrade(type: Int) {
        // Each branch sends the text of its own edit field and handles the result as initData
        // does, except that success opens the progress dialog. A type matching none of the
        // branches sends nothing.
        if (type == TYPE_4G) {
            val content4g = upgrade_edit_4g.editText.text.toString()
            viewModel.sendCommand(deviceId, content4g)
                .observe(this, Observer {
                    if (it == true) {
                        showUpgradeDialog()
                    } else if (it == false) {
                        showToast("网络错误")
                    } else {
                        showCustomDialog(it.toString(), false)
                    }
                })
        } else if (type == TYPE_MCU) {
            val contentMcu = upgrade_edit_mcu.editText.text.toString()
            viewModel.sendCommand(deviceId, contentMcu)
                .observe(this, Observer {
                    if (it == true) {
                        showUpgradeDialog()
                    } else if (it == false) {
                        showToast("网络错误")
                    } else {
                        showCustomDialog(it.toString(), false)
                    }
                })

        } else if (type == TYPE_WIFI) {
            val contentWifi = upgrade_edit_wifi.editText.text.toString()
            viewModel.sendCommand(deviceId, contentWifi)
                .observe(this, Observer {
                    if (it == true) {
                        showUpgradeDialog()
                    } else if (it == false) {
                        showToast("网络错误")
                    } else {
                        showCustomDialog(it.toString(), false)
                    }
                })
        }
    }

    /**
     * 进度弹框 后续获取设备升级进度的时候重新获取进度值 如果是当前的设备触发的则重新获取对应的值
     */
    @SuppressLint("ResourceType")
    fun showUpgradeDialog() {
        // Every call replaces the lateinit fields, so mqttDeviceOTA always updates the most
        // recently shown dialog.
        val builder = AlertDialog.Builder(this)
        val dialog = LayoutInflater.from(this).inflate(R.layout.upgrade_dialog, null)
        upgradeValue = dialog.findViewById(R.id.upgrade_value)
        upgradeProgress = dialog.findViewById(R.id.upgrade_progress)
        builder.setView(dialog)
        upgradeDialog = builder.create()
        upgradeDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The back key cannot close the dialog; only an OTA step of exactly "100" dismisses it.
        upgradeDialog.setCancelable(false)
        upgradeDialog.show()
        // The sizing repeats showIsUpgradeDialog: 75% of the screen width, set after show().
        val screenWidth = resources.displayMetrics.widthPixels
        val layoutParams = upgradeDialog.window!!.attributes
        val dialogWidth = (screenWidth * 0.75).toInt()
        layoutParams.width = dialogWidth
        upgradeDialog.setCanceledOnTouchOutside(false)
        upgradeDialog.window!!.attributes = layoutParams
    }

    /**
     * Mqtt callback: report an upgrade progress message.
     */
    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {
        // Skips work once the activity is finishing or destroyed, so its views are not updated
        // then.
        if (isDestroyed || isFinishing) {
            return
        }

        // The listener is registered globally, so messages for other devices also arrive here and
        // are dropped.
        if (mqttDeviceOTA.deviceId != deviceId) {
            return
        }

        // Messages that arrive before any upgrade dialog exists, or after it has closed, change
        // nothing.
        if (::upgradeDialog.isInitialized && upgradeDialog.isShowing) {
            // The step string serves as both label and progress; for example, "45" becomes "45 %"
            // and progress 45. toInt() throws on a non-integer step.
            upgradeValue.text = mqttDeviceOTA.step + " %"
            upgradeProgress.progress = mqttDeviceOTA.step.toInt()
            // Completion is matched on the exact string "100", so another spelling of the same
            // number would leave the dialog open.
            if (mqttDeviceOTA.step == "100") {
                upgradeDialog.dismiss()
                showToast("升级完成")
                // Update the version number.
                MainHandler.postDelay(1000 * 10, object : Runnable {
                    override fun run() {
                        initData()
                    }
                })
            }
        }
    }

    /**
     * Mqtt callback: report device status packets.
     */
    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
    }

    /**
     * Mqtt callback: report device sensor data packets.
     */
    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
    }

    /**
     * Mqtt callback: report device online/offline packets.
     */
    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {
    }

    /**
     * Mqtt callback: report device fault information packets.
     */
    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {
    }

    /**
     * Mqtt callback: report share device packets.
     */
    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {
    }

    /**
     * Mqtt callback: report delete device packets.
     */
    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {
    }

    /**
     * Mqtt callback: report add device packets.
     */
    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {
    }

    /**
     * Mqtt callback: printing exception data reply downlink confirmation packet.
     */
    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {
    }
}
