/*
 * Shows and controls one device passed in as a DeviceInfo extra, applying a per-model JSON
 * configuration and then rendering live status. The configuration comes from the view model, or
 * from the SPUtil cache when the view model returns null. It fills the sensor, mode, switch and
 * feature adapters and the wind seek bar, and only after that does initView fetch the device
 * status. That status is parsed into one shared DeviceRealStatus, which refreshDeviceOpen,
 * refreshDeviceClose or refreshDeviceOffline render. MQTT messages received between onPostResume
 * and onPause patch that same object and trigger the same render. User actions are checked against
 * isOnline, isOpen, hasChildLock and hasDeviceErrorLevelHigh before sendCommand posts a command
 * string.
 */
package com.pelsavio.xfj.device.control.xdj

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelsavio.common.utils.LogUtil
import com.pelsavio.common.utils.SPUtil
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
import com.pelsavio.xfj.common.enums.NetworkType.NETWORK_4G
import com.pelsavio.xfj.common.enums.NetworkType.NETWORK_WIFI
import com.pelsavio.xfj.common.enums.command.XdjCommand
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.common.util.DeviceStatusUtil
import com.pelsavio.xfj.common.util.LinkUtil
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.control.common.DelayedBottomDialog
import com.pelsavio.xfj.device.control.common.LightBottomDialog
import com.pelsavio.xfj.device.info.DeviceDetailActivity
import com.pelsavio.xfj.device.info.DeviceHCHOActivity
import com.pelsavio.xfj.device.info.DevicePMActivity
import com.pelsavio.xfj.device.info.JhqHistoryActivity
import com.pelsavio.xfj.device.info.ResetScreenActivity
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceRealStatus
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.FeatureData
import com.pelsavio.xfj.device.model.ModeData
import com.pelsavio.xfj.device.model.NetworkDataInfo2
import com.pelsavio.xfj.device.model.SensorData
import com.pelsavio.xfj.device.model.WindData
import com.pelsavio.xfj.ui.view.CustomSeekBar
import com.pelsavio.xfj.ui.web.WebActivity
import com.google.gson.Gson

import java.math.BigDecimal
import java.util.Locale

import kotlinx.android.synthetic.main.activity_device_xdj.*

import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.library.util.DiStatusBar

/**
 * Serves as the MQTT listener for its own messages and hands the base class a device list
 * containing only this device's id. Every MQTT callback compares the message's deviceId with
 * deviceInfo.deviceId, so traffic for other devices is ignored.
 */
