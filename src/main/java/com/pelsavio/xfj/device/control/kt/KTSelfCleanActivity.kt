/*
 * Shows and drives a single air-conditioner's self-clean cycle, with the device handed in through
 * the launching intent. Status arrives as MQTT messages while the screen is in the foreground;
 * each one for this device stores its autoClean code and repaints the button, the step list and
 * the countdown text from it. Tapping the button opens a confirm dialog whose wording and command
 * depend on whether the stored code marks a clean as running, and the command goes out through the
 * view model. The same stored code also decides whether the back arrow and the hardware back key
 * may leave the screen.
 */
package com.pelsavio.xfj.device.control.kt

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.utils.DateUtil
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
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceInfo
import com.google.android.material.button.MaterialButton

import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * Receives MQTT callbacks as well as being an activity; of all the listener callbacks, only the
 * device status one does any work here.
 */
class KTSelfCleanActivity : BaseMqttActivity(), IMqttMessageListener {
    /**
     * Shared by the last-clean query and the command sender, and obtained from ViewModelProvider
     * so it is scoped to this activity.
     */
    private lateinit var viewModel: DeviceViewModel
    /**
     * Assigned in onCreate, so getDeviceList and every later method rely on onCreate having run
     * first.
     */
    private lateinit var deviceInfo: DeviceInfo
    /**
     * Latest status code as sent by the device, kept as the raw string; parsed as a number it
     * tells idle from running, and as an exact string it selects the step to paint.
     */
    private var autoClean = "0"

    /**
     * Builds a one-element list holding this screen's device id.
     */
    override fun getDeviceList(): MutableList<String> {
        return arrayOf(deviceInfo.deviceId).toMutableList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_self_clean_kt)
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
        // The cast has no null check, so the screen can only be opened with a DeviceInfo under the
        // "deviceInfo" key; a missing extra makes the cast throw.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo

