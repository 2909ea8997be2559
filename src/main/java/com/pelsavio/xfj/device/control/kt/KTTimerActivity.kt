/*
 * Lets the user set a timed power-on or timed power-off for one device, and shows the countdown.
 * The device state comes from the "deviceStatus" intent extra and is kept current by MQTT status
 * messages. initView decides which of the two timers is usable from the power, pattern and wind
 * fields, and enables only that switch. Hour wheels store the chosen hour; the confirm buttons
 * send a hex command through DeviceViewModel and switch the view to a countdown ring. The listener
 * is registered in onPostResume and removed in onPause, and each matching status message
 * overwrites the fields and reruns initView.
 */
package com.pelsavio.xfj.device.control.kt

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.utils.LogUtil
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
import com.pelsavio.xfj.common.util.HexUtils
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceStatus

import org.ralvanix.di.ui.progress.CircularProgressBar
import org.ralvanix.di.ui.title.DiNavigationBar
import org.ralvanix.di.ui.view.wheel.OnWheelChangedListener
import org.ralvanix.di.ui.view.wheel.Wheel3DView

class KTTimerActivity : BaseMqttActivity(), IMqttMessageListener {

    private lateinit var viewModel: DeviceViewModel
    private lateinit var deviceInfo: DeviceInfo
    private lateinit var deviceStatus: DeviceStatus

    /**
     * Hour picked on each wheel; stays 1 until the wheel reports a change, so confirming without
     * scrolling sends hour 1.
     */
    private var currentOpenHour = 1
    private var currentCloseHour = 1

    /**
     * True while the user has switched a timer on but the device has not yet reported it. The
     * hide* methods then leave that switch on, and mqttDeviceStatus clears the flag.
     */
    private var openCheck = false
    private var closeCheck = false

    /**
     * Watches only this screen's device. It reads the lateinit deviceInfo, so it throws if called
     * before onCreate assigns it.
     */
    override fun getDeviceList(): MutableList<String> {
        return mutableListOf<String>(deviceInfo.deviceId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_timer_kt)

        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)

        // Both extras are required; the cast throws if either is absent or of another type.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        deviceStatus = intent.getSerializableExtra("deviceStatus") as DeviceStatus