class XdjDeviceActivity : BaseMqttActivity(),
    IMqttMessageListener {

    /**
     * Read from the "deviceInfo" intent extra in onCreate. refreshDeviceErrorStatus later edits
     * its deviceErrorDataList in place, so error text and the high-level error flag are always
     * derived from this same object.
     */
    lateinit var deviceInfo: DeviceInfo
    lateinit var viewModel: DeviceViewModel
    /**
     * The adapters stay null until initRecyclerView creates them. updateAdapterData then fills
     * them from the model configuration, and the refresh methods edit their item lists in place
     * before calling notifyDataSetChanged.
     */
    private var sensorAdapter: XdjSensorAdapter? = null
    private var modeAdapter: XdjModeAdapter? = null
    private var switchAdapter: XdjSwitchAdapter? = null
    var featureAdapter: XdjFeatureAdapter? = null
    /**
     * Starts from deviceInfo.online and deviceInfo.open in onCreate. Later, isOnline changes only
     * through refreshDeviceOnlineStatus, and isOpen changes only through refreshDeviceStatus. Most
     * click guards read these two flags.
     */
    private var isOnline = false
    private var isOpen = false
    /**
     * isSupportChildLock becomes true only when the configuration's switchArray contains
     * XFJ_SWITCH_03, and nothing resets it. hasChildLock is taken from device status only while
     * support is on; otherwise it stays false.
     */
    private var isSupportChildLock = false
    private var hasChildLock = false

    /**
     * Stays null until the first getDeviceStatus result arrives. The MQTT status and sensor
     * handlers return early while it is null, so messages that arrive before the first fetch are
     * dropped.
     */
    private var deviceRealStatus: DeviceRealStatus? = null
    /**
     * Divisor for the filter percentage. It is multiplied by 60 before dividing. A nonzero
     * meshCycleTime in the configuration replaces the default.
     */
    private var msehCycleTime = 2160
    /**
     * Holds the last wind code from status. It is compared against each new status to decide
     * whether to reload the fresh-air volume. It is also used to put the seek bar back when a drag
     * is refused.
     */
    private var currentWind = XdjCommand.XDJ_WIND_01.command
    /**
     * Filter percentage from the most recent parseMeshCycle run. MQTT status updates do not change
     * it. skipToResetScreen forwards it.
     */
    private var meshPercent = 0
    private var hasDeviceErrorLevelHigh = false
    /**
     * Speed last handed to circle_view, with 0 meaning stopped. refreshWindStatus skips restarting
     * the animation when the new speed equals this value. The close and offline renders reset it
     * to 0, so the next open status always restarts the animation.
     */
    private var currentSpeed = 0
    private var bigIconUrl: String? = null
    /**
     * Copied from the configuration's isShowSensorProgress. It decides whether the open, close and
     * offline renders touch ll_anti_virus and the sensor adapter's progress display.
     */
    private var isShowSensorProgress = false
    /**
     * Set from the configuration. When true, tapping the PM2.5 sensor does nothing.
     */
    var isRemovePmDro = false
        private set

    /**
     * Delayed-shutdown hours shown as selected in DelayedBottomDialog. refreshFeatureStatus sets
     * it to 0 when clockStatus is not positive, and to clockStatus otherwise. Until the first
     * render it is 1.
     */
    private var clockIndex = 1

    /**
     * Collects every animator started by scaleAnim and rotateAnim so they can be cancelled
     * together. This happens when the configuration is applied again and in onDestroy.
     */
    private val antiVirusAnimators = mutableListOf<Animator>()

    /**
     * deviceInfo and viewModel must be set before the init calls, because each one reads them. The
     * LiveData observers registered here are not called until the activity is started, so the
     * adapters created by initRecyclerView already exist when the configuration observer runs
     * updateAdapterData.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_xdj)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        DiStatusBar.setStatusBar(this, false, Color.TRANSPARENT, true)
        circle_view.setCircleRatio(1.2f)

        // Online is the code "10" and open is "01". Any other value, null included, counts as
        // offline or closed.
        isOnline = deviceInfo.online == "10"
        isOpen = deviceInfo.open == "01"

        // initModelCustomData is called first, but its observer runs initView only after the
        // configuration is applied. The device status is therefore always parsed with
        // isSupportChildLock already known.
        initModelCustomData()
        initNav()
        initRecyclerView()
        initEvent()
        initFreshAir()
    }

    /**
     * Returns a new single-element list holding this device's id.
     */
    override fun getDeviceList(): List<String> {
        return mutableListOf(deviceInfo.deviceId)
    }

    val deviceIsOnline: Boolean
        get() = isOnline

    val deviceIsOpen: Boolean
        get() = isOpen

    /**
     * Pulses the view from full size to 80% and back, forever (repeatCount -1). The 2500 ms
     * duration is set on the AnimatorSet, which applies it to both child animators. The set is
     * kept so it can be cancelled later.
     */
    private fun scaleAnim(view: View) {
        val set = AnimatorSet()
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.8f, 1f)
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.8f, 1f)
        scaleX.repeatCount = -1
        scaleY.repeatCount = -1
        set.duration = 2500
        set.play(scaleX).with(scaleY)
        set.start()
        antiVirusAnimators.add(set)

    }

    /**
     * Spins the view continuously, one turn every 4000 ms. The linear interpolator keeps the speed
     * constant, and RESTART jumps back to 0 degrees after each cycle.
     */
    private fun rotateAnim(view: View) {
        val objectAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 359f)
        objectAnimator.repeatCount = -1
        objectAnimator.repeatMode = ValueAnimator.RESTART
        objectAnimator.interpolator = LinearInterpolator()
        objectAnimator.duration = 4000
        objectAnimator.start()
        antiVirusAnimators.add(objectAnimator)
    }

    /**
     * Asks the view model for the current fresh-air volume and writes it into tv_volume. Null
     * results leave the text unchanged. It runs again from onRestart and whenever
     * refreshWindStatus sees the wind change.
     */
    private fun initFreshAir() {
        viewModel.currentFreshAirVolume(deviceInfo.deviceId).observe(this, Observer {
            if (it != null) {
                tv_volume.text = it.volume.toString()
            }
        })
    }

    /**
     * Styles the navigation bar for the dark header. Back taps go through onBackPressed so the
     * refresh result is always set.
     */
    private fun initNav() {
        nav_bar.setTitle(deviceInfo.deviceName)
        nav_bar.titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        nav_bar.titleView?.setTextColor(Color.WHITE)
        nav_bar.setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new_white)
        nav_bar.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * onPause stops circle_view, so coming back restarts it at the last currentSpeed, but only if
     * the last known status was open. It also re-reads the volume. Nothing happens before the
     * first status has been parsed.
     */
    override fun onRestart() {
        super.onRestart()
        initFreshAir()
        deviceRealStatus ?: return
        if (deviceRealStatus!!.isOpen) {
            if (!circle_view.isStartAnimator()) {
                circle_view.startAnimator(currentSpeed)
            }
        }
    }

    /**
     * Shows the network icon that matches the stored net type, with grey variants when offline. It
     * then either fetches the status or renders the offline state. Other net types get no icon.
     * The error flag is computed from the error list the DeviceInfo arrived with.
     */
    private fun initView() {
        if (isOnline) {
            if (deviceInfo.netType == NETWORK_4G.networkType) {
                iv_wifi_status.setImageResource(R.drawable.ic_4g_3)
            } else if (deviceInfo.netType == NETWORK_WIFI.networkType) {
                iv_wifi_status.setImageResource(R.drawable.ic_wifi_blue)
            }
            getDeviceStatus()
        } else {
            if (deviceInfo.netType == NETWORK_4G.networkType) {
                iv_wifi_status.setImageResource(R.drawable.ic_4g_0)
            } else if (deviceInfo.netType == NETWORK_WIFI.networkType) {
                iv_wifi_status.setImageResource(R.drawable.ic_wifi_gray1)
            }
            refreshDeviceOffline()
        }

        hasDeviceErrorLevelHigh =
            DeviceStatusUtil.hasDeviceErrorLevelHigh(deviceInfo.deviceType, deviceInfo.deviceErrorDataList)

    }

    /**
     * Results for other device ids, and null results, are ignored. After a result is parsed and
     * rendered, the network info is fetched so the signal icon can move from the initial fixed
     * image to the reported level.
     */
    private fun getDeviceStatus() {
        viewModel.getDeviceStatus(deviceInfo.deviceId).observe(this, Observer {
            it ?: return@Observer
            if (deviceInfo.deviceId == it.deviceId){
                deviceRealStatus = parseDeviceRealStatus(it)
                deviceRealStatus?.run { refreshDeviceStatus(this) }
                getNetworkDataInfo()
            }

        })
    }

    /**
     * Builds all four lists and the seek bar handler. Sensors and modes scroll horizontally;
     * switches and features are vertical.
     */
    private fun initRecyclerView() {
        recycler_view_sensor.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        sensorAdapter = XdjSensorAdapter(this)
        recycler_view_sensor.adapter = sensorAdapter
        // Only the PM2.5 and formaldehyde sensors react to taps. PM2.5 opens its page unless the
        // configuration set isRemovePmDro. No tap works while the device is offline.
        sensorAdapter?.setOnItemClickListener(object : XdjSensorAdapter.OnItemClickListener {
            override fun onClick(position: Int, sensorData: SensorData) {
                if (!isOnline) {
                    showToast("设备已离线")
                    return
                }

                if (sensorData.sensor == XdjCommand.XDJ_SENSOR_01.command) { //PM2.5
                    if (!isRemovePmDro) {
                        skipToPMPage()
                    }
                } else if (sensorData.sensor == XdjCommand.XDJ_SENSOR_03.command) { //甲醛
                    skipToFormaldehydePage()
                }
            }
        })

        recycler_view_mode.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        modeAdapter = XdjModeAdapter(this)
        recycler_view_mode.adapter = modeAdapter
        // The guards run in a fixed order. Offline and powered-off clear the selection (-1). Child
        // lock and a high-level error put back the previous selection, so the highlighted mode
        // still matches the device.
        modeAdapter?.setOnItemClickListener(object : XdjModeAdapter.OnItemClickListener {
            override fun onClick(position: Int, oldPosition: Int, modeData: ModeData) {
                if (!isOnline) { //设备不在线
                    showToast("设备已离线")
                    modeAdapter?.updateStatus(-1)
                    return
                }

                if (!isOpen) { //设备已关机
                    showToast("设备已关机")
                    modeAdapter?.updateStatus(-1)
                    return
                }

                if (hasChildLock) {
                    showToast("童锁已打开")
                    modeAdapter?.updateStatus(oldPosition)
                    return
                }

                if (hasDeviceErrorLevelHigh) { //存在异常
                    showToast(DeviceStatusUtil.getErrorData(deviceInfo))
                    modeAdapter?.updateStatus(oldPosition)
                    return
                }

                when {
                    // The manual mode code is compared after upper-casing, so a configuration that
                    // spells it in lower case still matches. The other modes must match exactly.
                    modeData.mode.toUpperCase(Locale.ROOT) == XdjCommand.XDJ_MODE_FF.command -> { //手动模式
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.VISIBLE
                        sendCommand(XdjCommand.XDJ_CMD_02.command + modeData.mode + XdjCommand.XDJ_WIND_01.command)
                    }

                    modeData.mode == XdjCommand.XDJ_MODE_01.command -> {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
                        sendCommand(XdjCommand.XDJ_CMD_02.command + modeData.mode + XdjCommand.XDJ_WIND_01.command)
                    }

                    modeData.mode == XdjCommand.XDJ_MODE_02.command -> {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
                        sendCommand(XdjCommand.XDJ_CMD_02.command + modeData.mode + XdjCommand.XDJ_WIND_01.command)
                    }

                    modeData.mode == XdjCommand.XDJ_MODE_03.command -> {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
                        sendCommand(XdjCommand.XDJ_CMD_02.command + modeData.mode + XdjCommand.XDJ_WIND_06.command)
                    }

                    modeData.mode == XdjCommand.XDJ_MODE_04.command -> {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.VISIBLE
                        sendCommand(XdjCommand.XDJ_CMD_02.command + modeData.mode + XdjCommand.XDJ_WIND_01.command)
                    }

                    modeData.mode == XdjCommand.XDJ_MODE_05.command -> {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
                        sendCommand(XdjCommand.XDJ_CMD_02.command + modeData.mode + XdjCommand.XDJ_WIND_01.command)
                    }

                    modeData.mode == XdjCommand.XDJ_MODE_06.command -> {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
                        sendCommand(XdjCommand.XDJ_CMD_02.command + modeData.mode + XdjCommand.XDJ_WIND_01.command)
                    }
                }
                // The highlight moves right away, before the device confirms. The next status
                // render selects whatever mode the device reports.
                modeAdapter?.updateStatus(position)
            }
        })

        // Uses the same guards as the mode list, except that child lock clears the mode highlight
        // instead of restoring it. An accepted drag always sends the manual mode code together
        // with the wind derived from the progress.
        custom_seek_bar.setResponseOnTouch(object : CustomSeekBar.ResponseOnTouch {
            override fun onTouchResponse(progress: Int) {
                if (!isOnline) { //设备不在线
                    showToast("设备已离线")
                    modeAdapter?.updateStatus(-1)
                    return
                }
                if (!isOpen) { //设备已关机
                    showToast("设备已关机")
                    modeAdapter?.updateStatus(-1)
                    return
                }

                if (hasChildLock) {
                    showToast("童锁已打开")
                    modeAdapter?.updateStatus(-1)
                    return
                }

                if (hasDeviceErrorLevelHigh) { //存在异常
                    showToast(DeviceStatusUtil.getErrorData(deviceInfo))
                    // The wind code is parsed as hex and turned into a zero-based seek bar
                    // position, so "01" gives 0.
                    custom_seek_bar.setProgress(currentWind.toInt(16) - 1)
                    return
                }
                // For example, progress 2 becomes wind "03", so the command is XDJ_CMD_02 +
                // XDJ_MODE_FF + "03".
                sendCommand(XdjCommand.XDJ_CMD_02.command + XdjCommand.XDJ_MODE_FF.command + covertProgressToWind(progress))
            }
        })

        recycler_view_switch.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // No click listener is attached to the switch list here; XdjSwitchAdapter is constructed
        // with this activity.
        switchAdapter = XdjSwitchAdapter(this)
        recycler_view_switch.adapter = switchAdapter

        recycler_view_feature.layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        featureAdapter = XdjFeatureAdapter()
        recycler_view_feature.adapter = featureAdapter
        // The filter and history entries need only an online device. Brightness and delayed
        // shutdown also need the device to be on and the child lock to be off.
        featureAdapter?.setOnItemClickListener(object : XdjFeatureAdapter.OnItemClickListener {
            override fun onClick(position: Int, featureData: FeatureData) {
                if (!isOnline) {
                    showToast("设备已离线")
                    return
                }

                if (featureData.feature == XdjCommand.XDJ_FEATURE_01.command) { // 该功能 【滤网】
                    skipToResetScreen()
                } else if (featureData.feature == XdjCommand.XDJ_FEATURE_02.command) { //  屏幕亮度
                    if (!isOpen) {
                        showToast("设备已关机")
                        return
                    }

                    if (hasChildLock) {
                        showToast("童锁已打开")
                        return
                    }

                    showSelectLightDialog()
                } else if (featureData.feature == XdjCommand.XDJ_FEATURE_03.command) { //  延迟关机功能
                    if (!isOpen) {
                        showToast("设备已关机")
                        return
                    }

                    if (hasChildLock) {
                        showToast("童锁已打开")
                        return
                    }

                    showSelectDelayedDialog()
                } else if (featureData.feature == XdjCommand.XDJ_FEATURE_04.command) { //  历史数据
                    skipToHistoryPage()
                }
            }
        })

    }

    /**
     * Returns true once the visible width plus the scroll offset reaches the total scroll range.
     * For example, range 1000, extent 600 and offset 400 give 1000 >= 1000, which counts as the
     * end. A null view returns false.
     */
    private fun isSlideToEnd(recyclerView: RecyclerView?): Boolean {
        return if (recyclerView == null) false else recyclerView.computeHorizontalScrollExtent() + recyclerView.computeHorizontalScrollOffset() >= recyclerView.computeHorizontalScrollRange()
    }

    /**
     * Returns true when nothing has been scrolled off the left edge, meaning the offset is 0 or
     * less.
     */
    private fun isSlideToStart(recyclerView: RecyclerView?): Boolean {
        return if (recyclerView == null) false else recyclerView.computeHorizontalScrollOffset() <= 0
    }

    /**
     * featureAdapter is dereferenced with !!, so this may only be called after initRecyclerView.
     * The filter percentage sent is the one from the last full status parse.
     */
    fun skipToResetScreen() {
        val intent = Intent(this, ResetScreenActivity::class.java)
        intent.putExtra("meshTitle", featureAdapter!!.getMeshTitle())
        intent.putExtra("deviceId", deviceInfo.deviceId)
        intent.putExtra("deviceModel", deviceInfo.model)
        intent.putExtra("meshPercent", meshPercent)
        intent.putExtra("bigIconUrl", bigIconUrl)
        startActivity(intent)
    }

    fun skipToHistoryPage() {
        val intent = Intent(this, JhqHistoryActivity::class.java)
        intent.putExtra("deviceId", deviceInfo.deviceId)
        intent.putExtra("deviceModel", deviceInfo.model)
        startActivity(intent)
    }

    /**
     * While the device is off, the PM page gets "--". If no status has been parsed yet, the pm25
     * extra is null.
     */
    fun skipToPMPage() {
        val intent = Intent(this, DevicePMActivity::class.java)
        intent.putExtra("deviceInfo", deviceInfo)
        if (isOpen) {
            intent.putExtra("pm25", deviceRealStatus?.pm25)
        } else {
            intent.putExtra("pm25", "--")
        }
        startActivity(intent)
    }

    fun skipToFormaldehydePage() {
        val intent = Intent(this, DeviceHCHOActivity::class.java)
        intent.putExtra("deviceId", deviceInfo.deviceId)
        if (isOpen) { //设备处于打开状态
            intent.putExtra("formaldehyde", deviceRealStatus?.formaldehyde)
        } else {
            intent.putExtra("formaldehyde", "--")
        }
        startActivity(intent)

    }

    /**
     * The settings page is started with request code 100. onActivityResult checks that code for
     * unbind and refresh results.
     */
    private fun initEvent() {
        device_setting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@XdjDeviceActivity, DeviceDetailActivity::class.java)
                intent.putExtra("deviceInfo", deviceInfo)
                startActivityForResult(intent, 100)
            }
        })


        // When the click listener runs, the checkbox has already toggled, so isChecked is the
        // state the user asked for. An offline tap forces it back to unchecked. For an accepted
        // tap, the checked state is set again later from device status.
        cb_switch.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isOnline) {
                    showToast("设备已离线")
                    cb_switch.isChecked = false
                    return
                }

                if (cb_switch.isChecked) {
                    sendCommand(XdjCommand.XDJ_OPEN_DEVICE.command)
                } else {
                    sendCommand(XdjCommand.XDJ_CLOSE_DEVICE.command)
                }

            }
        })

        // Opens the help web page whose address LinkUtil returns for the key "device_use_prob".
        tv_status.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@XdjDeviceActivity, WebActivity::class.java)
                intent.putExtra(RouteKeys.URL.name, LinkUtil.getUrlOfKey("device_use_prob"))
                intent.putExtra("title", "设备使用问题")
                startActivity(intent)
            }
        })


    }

    /**
     * Runs after each status fetch and each close render. Null results keep the current icon.
     */
    private fun getNetworkDataInfo() {
        viewModel.getNetworkDataInfo2(deviceInfo.deviceId).observe(this, Observer {
            if (it != null) {
                refreshWiFiStatus(it)
            }
        })
    }

    /**
     * Only rssiLevel values 1 to 3 change the icon; other levels, other net types, and a missing
     * per-type info block leave it as it is.
     */
    private fun refreshWiFiStatus(it: NetworkDataInfo2) {
        if (it.netType == NETWORK_WIFI.networkType) {
            it.netInfoWiFi ?: return
            when (it.netInfoWiFi!!.rssiLevel) {
                1 -> iv_wifi_status.setImageResource(R.drawable.ic_wifi_1)
                2 -> iv_wifi_status.setImageResource(R.drawable.ic_wifi_2)
                3 -> iv_wifi_status.setImageResource(R.drawable.ic_wifi_3)
            }
        } else if (it.netType == NETWORK_4G.networkType) {
            it.netInfo4G ?: return
            when (it.netInfo4G!!.rssiLevel) {
                1 -> iv_wifi_status.setImageResource(R.drawable.ic_4g_1)
                2 -> iv_wifi_status.setImageResource(R.drawable.ic_4g_2)
                3 -> iv_wifi_status.setImageResource(R.drawable.ic_4g_3)
            }
        }
    }

    /**
     * A server configuration is cached in SPUtil under its subType. When the server returns null,
     * the cached string stored under deviceInfo.model is used instead. initView runs in both
     * cases, even when no configuration was found.
     */
    private fun initModelCustomData() {
        viewModel.getBySubType(deviceInfo.model).observe(this, Observer {
            if (it != null) {
                SPUtil.putString(it.subType, it.customData)
                updateAdapterData(it.customData)
            } else {
                SPUtil.getString(deviceInfo.model)?.run {
                    updateAdapterData(this)
                }
            }
            initView()
        })
    }

    /**
     * Added only when the configuration lists more than three sensors. The arrows hint at which
     * direction still has items off screen.
     */
    private fun sensorListScrollListener() {
        recycler_view_sensor.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                recyclerView: RecyclerView,
                newState: Int
            ) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                // At the end only the left arrow shows, and at the start only the right arrow. In
                // between both are hidden. The end check comes first, so a list too short to
                // scroll shows the left arrow.
                if (isSlideToEnd(recyclerView)) {
                    findViewById<View>(R.id.left_arrow).visibility = View.VISIBLE
                    findViewById<View>(R.id.right_arrow).visibility = View.GONE
                } else if (isSlideToStart(recyclerView)) {
                    findViewById<View>(R.id.left_arrow).visibility = View.GONE
                    findViewById<View>(R.id.right_arrow).visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.left_arrow).visibility = View.GONE
                    findViewById<View>(R.id.right_arrow).visibility = View.GONE
                }
            }
        })
    }

    /**
     * A null Gson result returns without changing anything. Each array in the configuration is
     * optional and fills only its own adapter. Arrays that are missing leave their adapter's
     * earlier data in place.
     */
    private fun updateAdapterData(customDataString: String) {
        val data = Gson().fromJson<CustomConfigData>(customDataString, CustomConfigData::class.java) ?: return
        isRemovePmDro = data.isRemovePmDro
        bigIconUrl = data.bigIconUrl
        data.modeArray?.apply {
            modeAdapter?.setData(this)
        }
        data.sensorArray?.apply {
            sensorAdapter?.setData(this)
            if (this.size > 3) {
                sensorListScrollListener()
            }
        }
        data.switchArray?.apply {
            switchAdapter?.setData(this)
            // Support is only ever switched on. A configuration without the child-lock switch does
            // not reset a flag that an earlier configuration set.
            for (switchData in this) {
                if (switchData.switch == XfjCommand.XFJ_SWITCH_03.command) {
                    isSupportChildLock = true
                }
            }
        }

        data.featureArray?.apply {
            featureAdapter?.setData(this)
        }
        data.windArray?.apply {
            custom_seek_bar.initData(covertWindDataToString(this))
        }
        // A meshCycleTime of 0 keeps the previous divisor, which also avoids dividing by zero in
        // parseMeshCycle.
        if (data.meshCycleTime != 0) {
            msehCycleTime = data.meshCycleTime
        }

        // The seek bar is reset to its first position after the wind names are loaded. The status
        // render later moves it to the device's wind if the mode is manual.
        custom_seek_bar.setProgress(0)
        if (data.isShowSensorProgress) {
            ll_anti_virus.visibility = View.GONE
            // Earlier animators are cancelled before new ones start, so applying the configuration
            // again does not stack pulsing or spinning animations on the same views.
            antiVirusAnimators.forEach { it.cancel() }
            antiVirusAnimators.clear()
            scaleAnim(tv_anti_virus )
            scaleAnim(iv_anti_virus )
            rotateAnim(iv_anti_virus )

            isShowSensorProgress = true
            // The animations run even while ll_anti_virus is hidden. The layout is shown only when
            // the device is both open and online, and later status renders toggle it.
            if (isOpen && isOnline) {
                ll_anti_virus.visibility = View.VISIBLE
            }
        } else {
            ll_anti_virus.visibility = View.GONE
            isShowSensorProgress = false
        }
        sensorAdapter?.setIsShowProgress(data.isShowSensorProgress)

    }

    /**
     * Keeps only each wind entry's name, in order, as the seek bar labels.
     */
    private fun covertWindDataToString(windDataList: List<WindData>): List<String> {
        val stringWindDataList = mutableListOf<String>()
        for (windData in windDataList) {
            stringWindDataList.add(windData.name)
        }
        return stringWindDataList.toList()
    }

    /**
     * isOpen must be updated before rendering, because refreshFeatureStatus and the click guards
     * read this field rather than the status object.
     */
    private fun refreshDeviceStatus(deviceRealStatus: DeviceRealStatus) {
        if (deviceRealStatus.isOpen) {
            isOpen = true
            refreshDeviceOpen(deviceRealStatus)
        } else {
            isOpen = false
            refreshDeviceClose(deviceRealStatus)
        }
    }

    /**
     * Besides building the result, this updates meshPercent and, when child lock is supported,
     * hasChildLock. When the device is on, a missing pattern or wind defaults to "01" and is
     * written back into deviceStatus. When it is off, sensors become "--", mode and wind "00", and
     * brightness and clock 0.
     */
    private fun parseDeviceRealStatus(deviceStatus: DeviceStatus): DeviceRealStatus {
        meshPercent = parseMeshCycle(deviceStatus) //滤网
        if (isSupportChildLock) { //支持童锁功能
            hasChildLock = deviceStatus.childLock == "01"
        }
        return if (deviceStatus.open == "01") {
            val temp = parseTemp(deviceStatus)
            val hump = parseHump(deviceStatus)
            val co2 = parseCO2(deviceStatus)
            val tvoc = parseTVOC(deviceStatus)
            val pm25 = parsePM25(deviceStatus)
            val hcho = parseHCHO(deviceStatus)
            if (deviceStatus.pattern.isNullOrEmpty()) {
                deviceStatus.pattern = "01"
            }
            if (deviceStatus.wind.isNullOrEmpty()) {
                deviceStatus.wind = "01"
            }
            DeviceRealStatus(
                isOnline = isOnline,
                deviceId = deviceInfo.deviceId,
                childLockOpen = hasChildLock,
                deviceName = deviceInfo.deviceName,
                deviceStatus = DeviceStatusUtil.getErrorData(deviceInfo),
                tvoc = tvoc,
                pm25 = pm25,
                co2 = co2,
                formaldehyde = hcho,
                meshCycle = meshPercent,
                isOpen = deviceStatus.open == "01",
                model = deviceStatus.pattern!!,
                wind = deviceStatus.wind!!,
                temp = temp,
                hump = hump,

                negativeIonsOpen = deviceStatus.negativeIonsOpen == "01",
                photocatalystOpen = deviceStatus.photocatalystOpen == "01",
                ozoneOpen = deviceStatus.ozoneOpen == "01",
                nanoWaterIonsOpen = deviceStatus.nanoWaterIonsOpen == "01",
                uvLampOpen = deviceStatus.uvLampOpen == "01",
                electrostaticDustOpen = deviceStatus.electrostaticDustOpen == "01",
                ambientLampOpen = deviceStatus.ambientLampOpen == "01",
                intelligentOpen = deviceStatus.intelligentOpen == "01",
                photosensitiveControlOpen = deviceStatus.photosensitiveControlOpen == "01",
                screenBrightness = deviceStatus.screenBrightness,
                clockStatus = deviceStatus.clockStatus,
                ambientLampBrightness = deviceStatus.ambientLampBrightness
                )
        } else {
            DeviceRealStatus(
                isOnline = isOnline,
                deviceId = deviceInfo.deviceId,
                childLockOpen = hasChildLock,
                deviceName = deviceInfo.deviceName,
                deviceStatus = DeviceStatusUtil.getErrorData(deviceInfo),
                tvoc = "--",
                pm25 = "--",
                co2 = "--",
                formaldehyde = "--",
                meshCycle = meshPercent,
                isOpen = false,
                model = "00",
                wind = "00",
                temp = "--",
                hump = "--",
                negativeIonsOpen = deviceStatus.negativeIonsOpen == "01",
                photocatalystOpen = deviceStatus.photocatalystOpen == "01",
                ozoneOpen = deviceStatus.ozoneOpen == "01",
                nanoWaterIonsOpen = deviceStatus.nanoWaterIonsOpen == "01",
                uvLampOpen = deviceStatus.uvLampOpen == "01",
                electrostaticDustOpen = deviceStatus.electrostaticDustOpen == "01",
                ambientLampOpen = deviceStatus.ambientLampOpen == "01",
                intelligentOpen = deviceStatus.intelligentOpen == "01",
                photosensitiveControlOpen = deviceStatus.photosensitiveControlOpen == "01",
                screenBrightness = 0,
                clockStatus = 0,
                ambientLampBrightness = 0,
                )
        }
    }

    /**
     * Computes meshCycle × 100 ÷ (msehCycleTime × 60), rounded half up to a whole number because
     * the dividend has scale 0. For example, meshCycle 64800 with the default 2160 gives 6480000 ÷
     * 129600 = 50, and meshCycle 1000 gives 0.77, which rounds to 1.
     */
    private fun parseMeshCycle(deviceStatus: DeviceStatus): Int {
        val a = BigDecimal.valueOf((deviceStatus.meshCycle * 100).toLong())
        val cycleTime = BigDecimal.valueOf((msehCycleTime * 60).toLong())
        return a.divide(cycleTime, BigDecimal.ROUND_HALF_UP).toInt()
    }

    /**
     * The raw value is divided by 1000 exactly; division by 1000 always terminates, so no rounding
     * mode is needed. For example, 45 becomes "0.045" and 1000 becomes "1".
     */
    private fun parseHCHO(deviceStatus: DeviceStatus): String {
        val hcho = BigDecimal.valueOf(deviceStatus.formaldehyde.toLong()).divide(BigDecimal.valueOf(1000))
            .toString()
        return if (hcho.isEmpty()) "0" else hcho
    }

    private fun parsePM25(deviceStatus: DeviceStatus): String {
        return deviceStatus.pm25.toString()
    }

    /**
     * A missing TVOC value is treated as the code "01".
     */
    private fun parseTVOC(deviceStatus: DeviceStatus): String {
        val tvoc = deviceStatus.tvoc
        return if (tvoc.isNullOrEmpty()) "01" else tvoc
    }

    private fun parseCO2(deviceStatus: DeviceStatus): String {
        return deviceStatus.co2.toString()
    }

    private fun parseTemp(deviceStatus: DeviceStatus): String {
        return deviceStatus.temperature.toString()
    }

    private fun parseHump(deviceStatus: DeviceStatus): String {
        return deviceStatus.humidity.toString()
    }

    ///////////////////////////////////////////////////////////////////////////
    // 设备在线开机状态
    ///////////////////////////////////////////////////////////////////////////
    @SuppressLint("SetTextI18n")
    private fun refreshDeviceOpen(deviceRealStatus: DeviceRealStatus) {
            // Renders the sections in a fixed order. An exception in any step is only printed, and
            // the steps after it are skipped for that update.
            try {
                if (isShowSensorProgress) {
                    ll_anti_virus.visibility = View.VISIBLE
                    sensorAdapter?.setIsShowProgress(true)
                }
                refreshOtherStatus(deviceRealStatus)
                refreshSensorStatus(deviceRealStatus)
                refreshModeStatus(deviceRealStatus)
                refreshWindStatus(deviceRealStatus)
                refreshSwitchStatus(deviceRealStatus)
                refreshFeatureStatus(deviceRealStatus)
            } catch (e: Exception) {
                e.printStackTrace()
            }
    }

    /**
     * Marks the device online and checks the power switch. When there are no errors, the status
     * line appears only when the filter percentage is 0. When there are errors, it shows the error
     * text.
     */
    @SuppressLint("StringFormatInvalid")
    private fun refreshOtherStatus(deviceRealStatus: DeviceRealStatus) {
        tv_wifi.text = "在线"
        tv_wifi.setTextColor(resources.getColor(R.color.color_brand))
        cb_switch.isChecked = true
        if (deviceInfo.deviceErrorDataList.isNullOrEmpty()) {
            if (deviceRealStatus.meshCycle == 0) {
                tv_status.visibility = View.VISIBLE
                tv_status.text = "请及时更换滤网"
            } else {
                tv_status.visibility = View.INVISIBLE
            }
        } else {
            tv_status.visibility = View.VISIBLE
            tv_status.text = deviceRealStatus.deviceStatus
        }
    }

    /**
     * Rewrites the display value of each known feature item. For example, clockStatus 3 shows a
     * three-hour delay and sets clockIndex to 3, while 0 or less shows a placeholder and sets
     * clockIndex to 0. The history item gets an empty value.
     */
    private fun refreshFeatureStatus(deviceRealStatus: DeviceRealStatus) {
        val featureDataList: MutableList<FeatureData>? = featureAdapter?.dataList
        featureDataList?.apply {
            for (featureData in this) {
                if (featureData.feature == XdjCommand.XDJ_FEATURE_01.command) {
                    featureData.value = "${deviceRealStatus.meshCycle}%"
                } else if (featureData.feature == XdjCommand.XDJ_FEATURE_02.command) {
                    featureData.value = "${deviceRealStatus.screenBrightness}%"
                } else if (featureData.feature == XdjCommand.XDJ_FEATURE_03.command) {
                    if (deviceRealStatus.clockStatus <= 0) {
                        if (isOnline && isOpen) {
                            featureData.value = "暂无"
                        } else {
                            featureData.value = "--"
                        }
                        clockIndex = 0
                    } else {
                        featureData.value = "${deviceRealStatus.clockStatus}小时之后"
                        clockIndex = deviceRealStatus.clockStatus
                    }
                } else if (featureData.feature == XdjCommand.XDJ_FEATURE_04.command) {
                    featureData.value = ""
                }
                featureAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * When the device is on, child lock and negative ions copy their flags, and brightness and
     * ambient light count as on when their level is nonzero. When it is off, all four switches are
     * shown off.
     */
    private fun refreshSwitchStatus(deviceRealStatus: DeviceRealStatus) {
        if (deviceRealStatus.isOpen) {
            val switchDataList = switchAdapter?.getDataList()
            switchDataList?.apply {
                for (switchData in this) {
                    if (switchData.switch == XdjCommand.XDJ_SWITCH_03.command) {
                        switchData.isOpen = deviceRealStatus.childLockOpen //童锁
                    } else if (switchData.switch == XdjCommand.XDJ_SWITCH_04.command) {
                        switchData.isOpen = deviceRealStatus.screenBrightness != 0 //屏幕亮度
                    } else if (switchData.switch == XdjCommand.XDJ_SWITCH_05.command) {
                        switchData.isOpen = deviceRealStatus.negativeIonsOpen //负离子开关
                    } else if (switchData.switch == XdjCommand.XDJ_SWITCH_06.command) {
                        switchData.isOpen = deviceRealStatus.ambientLampBrightness != 0 //光
                    }
                    switchAdapter?.notifyDataSetChanged()
                }
            }
        } else {
            val switchDataList = switchAdapter?.getDataList()
            switchDataList?.apply {
                for (switchData in this) {
                    if (switchData.switch == XdjCommand.XDJ_SWITCH_03.command) {
                        switchData.isOpen = false
                    } else if (switchData.switch == XdjCommand.XDJ_SWITCH_04.command) {
                        switchData.isOpen = false
                    } else if (switchData.switch == XdjCommand.XDJ_SWITCH_05.command) {
                        switchData.isOpen = false
                    } else if (switchData.switch == XdjCommand.XDJ_SWITCH_06.command) {
                        switchData.isOpen = false
                    }
                    switchAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Remembers the wind, reloading the volume when it changes. In manual mode the seek bar moves
     * to the wind parsed as a decimal number minus one, so "03" gives 2. The ion and dot
     * animations are switched so that only one of them runs.
     */
    private fun refreshWindStatus(deviceRealStatus: DeviceRealStatus) {
        if (deviceRealStatus.isOpen) {
            if (currentWind != deviceRealStatus.wind) {
                initFreshAir()
            }
            currentWind = deviceRealStatus.wind
        } else {
            currentWind = "00"
            // "00" parsed as hex minus one evaluates to -1, the same value other paths pass to
            // updateStatus to clear the mode highlight.
            modeAdapter?.updateStatus("00".toInt(16) - 1)
        }
        if (deviceRealStatus.model.toUpperCase(Locale.ROOT) == XdjCommand.XDJ_MODE_FF.command) {
            custom_seek_bar.setProgress(deviceRealStatus.wind.toInt() - 1)
        }

        if (deviceRealStatus.negativeIonsOpen) { //负离子开关
            ion_view.setIsClearIon(false)
            if (!ion_view.isStartAnimator()) {
                ion_view.startAnimator()
            }
            dot_view.setIsClearDot(true)
            if (dot_view.isStartAnimator()) {
                dot_view.stopAnimator()
            }

        } else {
            if (ion_view.isStartAnimator()) {
                ion_view.setIsClearIon(true)
                ion_view.stopAnimator()
            }
            dot_view.setIsClearDot(false)
            if (!dot_view.isStartAnimator()) {
                // The dot animation speed is ten times the wind value, so wind "04" starts it at
                // 40. If it is already running, it is stopped and started again so the new speed
                // applies.
                dot_view.startAnimator(deviceRealStatus.wind.toInt() * 10)
            } else {
                dot_view.stopAnimator()
                dot_view.startAnimator(deviceRealStatus.wind.toInt() * 10)
            }
        }
        val animationSpeed = getAnimationSpeed(deviceRealStatus)
        // circle_view is restarted only when the speed actually changes. Status updates that keep
        // the same wind leave the running animation alone.
        if (currentSpeed == animationSpeed) {
            return
        }
        currentSpeed = animationSpeed
        if (circle_view.isStartAnimator()) {
            circle_view.stopAnimator()
            circle_view.startAnimator(animationSpeed)
        } else {
            circle_view.startAnimator(animationSpeed)
        }
    }

    /**
     * Maps each wind code to a circle speed, from 1600 for XDJ_WIND_00 down to 400 for
     * XDJ_WIND_06, with 1500 for any unknown code.
     */
    private fun getAnimationSpeed(deviceRealStatus: DeviceRealStatus) =
        when (deviceRealStatus.wind) {
            XdjCommand.XDJ_WIND_00.command -> {
                1600
            }
            XdjCommand.XDJ_WIND_01.command -> {
                1400
            }
            XdjCommand.XDJ_WIND_02.command -> {
                1200
            }
            XdjCommand.XDJ_WIND_03.command -> {
                1000
            }
            XdjCommand.XDJ_WIND_04.command -> {
                800
            }
            XdjCommand.XDJ_WIND_05.command -> {
                600
            }
            XdjCommand.XDJ_WIND_06.command -> {
                400
            }
            else -> 1500
        }

    /**
     * Mode "00", which is what a closed device parses to, clears the highlight and hides the wind
     * row. Otherwise every list entry whose mode equals the reported one, ignoring case, is
     * highlighted. The wind row is shown only for the manual mode, and the same visibility is set
     * on each pass of the loop.
     */
    private fun refreshModeStatus(deviceRealStatus: DeviceRealStatus) {
        val modeDataList: MutableList<ModeData> = modeAdapter?.dataList ?: return
        if (modeDataList.isNullOrEmpty()) {
            return
        }

        if (deviceRealStatus.model == "00") {
            modeAdapter?.updateStatus(-1)
            findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
            return
        }

        for ((index, modeData) in modeDataList.withIndex()) {
            if (modeData.mode.equals(deviceRealStatus.model, ignoreCase = true)) {
                modeAdapter?.updateStatus(index)
            }
            if (deviceRealStatus.model.toUpperCase(Locale.ROOT) == XdjCommand.XDJ_MODE_FF.command) { //手动模式
                findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
            }
        }
    }

    /**
     * Copies the current readings into each known sensor item; when the device is off, every value
     * becomes "--". The TVOC item's level is the TVOC code parsed as a number. XDJ_SENSOR_08 turns
     * the PM2.5 reading into a label and a level.
     */
    private fun refreshSensorStatus(deviceRealStatus: DeviceRealStatus) {
        val sensorDataList = sensorAdapter?.getDataList()
        sensorDataList?.apply {
            for (sensorData in this) {
                if (sensorData.sensor == XdjCommand.XDJ_SENSOR_00.command) {
                    sensorData.value = getTVOCLevel(deviceRealStatus)
                    if (sensorData.value == "--") sensorData.level = 0
                    else sensorData.level = deviceRealStatus.tvoc.toInt()
                } else if (sensorData.sensor == XdjCommand.XDJ_SENSOR_01.command) {
                    if (deviceRealStatus.isOpen) { //pM2.5
                        sensorData.value = deviceRealStatus.pm25
                    } else {
                        sensorData.value = "--"
                    }
                } else if (sensorData.sensor == XdjCommand.XDJ_SENSOR_02.command) {
                    if (deviceRealStatus.isOpen) {
                        sensorData.value = deviceRealStatus.co2 //co2
                    } else {
                        sensorData.value = "--"
                    }

                } else if (sensorData.sensor == XdjCommand.XDJ_SENSOR_03.command) {
                    if (deviceRealStatus.isOpen) {
                        sensorData.value = deviceRealStatus.formaldehyde  //甲醛
                    } else {
                        sensorData.value = "--"
                    }
                } else if (sensorData.sensor == XdjCommand.XDJ_SENSOR_04.command) { //温度
                    if (deviceRealStatus.isOpen) {
                        sensorData.value = deviceRealStatus.temp
                    } else {
                        sensorData.value = "--"
                    }

                } else if (sensorData.sensor == XdjCommand.XDJ_SENSOR_05.command) { //湿度
                    if (deviceRealStatus.isOpen) {
                        sensorData.value = deviceRealStatus.hump
                    } else {
                        sensorData.value = "--"
                    }
                } else if (sensorData.sensor == XdjCommand.XDJ_SENSOR_08.command) {
                    if (deviceRealStatus.isOpen) {
                        sensorData.value = get08Value(deviceRealStatus.pm25)
                        sensorData.level = get08Level(deviceRealStatus.pm25)
                    } else {
                        sensorData.value = "--"
                    }
                }
                sensorAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Returns 1 below 150, 2 below 500, and 3 otherwise. For example, 320 gives 2. A reading that
     * does not parse as a number, such as "--", gives 0.
     */
    private fun get08Level(pm25: String): Int {
        try {
            val pm25Int = pm25.toInt()
            return if (pm25Int < 150) {
                1
            } else if (pm25Int < 500) {
                2
            } else {
                3
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * Uses the same thresholds as get08Level to choose one of three labels. A reading that does
     * not parse is returned unchanged.
     */
    private fun get08Value(pm25: String): String {
        try {
            val pm25Int = pm25.toInt()
            return if (pm25Int < 150) {
                "优秀"
            } else if (pm25Int < 500) {
                "良好"
            } else {
                "一般"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return pm25
    }

    /**
     * Besides returning the label, this recolours card_color for the three TVOC codes. An unknown
     * code, or a device that is off, returns "--" and leaves the colour as it is.
     */
    private fun getTVOCLevel(deviceRealStatus: DeviceRealStatus): String {
        if (!deviceRealStatus.isOpen) {
            return "--"
        }
        return when (deviceRealStatus.tvoc) {
            XdjCommand.XDJ_TVOC_01.command -> {
                card_color.setCardBackgroundColor(Color.parseColor("#3CCB85"))
                "清新"
            }
            XdjCommand.XDJ_TVOC_02.command -> {
                card_color.setCardBackgroundColor(Color.parseColor("#FFC400"))
                "良好"
            }
            XdjCommand.XDJ_TVOC_03.command -> {
                card_color.setCardBackgroundColor(Color.parseColor("#FF5F59"))
                "污浊"
            }
            else -> "--"
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 设备在线关机状态
    ///////////////////////////////////////////////////////////////////////////
    private fun refreshDeviceClose(deviceRealStatus: DeviceRealStatus) {
        // Unlike the open render, this skips refreshOtherStatus and sets the online text itself.
        // The stops come after refreshWindStatus because that call may start the dot animation
        // from the negative-ion flag. Resetting currentSpeed to 0 makes the next open status
        // restart circle_view.
        try {
            if (isShowSensorProgress) {
                ll_anti_virus.visibility = View.GONE
                sensorAdapter?.setIsShowProgress(false)
            }
            refreshSensorStatus(deviceRealStatus)
            refreshModeStatus(deviceRealStatus)
            refreshWindStatus(deviceRealStatus)
            refreshSwitchStatus(deviceRealStatus)
            refreshFeatureStatus(deviceRealStatus)
            tv_wifi.text = "在线"
            tv_wifi.setTextColor(resources.getColor(R.color.color_brand))
            //添加网络切换状态
            getNetworkDataInfo()
            cb_switch.isChecked = false
            if (circle_view.isStartAnimator()) {
                circle_view.stopAnimator()
            }

            if (ion_view.isStartAnimator()) {
                ion_view.setIsClearIon(true)
                ion_view.stopAnimator()
            }

            if (dot_view.isStartAnimator()) {
                dot_view.setIsClearDot(true)
                dot_view.stopAnimator()
            }
            card_color.setCardBackgroundColor(Color.parseColor("#838A9D"))
            tv_volume.text = "0"
            currentSpeed = 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // 设备在离线状态
    ///////////////////////////////////////////////////////////////////////////
    @SuppressLint("SetTextI18n")
    private fun refreshDeviceOffline() {
        // Works without a parsed status. It blanks every sensor value, turns every switch off,
        // empties the filter value, stops all three animations, shows the offline text and grey
        // signal icon, and clears the mode highlight.
        try {
            if (isShowSensorProgress) {
                ll_anti_virus.visibility = View.GONE
                sensorAdapter?.setIsShowProgress(false)
            }
            val sensorDataList = sensorAdapter?.getDataList()
            sensorDataList?.apply {
                for (sensorData in this) {
                    sensorData.value = "--"
                    sensorAdapter?.notifyDataSetChanged()
                }
            }
            val switchDataList = switchAdapter?.getDataList()
            switchDataList?.apply {
                for (switchData in this) {
                    switchData.isOpen = false
                    switchAdapter?.notifyDataSetChanged()
                }
            }
            featureAdapter?.setMeshValueIsEmpty()
            if (circle_view.isStartAnimator()) {
                circle_view.stopAnimator()
            }

            if (ion_view.isStartAnimator()) {
                ion_view.setIsClearIon(true)
                ion_view.stopAnimator()
            }
            if (dot_view.isStartAnimator()) {
                dot_view.setIsClearDot(true)
                dot_view.stopAnimator()
            }
            tv_wifi.text = "离线"
            tv_wifi.setTextColor(resources.getColor(R.color.color_hint))

            if (deviceInfo.netType == NETWORK_4G.networkType) {
                iv_wifi_status.setImageResource(R.drawable.ic_4g_0)
            } else if (deviceInfo.netType == NETWORK_WIFI.networkType) {
                iv_wifi_status.setImageResource(R.drawable.ic_wifi_gray1)
            }
            modeAdapter?.updateStatus(-1)
            cb_switch.isChecked = false
            card_color.setCardBackgroundColor(Color.parseColor("#A6AAB8"))
            tv_volume.text = "0"
            currentSpeed = 0
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //点击事件
    ///////////////////////////////////////////////////////////////////////////
    fun showSelectDelayedDialog() {
        // The current delay in hours is passed as text, so the dialog opens on the delay the
        // device last reported.
        val delayedDialog = DelayedBottomDialog(this, clockIndex.toString())
        delayedDialog.setOnItemClickListener(DelayedConfirmListener(this))
        delayedDialog.show()
    }

    fun showSelectLightDialog() {
        // The light dialog always opens with 0 as its initial value.
        val lightBottomDialog = LightBottomDialog(this, 0)
        lightBottomDialog.setOnItemClickListener(LightConfirmListener(this))
        lightBottomDialog.show()
    }

    /**
     * Converts a zero-based seek position into a wind code by adding one and putting a "0" in
     * front. For example, 0 gives "01" and 5 gives "06"; the result has two characters only while
     * progress is at most 8.
     */
    private fun covertProgressToWind(progress: Int): String {
        val windValue = progress + 1
        return "0$windValue"
    }

    /**
     * Shows loading until the command's result arrives. A true result changes nothing here,
     * because the new state comes through status fetches or MQTT. False shows a network error. Any
     * other result, including null, renders the device as offline and unchecks the power switch.
     */
    fun sendCommand(command: String) {
        showLoading()
        viewModel.sendCommand(deviceInfo.deviceId, command).observe(this, Observer {
            hideLoading()
            when (it) {
                true -> {
                }
                false -> {
                    this.showToast("网络错误")
                }
                else -> {
                    refreshDeviceOffline()
                    this.showToast("设备已离线")
                    cb_switch.isChecked = false
                }
            }
        })
    }

    ///////////////////////////////////////////////////////////////////////////
    // 生命周期 （MQTT 监听）
    ///////////////////////////////////////////////////////////////////////////
    override fun onPostResume() {
        // Registered in onPostResume and removed in onPause, so MQTT updates reach this screen
        // only while it is in the foreground.
        super.onPostResume()
        MqttMessageParser.registerMqttMessageListener(this)
    }

    override fun onPause() {
        super.onPause()
        // Stopping the circle here is undone in onRestart, which restarts it from currentSpeed if
        // the device was open.
        if (circle_view.isStartAnimator()) {
            circle_view.stopAnimator()
        }
        MqttMessageParser.unregisterMqttMessageListener(this)
    }

    override fun onDestroy() {
        // Cancels the anti-virus animators before the views are torn down, so none of them keep
        // running against a destroyed activity.
        antiVirusAnimators.forEach { it.cancel() }
        antiVirusAnimators.clear()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // An unbind result passes isRefresh back to the caller and finishes this screen. A result
        // flag reloads the device through DeviceDetailObserver. Both extras default to false when
        // missing.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val unBind = data?.getBooleanExtra("isUnbind", false) ?: false
            if (unBind) {
                val intent = Intent()
                intent.putExtra("isRefresh", true)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

            val result = data?.getBooleanExtra("result", false) ?: false
            if (result) {
                updateDevice()
            }
        }
    }

    private fun updateDevice() {
        viewModel.getUserDevice(deviceInfo.deviceId)
            .observe(this, DeviceDetailObserver(this))
    }

    ///////////////////////////////////////////////////////////////////////////
    // 回退页面
    ///////////////////////////////////////////////////////////////////////////
    override fun onBackPressed() {
        // The caller always receives isRefresh true, whatever happened on this screen.
        val intent = Intent()
        intent.putExtra("isRefresh", true)
        setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Mqtt 监听
    ///////////////////////////////////////////////////////////////////////////

    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
        // Patches the shared status in place. open, pattern and wind change only when the message
        // carries a non-empty value, while every other field is overwritten. The filter percentage
        // uses the same formula as parseMeshCycle but leaves meshPercent as it was.
        // refreshDeviceStatus then updates isOpen and renders everything again.
        if (deviceInfo.deviceId == mqttDeviceStatus.deviceId) {
            if (deviceRealStatus == null) {
                return
            }
            if (mqttDeviceStatus.open.isNullOrEmpty().not()) {
                deviceRealStatus?.isOpen = mqttDeviceStatus.open == "01"
            }
            if (!mqttDeviceStatus.pattern.isNullOrEmpty()) {
                deviceRealStatus?.model = mqttDeviceStatus.pattern
            }
            if (!mqttDeviceStatus.wind.isNullOrEmpty()) {
                deviceRealStatus?.wind = mqttDeviceStatus.wind
            }
            // For example, a meshCycle of 129600 with the default 2160 gives 12960000 ÷ 129600 =
            // 100.
            val a = BigDecimal.valueOf((mqttDeviceStatus.meshCycle * 100).toLong())
            val cycleTime = BigDecimal.valueOf((msehCycleTime * 60).toLong())
            deviceRealStatus?.meshCycle =
                a.divide(cycleTime, BigDecimal.ROUND_HALF_UP).toInt()
            deviceRealStatus?.clockStatus = mqttDeviceStatus.clockStatus
            deviceRealStatus?.screenBrightness = mqttDeviceStatus.screenBrightness
            deviceRealStatus?.ambientLampBrightness = mqttDeviceStatus.ambientLampBrightness
            if (isSupportChildLock) {
                hasChildLock = mqttDeviceStatus.childLock == "01"
                deviceRealStatus?.childLockOpen = hasChildLock
            }
            deviceRealStatus?.negativeIonsOpen = mqttDeviceStatus.negativeIonsOpen == "01"
            deviceRealStatus?.photocatalystOpen = mqttDeviceStatus.photocatalystOpen == "01"
            deviceRealStatus?.ozoneOpen = mqttDeviceStatus.ozoneOpen == "01"
            deviceRealStatus?.nanoWaterIonsOpen = mqttDeviceStatus.nanoWaterIonsOpen == "01"
            deviceRealStatus?.uvLampOpen = mqttDeviceStatus.uvLampOpen == "01"
            deviceRealStatus?.electrostaticDustOpen = mqttDeviceStatus.electrostaticDustOpen == "01"
            deviceRealStatus?.ambientLampOpen = mqttDeviceStatus.ambientLampOpen == "01"
            deviceRealStatus?.intelligentOpen = mqttDeviceStatus.intelligentOpen == "01"
            deviceRealStatus?.photosensitiveControlOpen = mqttDeviceStatus.photosensitiveControlOpen == "01"
            deviceRealStatus!!.run { refreshDeviceStatus(this) }
        }
    }

    /**
     * Sensor readings overwrite the stored ones. TVOC is kept when the message omits it.
     * Formaldehyde is divided by 1000 exactly, as in parseHCHO, and the whole page renders again.
     */
    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
        if (deviceInfo.deviceId == mqttDeviceSensor.deviceId) {
            if (deviceRealStatus == null) {
                return
            }
            if (!mqttDeviceSensor.tvoc.isNullOrEmpty()) {
                deviceRealStatus?.tvoc = mqttDeviceSensor.tvoc
            }
            deviceRealStatus?.pm25 = mqttDeviceSensor.pm25.toString()
            deviceRealStatus?.co2 = mqttDeviceSensor.co2.toString()
            deviceRealStatus?.temp = mqttDeviceSensor.temperature.toString()
            deviceRealStatus?.hump = mqttDeviceSensor.humidity.toString()
            deviceRealStatus?.formaldehyde =
                BigDecimal.valueOf(mqttDeviceSensor.formaldehyde.toLong())
                    .divide(BigDecimal.valueOf(1000))
                    .toString()
            deviceRealStatus!!.run { refreshDeviceStatus(this) }
        }
    }

    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {
        if (deviceInfo.deviceId == mqttDeviceOnline.deviceId) {
            refreshDeviceOnlineStatus(mqttDeviceOnline)
        }
    }

    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {
        if (deviceInfo.deviceId == mqttDeviceError.deviceId) {
            refreshDeviceErrorStatus(mqttDeviceError)
        }
    }

    /**
     * Share, add and reply messages are only logged; they do not change this screen.
     */
    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {
        LogUtil.d("mqttSystemShareMsg: $mqttSystemShareMsg")
    }

    /**
     * Only a delete for this device opens the dialog; other deletes are only logged.
     */
    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {
        LogUtil.d("mqttSystemDeleteMsg: $mqttSystemDeleteMsg")
        if (mqttSystemDeleteMsg.deviceId == deviceInfo.deviceId) {
            showCustomDialog("当前设备已被删除", true)
        }

    }

    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {
        LogUtil.d("mqttSystemAddMsg: $mqttSystemAddMsg")
    }


    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {
        LogUtil.d("mqttSystemReplyMsg: $mqttSystemReplyMsg")
    }

    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {

    }

    /**
     * Status "01" adds an error unless an entry with the same code already exists. Status "00"
     * with no code clears the list; with a code, it removes the first match and breaks right away,
     * because continuing the loop after remove would modify the list during iteration. The error
     * flag and the status line are then recomputed.
     */
    private fun refreshDeviceErrorStatus(mqttDeviceError: MqttDeviceError) {
        if (mqttDeviceError.deviceId == deviceInfo.deviceId) {
            if (deviceInfo.deviceErrorDataList == null) {
                deviceInfo.deviceErrorDataList = ArrayList()
                if (mqttDeviceError.status == "01") {
                    deviceInfo.deviceErrorDataList!!.add(mqttDeviceError)
                }
            } else {
                if (deviceInfo.deviceErrorDataList!!.isEmpty()) {
                    if (mqttDeviceError.status == "01") {
                        deviceInfo.deviceErrorDataList!!.add(mqttDeviceError)
                    }
                } else {
                    if (mqttDeviceError.status == "00") {
                        if (mqttDeviceError.code.isNullOrEmpty()) {
                            deviceInfo.deviceErrorDataList?.clear()
                        } else {
                            for (errorBean in deviceInfo.deviceErrorDataList!!) {
                                if (errorBean.code == mqttDeviceError.code) {
                                    deviceInfo.deviceErrorDataList!!.remove(errorBean)
                                    break
                                }
                            }
                        }
                    } else if (mqttDeviceError.status == "01") {
                        var isAdded = false
                        for (errorBean in deviceInfo.deviceErrorDataList!!) {
                            if (errorBean.code == mqttDeviceError.code) {
                                isAdded = true
                                break
                            }
                        }

                        if (isAdded.not()) {
                            deviceInfo.deviceErrorDataList!!.add(mqttDeviceError)
                        }
                    }
                }
            }
        }

        hasDeviceErrorLevelHigh =
            DeviceStatusUtil.hasDeviceErrorLevelHigh(deviceInfo.deviceType, deviceInfo.deviceErrorDataList)

        if (deviceInfo.deviceErrorDataList.isNullOrEmpty()) {
            tv_status.visibility = View.INVISIBLE
        } else {
            tv_status.visibility = View.VISIBLE
            tv_status.text = DeviceStatusUtil.getErrorData(deviceInfo)
        }
    }

    /**
     * "00" marks the device offline and renders that state. "10" marks it online and fetches a
     * fresh status, which renders again and then refines the fixed WiFi icon from the reported
     * signal level. Any other status code is ignored.
     */
    private fun refreshDeviceOnlineStatus(it: MqttDeviceOnline) {
        if (it.deviceId == deviceInfo.deviceId) {
            if (it.status == "00") {
                isOnline = false
                refreshDeviceOffline()
            } else if (it.status == "10") {
                isOnline = true
                iv_wifi_status.setImageResource(R.drawable.ic_wifi_3)
                getDeviceStatus()
            }
        }
    }

}