        // Navigation and click wiring come before the data load, so the views are set up before
        // any observer fires.
        initNav()
        initClick()
        initData()
    }

    // 获取上次自清洁时间
    private fun initData() {
        // Observes the view model's LiveData with this activity as owner; a null result hides the
        // whole last-clean row, and a non-null one shows it with the formatted success time.
        viewModel.getLastAutoClean(deviceInfo.deviceId).observe(this, Observer {
            if (null != it) {
                findViewById<LinearLayoutCompat>(R.id.ll_clean_time).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_last_auto_clean_time).text =
                    lastAutoCleanTime(it.successTime)
            } else {
                findViewById<LinearLayoutCompat>(R.id.ll_clean_time).visibility = View.GONE
            }
        })
    }

    // 获取上次自清洁时间
    private fun lastAutoCleanTime(successTime: String?)=  DateUtil.getLaseAutoTime(successTime)

    /**
     * Registering here and unregistering in onPause limits status handling to the foreground;
     * messages sent while paused are missed, and the screen catches up only when the next status
     * message arrives.
     */
    override fun onPostResume() {
        super.onPostResume()
        MqttMessageParser.registerMqttMessageListener(this)
    }

    override fun onPause() {
        super.onPause()
        MqttMessageParser.unregisterMqttMessageListener(this)
    }

    /**
     * The button always opens the dialog and sends nothing itself; the dialog picks the command
     * from the current autoClean.
     */
    private fun initClick() {
        findViewById<MaterialButton>(R.id.btn_start).setOnClickListener {
            showTipsDialog()
        }
    }

    /**
     * Idle look: blue button labelled to start, the default panel shown and the cleaning panel
     * hidden; defaultSelfCleanOpen sets the opposite of each of these.
     */
    private fun defaultSelfCleanClose() {
        // -------------------------------恢复初始样式，退出样式--------------------
        findViewById<MaterialButton>(R.id.btn_start).setBackgroundColor(
            Color.parseColor(
                "#00b9dc"
            )
        )
        findViewById<MaterialButton>(R.id.btn_start).text = "开始清洁"
        findViewById<MaterialButton>(R.id.btn_start).setTextColor(Color.parseColor("#ffffff"))
        findViewById<View>(R.id.include_default_layout).visibility = View.VISIBLE
        findViewById<View>(R.id.include_cleaning_layout).visibility = View.GONE
    }

    private fun defaultSelfCleanOpen() {
        // -------------------------------恢复初始样式，进入样式--------------------
        findViewById<MaterialButton>(R.id.btn_start).setBackgroundColor(
            Color.parseColor(
                "#E7EDF0"
            )
        )
        findViewById<MaterialButton>(R.id.btn_start).text = "退出清洁"
        findViewById<MaterialButton>(R.id.btn_start).setTextColor(Color.parseColor("#333333"))
        findViewById<View>(R.id.include_default_layout).visibility = View.GONE
        findViewById<View>(R.id.include_cleaning_layout).visibility = View.VISIBLE
    }

    /**
     * toInt compares the number, not the text, so "0" and "00" both give the idle look; every
     * other numeric code first switches to the cleaning look and then goes through the
     * exact-string branches below.
     */
    private fun refreshSelfCleanStatus() {
        if (autoClean.toInt() == 0) {
            defaultSelfCleanClose()
        } else {
            defaultSelfCleanOpen()

            // Bounds are set by hand because setCompoundDrawables draws with the drawable's
            // current bounds, unlike the intrinsic-bounds variant; without them the dots would
            // have zero size.
            val imgBlue = resources.getDrawable(R.drawable.shape_circle_dot_blue, null)
            imgBlue.setBounds(0, 0, imgBlue.minimumWidth, imgBlue.minimumHeight)

            // One instance of each drawable is shared by several step views at once, which works
            // because none of them changes it.
            val imgGrey = resources.getDrawable(R.drawable.shape_dot_blue, null)
            imgGrey.setBounds(0, 0, imgGrey.minimumWidth, imgGrey.minimumHeight)

            LogUtil.d("autoClean: $autoClean")
            // Matching is on the exact text, so a value like "2" takes the cleaning look above but
            // matches no branch and leaves the steps as they were.
            when (autoClean) {
                "01" -> {
                    showToast("已开始自清洁，请勿操作设备")
                    findViewById<TextView>(R.id.tv_self_clean_time).text = "55"
                }

                "02" -> {
                    findViewById<TextView>(R.id.tv_step_01).setTextColor(Color.parseColor("#00b9dc"))
                    findViewById<TextView>(R.id.tv_step_02).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_03).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_04).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_05).setTextColor(Color.parseColor("#000000"))

                    findViewById<TextView>(R.id.tv_step_01).setCompoundDrawables(
                        imgBlue,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_02).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_03).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_04).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_05).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )

                    // Each of codes "01" to "06" writes a fixed text into the countdown view
                    // ("55", "54", "53", "43", "33", "3").
                    findViewById<TextView>(R.id.tv_self_clean_time).text = "54"
                }

                "03" -> {
                    findViewById<TextView>(R.id.tv_step_01).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_02).setTextColor(Color.parseColor("#00b9dc"))
                    findViewById<TextView>(R.id.tv_step_03).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_04).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_05).setTextColor(Color.parseColor("#000000"))

                    findViewById<TextView>(R.id.tv_step_01).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_02).setCompoundDrawables(
                        imgBlue,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_03).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_04).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_05).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )

                    // From "03" on, the time label of every step before the current one is made
                    // visible; for example "05" shows the labels for steps 1 to 3.
                    findViewById<TextView>(R.id.tv_step_01_time).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_self_clean_time).text = "53"
                }

                "04" -> {
                    findViewById<TextView>(R.id.tv_step_01).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_02).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_03).setTextColor(Color.parseColor("#00b9dc"))
                    findViewById<TextView>(R.id.tv_step_04).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_05).setTextColor(Color.parseColor("#000000"))

                    findViewById<TextView>(R.id.tv_step_01).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_02).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_03).setCompoundDrawables(
                        imgBlue,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_04).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_05).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    // These labels are only ever set visible in this class, so once one appears it
                    // stays for the life of the screen, even if a lower code arrives later.
                    findViewById<TextView>(R.id.tv_step_01_time).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_step_02_time).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_self_clean_time).text = "43"
                }

                "05" -> {
                    findViewById<TextView>(R.id.tv_step_01).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_02).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_03).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_04).setTextColor(Color.parseColor("#00b9dc"))
                    findViewById<TextView>(R.id.tv_step_05).setTextColor(Color.parseColor("#000000"))

                    findViewById<TextView>(R.id.tv_step_01).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_02).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_03).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_04).setCompoundDrawables(
                        imgBlue,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_05).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )

                    findViewById<TextView>(R.id.tv_step_01_time).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_step_02_time).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_step_03_time).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_self_clean_time).text = "33"
                }

                "06" -> {
                    findViewById<TextView>(R.id.tv_step_01).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_02).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_03).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_04).setTextColor(Color.parseColor("#000000"))
                    findViewById<TextView>(R.id.tv_step_05).setTextColor(Color.parseColor("#00b9dc"))

                    findViewById<TextView>(R.id.tv_step_01).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_02).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_03).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_04).setCompoundDrawables(
                        imgGrey,
                        null,
                        null,
                        null
                    )
                    findViewById<TextView>(R.id.tv_step_05).setCompoundDrawables(
                        imgBlue,
                        null,
                        null,
                        null
                    )

                    findViewById<TextView>(R.id.tv_step_01_time).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_step_02_time).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_step_03_time).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_step_04_time).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_self_clean_time).text = "3"
                }

                "07" -> {
                    LogUtil.d("用户已取消自清洁")
                    showCustomDialog("用户已取消自清洁", true)
                }

                "08" -> {
                    LogUtil.d("自清洁失败")
                    showCustomDialog("自清洁失败", true)
                }

                "09" -> {
                    LogUtil.d("自清洁成功")
                    showCustomDialog("自清洁成功", false)
                    // On success the last step's time label appears and the last-clean text is
                    // overwritten with "0" rather than reloaded through initData.
                    findViewById<TextView>(R.id.tv_step_05_time).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_last_auto_clean_time).text = "0"
                }

                else -> {

                }
            }
        }
    }

    /**
     * The listener is set with false as its second argument, and the rule it applies is also
     * reused by onKeyDown through performClick.
     */
    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).title = "自清洁"
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener({
            // Leaving is allowed only for the exact strings "0", "00", "07", "08" and "09"; the
            // initial value "0" is among them, so before the first status message arrives the back
            // arrow leaves.
            if(autoClean!="0"&&autoClean!="00"&&autoClean!="07"&&autoClean!="08"&&autoClean!="09"){ showToast("正在自清洁，请勿退出") } else {  onBackPressed() }
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }


    /**
     * Builds a two-button dialog from a custom layout and decides its wording and action from
     * autoClean once, when it opens.
     */
    private fun showTipsDialog() {
        val alertDialog = AlertDialog.Builder(this)
        val layout = LayoutInflater.from(this).inflate(R.layout.dialog_tips_item, null)
        alertDialog.setView(layout)

        val tipsTxt = layout.findViewById<TextView>(R.id.tv_content)
        val confirmTxt = layout.findViewById<TextView>(R.id.tv_confirm)
        val cancelTxt = layout.findViewById<TextView>(R.id.tv_cancel)

        val dialog = alertDialog.create()

        // Only codes 1 to 6 count as running here, so after "07", "08" or "09" the dialog offers
        // to start again.
        val autoCleanOpen: Boolean = autoClean.toInt() in 1..6
        if (autoCleanOpen) {
            tipsTxt.text = "退出自清洁会中断机器正常运行，\n对空调带来损耗，是否要退出？"
            confirmTxt.text = "继续清洁"
            cancelTxt.text = "退出清洁"

        } else {
            tipsTxt.text = "设备暂未到清洁日，是否需要提前清洁？"
            confirmTxt.text = "提前清洁"
            cancelTxt.text = "暂不清洁"
        }

        // A fully transparent background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.show()

        // The confirm button sends its command only when nothing is running, and the cancel button
        // only when a clean is running; in every other case a button just closes the dialog.
        confirmTxt.setOnClickListener {
            if (!autoCleanOpen) {
                // 开启
                sendCommandToDevice("0C0102")
            }
            dialog.dismiss()
        }

        cancelTxt.setOnClickListener {
            if (autoCleanOpen) {
                // 关闭
                sendCommandToDevice("0C0002")
            }
            dialog.dismiss()
        }

        // The width change is applied after show(), on the window attributes the shown dialog
        // already has; at 1080 pixels wide the dialog becomes 810.
        val displayMetrics: DisplayMetrics = this.resources.displayMetrics
        val widthPixels = displayMetrics.widthPixels
        val p: WindowManager.LayoutParams = dialog.window!!.attributes
        // 设置宽度为屏幕宽度的3/4
        p.width = (widthPixels * 0.75).toInt()
        // Tapping outside does not close the dialog, so one of the two buttons must be used.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = p
    }

    /**
     * Messages for other devices are ignored, and a null autoClean keeps the previous code instead
     * of resetting the screen.
     */
    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
        if (deviceInfo.deviceId == mqttDeviceStatus.deviceId) {
            val newAutoClean = mqttDeviceStatus.autoClean
            if (newAutoClean != null) {
                autoClean = newAutoClean
                refreshSelfCleanStatus()
            }
        }
    }

    /**
     * The loading indicator stays up until the first result arrives; every call adds a new
     * observer for its own LiveData.
     */
    private fun sendCommandToDevice(tsl: String) {
        showLoading()
        viewModel.sendCommand(deviceInfo.deviceId, tsl).observe(this, Observer {
            hideLoading()
            // true shows nothing, because the new state arrives later as a status message; false
            // shows a network error, and any other value, such as null, reports the device as
            // offline.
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

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The hardware back key follows the nav bar's rule: it leaves unless a clean is running.
        return if ((keyCode == KeyEvent.KEYCODE_BACK) && event != null && (event.repeatCount == 0)) {
            findViewById<DiNavigationBar>(R.id.nav_bar).backView?.performClick()
            true
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * The remaining listener callbacks are deliberately empty: this screen reacts to nothing but
     * device status.
     */
    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {
    }

    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {
    }

    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
    }

    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {
    }

    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {
    }

    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {
    }

    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {
    }

    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {
    }
}