        // initView reads deviceStatus and the switches, so it must run after the extras are read
        // and the layout is set.
        initNav()
        initView()
        initEvent()
        initOpenClick()
        initCloseClick()
    }

    private fun initEvent() {

        findViewById<Switch>(R.id.switch_open).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView?.isPressed == false) {
                return@setOnCheckedChangeListener
            }
            openCheck = isChecked
            if (isChecked) {
                findViewById<FrameLayout>(R.id.fl_open).visibility = View.VISIBLE
                // A remaining time of "0000" means no timer is running, so the hour picker is
                // shown; otherwise the countdown ring is shown.
                if (deviceStatus.clockTimeRemain == "0000") {
                    findViewById<LinearLayout>(R.id.ll_setting_open).visibility = View.VISIBLE
                    findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).visibility =
                        View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.ll_setting_open).visibility = View.GONE
                    findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).visibility =
                        View.VISIBLE
                }
            } else {
                findViewById<FrameLayout>(R.id.fl_open).visibility = View.GONE
                // Turning either switch off sends this same cancel command.
                sendCommandToDevice("0AFF0000")
            }
        }

        findViewById<Switch>(R.id.switch_close).setOnCheckedChangeListener { buttonView, isChecked ->
            if (buttonView?.isPressed == false) {
                return@setOnCheckedChangeListener
            }
            LogUtil.d("isChecked = $isChecked")
            closeCheck = isChecked
            if (isChecked) {
                findViewById<FrameLayout>(R.id.fl_close).visibility = View.VISIBLE
                if (deviceStatus.clockTimeRemain == "0000") {
                    findViewById<LinearLayout>(R.id.ll_setting_close).visibility = View.VISIBLE
                    findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).visibility =
                        View.GONE
                } else {
                    findViewById<LinearLayout>(R.id.ll_setting_close).visibility = View.GONE
                    findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).visibility =
                        View.VISIBLE
                }
            } else {
                findViewById<FrameLayout>(R.id.fl_close).visibility = View.GONE
                sendCommandToDevice("0AFF0000")
            }
        }

    }

    private fun initOpenClick() {

        // The wheel item text is parsed as the hour; toInt throws if an item is not a plain
        // integer.
        findViewById<Wheel3DView>(R.id.wheel_open_h).setOnWheelChangedListener(OnWheelChangedListener { wheel, oldValue, newValue ->
            currentOpenHour = findViewById<Wheel3DView>(R.id.wheel_open_h).getItem(newValue).toString().toInt()
        })

        findViewById<TextView>(R.id.tv_confirm_open).setOnClickListener {

            findViewById<LinearLayout>(R.id.ll_setting_open).visibility = View.GONE
            findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).visibility = View.VISIBLE
            // The power-on command is "0A01", then the hour as hex via HexUtils, then "00". The
            // close side uses "0A00" instead.
            sendCommandToDevice("0A01" + HexUtils.integerToHexString(currentOpenHour) + "00")

            // Pads to two digits, so 7 shows as "07:00" and 12 as "12:00".
            if (currentOpenHour < 10) {
                findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).setText("0" + currentOpenHour + ":00")
            } else {
                findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).setText(currentOpenHour.toString() + ":00")
            }

            // A timer that was just set has its full time left, so the ring starts full.
            findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).setProgress(100f)
        }

        findViewById<TextView>(R.id.tv_cancel_open).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_setting_open).visibility = View.GONE
            // The uncheck here happens in code, so the switch listener returns early: no cancel
            // command is sent and openCheck is not reset.
            findViewById<Switch>(R.id.switch_open).isChecked = false
        }
    }

    private fun initCloseClick() {

        findViewById<Wheel3DView>(R.id.wheel_close_h).setOnWheelChangedListener(
            OnWheelChangedListener { wheel, oldValue, newValue ->
                currentCloseHour = findViewById<Wheel3DView>(R.id.wheel_close_h).getItem(newValue).toString().toInt()
            })

        findViewById<TextView>(R.id.tv_confirm_close).setOnClickListener {

            findViewById<LinearLayout>(R.id.ll_setting_close).visibility = View.GONE
            findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).visibility = View.VISIBLE
            // Same layout as the open command, but with the "0A00" prefix for timed power-off.
            sendCommandToDevice("0A00" + HexUtils.integerToHexString(currentCloseHour) + "00")
            if (currentCloseHour < 10) {
                findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).setText("0" + currentCloseHour + ":00")
            } else {
                findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).setText(currentCloseHour.toString() + ":00")
            }

            findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).setProgress(100f)
        }

        findViewById<TextView>(R.id.tv_cancel_close).setOnClickListener {
            findViewById<LinearLayout>(R.id.ll_setting_close).visibility = View.GONE
            // As on the open side, this programmatic uncheck skips the listener, so closeCheck
            // keeps its value.
            findViewById<Switch>(R.id.switch_close).isChecked = false
        }
    }

    /**
     * Makes power-on the only timer: it greys and disables the close switch and enables the open
     * one. clockOpen "01" means a power-on timer is set, so the switch is checked and shows either
     * the picker or the live countdown.
     */
    private fun hideTimerCloseDevice() {

        findViewById<TextView>(R.id.tv_close).setTextColor(Color.parseColor("#999999"))
        findViewById<Switch>(R.id.switch_close).isEnabled = false
        findViewById<Switch>(R.id.switch_close).isChecked = false
        findViewById<FrameLayout>(R.id.fl_close).visibility = View.GONE

        findViewById<TextView>(R.id.tv_open).setTextColor(Color.parseColor("#333333"))
        findViewById<Switch>(R.id.switch_open).isEnabled = true
        if (deviceStatus.clockOpen == "01") {
            findViewById<Switch>(R.id.switch_open).isChecked = true
            findViewById<FrameLayout>(R.id.fl_open).visibility = View.VISIBLE
            if (deviceStatus.clockTimeRemain == "0000") {
                findViewById<LinearLayout>(R.id.ll_setting_open).visibility = View.VISIBLE
                findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).visibility =
                    View.GONE
            } else {
                findViewById<LinearLayout>(R.id.ll_setting_open).visibility = View.GONE
                findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).visibility =
                    View.VISIBLE
                openDeviceProgress()
            }
        } else {
            // With no power-on timer on the device, the switch is cleared unless the user has just
            // turned it on and is still choosing an hour.
            if (!openCheck) {
                findViewById<Switch>(R.id.switch_open).isChecked = false
                findViewById<FrameLayout>(R.id.fl_open).visibility = View.GONE
            }
        }
    }

    /**
     * Mirror of hideTimerCloseDevice: only the power-off switch is usable. Here clockOpen "00"
     * marks an active power-off timer.
     */
    private fun hideTimerOpenDevice() {

        findViewById<TextView>(R.id.tv_close).setTextColor(Color.parseColor("#333333"))
        findViewById<Switch>(R.id.switch_close).isEnabled = true
        findViewById<TextView>(R.id.tv_open).setTextColor(Color.parseColor("#999999"))
        findViewById<FrameLayout>(R.id.fl_open).visibility = View.GONE
        findViewById<Switch>(R.id.switch_open).isEnabled = false
        findViewById<Switch>(R.id.switch_open).isChecked = false
        if (deviceStatus.clockOpen == "00") {
            findViewById<Switch>(R.id.switch_close).isChecked = true
            findViewById<FrameLayout>(R.id.fl_close).visibility = View.VISIBLE
            if (deviceStatus.clockTimeRemain == "0000") {
                findViewById<LinearLayout>(R.id.ll_setting_close).visibility = View.VISIBLE
                findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).visibility =
                    View.GONE
            } else {
                findViewById<LinearLayout>(R.id.ll_setting_close).visibility = View.GONE
                findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).visibility =
                    View.VISIBLE
                closeDeviceProgress()
            }
        } else {
            // Keeps a power-off switch the user has just turned on but not yet confirmed.
            if (!closeCheck) {
                findViewById<Switch>(R.id.switch_close).isChecked = false
                findViewById<FrameLayout>(R.id.fl_close).visibility = View.GONE
            }
        }
    }

    private fun initView() {
        // A powered-off device (or one with pattern FF but wind not FF) only offers timed power-on
        if (deviceStatus.open == "00") {
            hideTimerCloseDevice()
        } else {
            // Only open "01" with pattern "FF" and wind other than "FF" leads to power-on. Any
            // other open value, or a null pattern or wind, reaches the power-off branch. uppercase
            // lets "ff" match too.
            if (deviceStatus.open == "01") {
                if (deviceStatus.conditionerPattern?.uppercase() == "FF") {
                    if (deviceStatus.wind?.uppercase() != "FF") {
                        hideTimerCloseDevice()
                        return
                    }
                }
            }
            hideTimerOpenDevice()
        }
    }

    private fun openDeviceProgress() {
        // clockTimeRemain holds hours and minutes as two hex bytes
        val hour: Byte = HexUtils.hexStringToByte(deviceStatus.clockTimeRemain?.substring(0, 2))
        // Minutes come from the second byte, the third and fourth characters of clockTimeRemain.
        val min: Byte = HexUtils.hexStringToByte(deviceStatus.clockTimeRemain?.substring(2, 4))
        // Pads each part to two digits; hour 2 and minute 5 give "02:05", and hour 12 with minute
        // 30 gives "12:30".
        if (hour < 10 && min < 10) {
            findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).setText("0" + hour + ":0" + min)
        } else if (hour < 10 && min >= 10) {
            findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).setText("0" + hour + ":" + min)
        } else if (hour >= 10 && min < 10) {
            findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).setText(hour.toString() + ":0" + min)
        } else {
            findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).setText(hour.toString() + ":" + min)
        }

        // Percent left is the remaining minutes over the configured hours in minutes. For example,
        // 1 h 30 min left of a 2 h timer gives 90 / 120 × 100 = 75. Only the first byte of
        // clockTimeConfig, the hours, is used.
        val value: Float = ((hour * 60 + min).toFloat() / (HexUtils.hexStringToByte(deviceStatus.clockTimeConfig.substring(0, 2)) * 60) * 100)
        findViewById<CircularProgressBar>(R.id.circular_progress_bar_open).setProgress(value);
    }

    /**
     * Same parsing, formatting and percent rule as openDeviceProgress, applied to the power-off
     * ring.
     */
    private fun closeDeviceProgress() {
        val hour: Byte = HexUtils.hexStringToByte(deviceStatus.clockTimeRemain?.substring(0, 2))
        val min: Byte = HexUtils.hexStringToByte(deviceStatus.clockTimeRemain?.substring(2, 4))
        if (hour < 10 && min < 10) {
            findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).setText("0" + hour + ":0" + min)
        } else if (hour < 10 && min >= 10) {
            findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).setText("0" + hour + ":" + min)
        } else if (hour >= 10 && min < 10) {
            findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).setText(hour.toString() + ":0" + min)
        } else {
            findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).setText(hour.toString() + ":" + min)
        }

        val value: Float = ((hour * 60 + min).toFloat() / (HexUtils.hexStringToByte(deviceStatus.clockTimeConfig.substring(0, 2)) * 60) * 100)
        findViewById<CircularProgressBar>(R.id.circular_progress_bar_close).setProgress(value);
    }

    /**
     * Shows the loading state and observes the LiveData returned for this command, tied to this
     * activity's lifecycle. Each call adds its own observer.
     */
    private fun sendCommandToDevice(command: String) {
        showLoading()
        viewModel.sendCommand(deviceInfo.deviceId, command)
            .observe(
                this,
                Observer {

                    hideLoading()
                    // true means success with nothing more to do. false shows a "network error"
                    // toast, and any other value, including null, shows a "device offline" toast.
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
                }
            )
    }


    private fun initNav() {
        // Title text reads "timer switch".
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("定时开关")

        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)

        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)

        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }

    override fun onPostResume() {
        super.onPostResume()

        // Paired with onPause, so status messages reach this screen only while it is in the
        // foreground.
        MqttMessageParser.registerMqttMessageListener(this)
    }

    override fun onPause() {
        super.onPause()

        MqttMessageParser.unregisterMqttMessageListener(this)
    }

    /**
     * This and the other empty handlers ignore their messages; only status updates change this
     * screen.
     */
    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {

    }

    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
        // Messages for other devices are ignored.
        if (deviceInfo.deviceId == mqttDeviceStatus.deviceId) {
            deviceStatus.open = mqttDeviceStatus.open
            deviceStatus.wind = mqttDeviceStatus.wind
            deviceStatus.conditionerPattern = mqttDeviceStatus.conditionerPattern
            deviceStatus.clockOpen = mqttDeviceStatus.clockOpen
            deviceStatus.clockTimeConfig = mqttDeviceStatus.clockTimeConfig
            deviceStatus.clockTimeRemain = mqttDeviceStatus.clockTimeRemain
            LogUtil.d("deviceStatus.clockOpen  = ${deviceStatus.clockOpen}")
            // When the device reports a timer side, the pending flag for that side is cleared, so
            // the next initView takes the state from the device. Any value other than "01" or "00"
            // clears both flags.
            when (deviceStatus.clockOpen) {
                "01" -> {
                    openCheck = false
                }
                "00" -> {
                    closeCheck = false
                }
                else -> {
                    openCheck = false
                    closeCheck = false
                }
            }

            // Rebuilds both switches from the updated fields, which can move the screen between
            // the power-on and power-off timers.
            initView()

        }
    }

    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {

    }

    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {

    }

    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {

    }

    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {

    }

    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {

    }

    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {

    }

    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {

    }
}
