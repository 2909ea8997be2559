/*
 * Shows and controls one device that reports air sensor readings, modes, wind levels and a filter
 * cycle, using DeviceViewModel LiveData requests together with pushed MQTT messages. onCreate
 * reads the DeviceInfo extra and seeds isOnline and isOpen, then builds the adapters; the model
 * config observer fills them and calls initView, which fetches the live status when the device is
 * online. That status is parsed once into deviceRealStatus, the shared state that later MQTT
 * status and sensor messages patch before calling refreshDeviceStatus, which branches into the
 * open or closed refresh. User actions pass guards on isOnline, isOpen, hasChildLock and
 * hasDeviceErrorLevelHigh before sendCommand, and MQTT messages are only received between
 * onPostResume and onPause.
 */
package com.pelsavio.xfj.device.control.jhq

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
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
import com.pelsavio.xfj.common.enums.NetworkType
import com.pelsavio.xfj.common.enums.command.JhqCommand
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
import com.pelsavio.xfj.device.model.AirHistory
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceRealStatus
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.FeatureData
import com.pelsavio.xfj.device.model.ModeData
import com.pelsavio.xfj.device.model.NetworkDataInfo2
import com.pelsavio.xfj.device.model.SensorData
import com.pelsavio.xfj.device.model.SubTypeData
import com.pelsavio.xfj.device.model.SwitchData
import com.pelsavio.xfj.device.model.WindData
import com.pelsavio.xfj.ui.view.CustomSeekBar
import com.pelsavio.xfj.ui.view.Oval.DotView
import com.pelsavio.xfj.ui.view.Oval.IonView
import com.pelsavio.xfj.ui.view.Oval.OvalView
import com.pelsavio.xfj.ui.web.WebActivity
import com.google.gson.Gson

import java.math.BigDecimal
import java.math.RoundingMode

import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * As an IMqttMessageListener it receives every message MqttMessageParser dispatches; each device
 * handler compares the message deviceId with deviceInfo.deviceId before touching any state, so
 * messages for other devices are dropped.
 */
class JhqDeviceActivity : BaseMqttActivity(), IMqttMessageListener {

    /**
     * Assigned at the top of onCreate, before any init method runs, because each of those methods
     * observes a LiveData obtained from it.
     */
    lateinit var viewModel: DeviceViewModel
    /**
     * Comes from the required "deviceInfo" intent extra; the non-null cast in onCreate fails if
     * the extra is absent. The error list inside it is edited in place by
     * refreshDeviceErrorStatus.
     */
    private lateinit var deviceInfo: DeviceInfo
    /**
     * Stays null until the first getDeviceStatus result arrives; the MQTT status and sensor
     * handlers return early while it is null, so pushes before that first fetch are not applied.
     */
    private var deviceRealStatus: DeviceRealStatus? = null

    private var sensorAdapter: JhqSensorAdapter? = null
    private var modeAdapter: JhqModeAdapter? = null
    private var switchAdapter: JhqSwitchAdapter? = null
    private var featureAdapter: JhqFeatureAdapter? = null

    /**
     * isOnline and isOpen start from the codes in deviceInfo, then are overwritten by parsed
     * status, MQTT online messages and refreshDeviceStatus; every click guard reads them.
     */
    private var isOnline = false
    private var isOpen = false
    private var hasDeviceErrorLevelHigh = false
    /**
     * Only changed while isSupportChildLock is true, so for a model without the child lock switch
     * it stays false and never blocks an action.
     */
    private var hasChildLock = false
    /**
     * Copied from the model config; when true, tapping the "01" sensor does not open the PM page.
     */
    private var isRemovePmDro = false
    /**
     * Set from the config; the open, closed and offline refreshes use it to decide whether to
     * touch the anti-virus panel and the sensor progress display.
     */
    private var isShowSensorProgress = false
    private var isSupportChildLock = false
    /**
     * Last wind code from an open status, compared on each refresh to decide whether the fresh air
     * volume must be reloaded; the seek bar guard parses it as hex to restore the slider.
     */
    private var currentWind = JhqCommand.JHQ_WIND_01.command
    /**
     * Recomputed by parseDeviceRealStatus and forwarded to ResetScreenActivity.
     */
    private var meshPercent = 0
    /**
     * Last speed given to the oval animation; set to 0 by the closed and offline refreshes so the
     * next open status differs from it and restarts the animation.
     */
    private var currentSpeed = 0
    /**
     * Divisor base for the filter percentage; a nonzero meshCycleTime in the model config replaces
     * it.
     */
    private var msehCycleTime = 2160
    private var bigIconUrl: String? = null
    /**
     * Holds every endless animator started by scaleAnim and rotateAnim so onDestroy can cancel
     * them.
     */
    private val infiniteAnimators = ArrayList<Animator>()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_device_jhq)
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]

        // Must be read before isOnline and isOpen are derived from it just below.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        DiStatusBar.setStatusBar(this, false, Color.TRANSPARENT, true)
        findViewById<OvalView>(R.id.circle_view).setCircleRatio(1.2f)

        // "10" is the online code and "01" the open code, the same values the MQTT handlers and
        // parseDeviceRealStatus test.
        isOnline = (deviceInfo.online == "10")
        isOpen = (deviceInfo.open == "01")

        // Runs before initRecyclerView, but a LiveData observer only receives values once the
        // activity is started, after onCreate has created the adapters; updateAdapterData still
        // null-checks each adapter.
        initModelCustomData()
        initNav()
        initRecyclerView()
        initEvent()
        initFreshAir()
    }

    /**
     * The list handed to BaseMqttActivity holds just this device's id.
     */
    override fun getDeviceList(): MutableList<String> {
        return mutableListOf(deviceInfo.deviceId)
    }

    /**
     * Pulses the view to 80% and back, forever. It is cancelled only in onDestroy, so calling it
     * twice on a view starts two animators.
     */
    private fun scaleAnim(view: View?) {
        // Both axes share one AnimatorSet duration of 2500 ms, so they scale in step.
        val animatorSet = AnimatorSet()
        val objectAnimatorX =
            ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.8f, 1.0f)
        val objectAnimatorY =
            ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.8f, 1.0f)
        objectAnimatorX.repeatCount = ObjectAnimator.INFINITE
        objectAnimatorY.repeatCount = ObjectAnimator.INFINITE
        animatorSet.duration = 2500
        animatorSet.play(objectAnimatorX).with(objectAnimatorY)
        animatorSet.start()
        infiniteAnimators.add(animatorSet)
    }

    /**
     * Spins the view from 0 to 359 degrees every 4000 ms with a linear interpolator and restart
     * mode, forever; like scaleAnim it is only cancelled through infiniteAnimators in onDestroy.
     */
    private fun rotateAnim(view: View?) {
        val animation =
            ObjectAnimator.ofFloat(view, "rotation", 0.0f, 359.0f)
        animation.repeatCount = ObjectAnimator.INFINITE
        animation.repeatMode = ObjectAnimator.RESTART
        animation.interpolator = LinearInterpolator()
        animation.duration = 4000
        animation.start()
        infiniteAnimators.add(animation)
    }

    /**
     * 获取净化量当前值
     */
    private fun initFreshAir() {
        // Called from onCreate, onRestart and refreshWindStatus when the wind level changes; a
        // null result leaves the previous tv_volume text, and the closed and offline refreshes set
        // it to "0".
        viewModel.currentFreshAirVolume(deviceInfo.deviceId)
            .observe(this, object : Observer<AirHistory?> {
                override fun onChanged(it: AirHistory?) {
                    if (it != null) {
                        val tvVolume = findViewById<TextView>(R.id.tv_volume)
                        tvVolume.text = it.volume.toString()
                    }
                }
            })
    }

    /**
     * The nav listener routes back presses through onBackPressed so the "isRefresh" result is set
     * on this path too.
     */
    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).title = deviceInfo.deviceName
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTextColor(
            Color.WHITE
        )
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new_white)
        findViewById<DiNavigationBar>(R.id.nav_bar).setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Reloads the volume and restarts the oval animation that onPause stopped, at the last
     * currentSpeed, but only when the last known status is open.
     */
    override fun onRestart() {
        super.onRestart()
        initFreshAir()
        if (deviceRealStatus == null) return
        if (deviceRealStatus!!.isOpen) {
            if (!findViewById<OvalView>(R.id.circle_view).isStartAnimator) {
                findViewById<OvalView>(R.id.circle_view).startAnimator(currentSpeed)
            }
        }
    }

    /**
     * Called from the model config observer after the adapters have their data, so a status
     * arriving afterwards finds rows to fill. Online shows the network icon and fetches status;
     * offline shows the grey icon and clears the UI without fetching.
     */
    private fun initView() {
        if (isOnline) {
            if (deviceInfo.netType == NetworkType.NETWORK_4G.networkType) {
                findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_3)
            } else if (deviceInfo.netType == NetworkType.NETWORK_WIFI.networkType) {
                findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_blue)
            }
            getDeviceStatus()
        } else {
            if (deviceInfo.netType == NetworkType.NETWORK_4G.networkType) {
                findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_0)
            } else if (deviceInfo.netType == NetworkType.NETWORK_WIFI.networkType) {
                findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_gray1)
            }
            refreshDeviceOffline()
        }

        // This is evaluated from the error list loaded with deviceInfo, and again on each MQTT
        // error message.
        hasDeviceErrorLevelHigh = DeviceStatusUtil.hasDeviceErrorLevelHigh(
            deviceInfo.deviceType,
            deviceInfo.deviceErrorDataList
        )
    }

    /**
     * Also called when an MQTT online message arrives. A result whose deviceId differs from this
     * device is ignored; a match is parsed into deviceRealStatus, rendered, and then the network
     * info is fetched to replace the icon with a signal-level one.
     */
    private fun getDeviceStatus() {
        viewModel.getDeviceStatus(deviceInfo.deviceId).observe(this, object : Observer<DeviceStatus?> {
                override fun onChanged(it: DeviceStatus?) {
                    if (it != null && deviceInfo.deviceId == it.deviceId) {
                        deviceRealStatus = parseDeviceRealStatus(it)
                        deviceRealStatus?.let { realStatus ->
                            refreshDeviceStatus(realStatus)
                        }
                        getNetworkDataInfo()
                    }
                }
            })
    }

    private fun initRecyclerView() {
        val rvSensor = findViewById<RecyclerView>(R.id.recycler_view_sensor)
        rvSensor.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // The sensor click only opens detail pages: sensor "01" goes to the PM page unless
        // isRemovePmDro is set, "03" to the formaldehyde page, and any other sensor does nothing.
        sensorAdapter = JhqSensorAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view_sensor).adapter = sensorAdapter
        sensorAdapter?.setOnItemClickListener(object : JhqSensorAdapter.OnItemClickListener {
                override fun onClick(position: Int, data: SensorData) {
                    if (!isOnline) {
                        showToast("设备已离线")
                        return
                    }
                    if (data.sensor == "01") {
                        if (isRemovePmDro) return
                        skipToPMPage()
                    } else if (data.sensor == "03") {
                        skipToFormaldehydePage()
                    }
                }
            })

        val rvMode = findViewById<RecyclerView>(R.id.recycler_view_mode)
        rvMode.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        modeAdapter = JhqModeAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view_mode).adapter = modeAdapter
        // Guards run in a fixed order. Offline or closed clears the selection with -1, while child
        // lock or a high-level error restores previousPosition, so a blocked tap never leaves the
        // tapped item selected.
        modeAdapter?.setOnItemClickListener(object : JhqModeAdapter.OnItemClickListener {
                override fun onClick(
                    position: Int,
                    previousPosition: Int,
                    data: ModeData
                ) {
                    if (!isOnline) {
                        showToast("设备已离线")
                        modeAdapter?.updateStatus(-1)
                        return
                    }
                    if (!isOpen) {
                        showToast("设备已关机")
                        modeAdapter?.updateStatus(-1)
                        return
                    }
                    if (hasChildLock) {
                        showToast("童锁已打开")
                        modeAdapter?.updateStatus(previousPosition)
                        return
                    }
                    if (hasDeviceErrorLevelHigh) {
                        showToast(DeviceStatusUtil.getErrorData(deviceInfo))
                        modeAdapter?.updateStatus(previousPosition)
                        return
                    }
                    // Each command is JHQ_CMD_02 followed by the mode code and a wind code. Only
                    // the FF comparison is upper-cased and shows the wind panel; the other modes
                    // hide it, and MODE_03 is sent with WIND_06 while every other listed mode uses
                    // WIND_01.
                    if (data.mode?.uppercase() == JhqCommand.JHQ_MODE_FF.command) {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.VISIBLE
                        sendCommand(
                            JhqCommand.JHQ_CMD_02.command +
                                    data.mode +
                                    JhqCommand.JHQ_WIND_01.command
                        )
                    } else if (data.mode == JhqCommand.JHQ_MODE_01.command) {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
                        sendCommand(
                            JhqCommand.JHQ_CMD_02.command +
                                    data.mode +
                                    JhqCommand.JHQ_WIND_01.command
                        )
                    } else if (data.mode == JhqCommand.JHQ_MODE_02.command) {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
                        sendCommand(
                            JhqCommand.JHQ_CMD_02.command +
                                    data.mode +
                                    JhqCommand.JHQ_WIND_01.command
                        )
                    } else if (data.mode == JhqCommand.JHQ_MODE_03.command) {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
                        sendCommand(
                            JhqCommand.JHQ_CMD_02.command +
                                    data.mode +
                                    JhqCommand.JHQ_WIND_06.command
                        )
                    } else if (data.mode == JhqCommand.JHQ_MODE_04.command) {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
                        sendCommand(
                            JhqCommand.JHQ_CMD_02.command +
                                    data.mode +
                                    JhqCommand.JHQ_WIND_01.command
                        )
                    } else if (data.mode == JhqCommand.JHQ_MODE_05.command) {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
                        sendCommand(
                            JhqCommand.JHQ_CMD_02.command +
                                    data.mode +
                                    JhqCommand.JHQ_WIND_01.command
                        )
                    } else if (data.mode == JhqCommand.JHQ_MODE_06.command) {
                        findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
                        sendCommand(
                            JhqCommand.JHQ_CMD_02.command +
                                    data.mode +
                                    JhqCommand.JHQ_WIND_01.command
                        )
                    }
                    // The tapped mode is selected locally without waiting for the device; a mode
                    // matching no branch sends nothing yet is still selected, and
                    // refreshModeStatus resyncs the selection from the next status.
                    modeAdapter?.updateStatus(position)
                }
            })
        findViewById<CustomSeekBar>(R.id.custom_seek_bar).setResponseOnTouch(
            object : CustomSeekBar.ResponseOnTouch {
                // Sliding always sends the FF mode with the wind derived from the slider position,
                // so moving the slider puts the device into the mode whose wind panel holds the
                // slider.
                override fun onTouchResponse(progress: Int) {
                    if (!isOnline) {
                        showToast("设备已离线")
                        modeAdapter?.updateStatus(-1)
                        return
                    }
                    if (!isOpen) {
                        showToast("设备已关机")
                        modeAdapter?.updateStatus(-1)
                        return
                    }

                    if (hasChildLock) {
                        showToast("童锁已打开")
                        modeAdapter?.updateStatus(-1)
                        return
                    }

                    if (hasDeviceErrorLevelHigh) {
                        showToast(DeviceStatusUtil.getErrorData(deviceInfo))
                        // currentWind is parsed as hex and offset by one, so "03" puts the slider
                        // back at position 2 instead of where the user dropped it.
                        findViewById<CustomSeekBar>(R.id.custom_seek_bar).setProgress(Integer.parseInt(currentWind, 16) - 1)
                        return
                    }

                    // covertProgressToWind turns slider position 2 into wind "03", giving
                    // JHQ_CMD_02 + JHQ_MODE_FF + "03".
                    sendCommand(
                        JhqCommand.JHQ_CMD_02.command +
                                JhqCommand.JHQ_MODE_FF.command +
                                covertProgressToWind(progress)
                    )
                }
            })

        // No click listener is attached to the switch list here; its rows are only refreshed from
        // status by refreshSwitchStatus and refreshDeviceOffline.
        val rvSwitch = findViewById<RecyclerView>(R.id.recycler_view_switch)
        rvSwitch.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        switchAdapter = JhqSwitchAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view_switch).adapter = switchAdapter

        val rvFeature = findViewById<RecyclerView>(R.id.recycler_view_feature)
        rvFeature.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        featureAdapter = JhqFeatureAdapter()
        findViewById<RecyclerView>(R.id.recycler_view_feature).adapter = featureAdapter
        featureAdapter?.setOnItemClickListener(object : JhqFeatureAdapter.OnItemClickListener {
                // FEATURE_01 (reset screen) and FEATURE_04 (history) need only the online check;
                // FEATURE_02 and FEATURE_03 open the light and delayed dialogs and also require
                // the device open and child lock off. No feature checks hasDeviceErrorLevelHigh.
                override fun onClick(position: Int, data: FeatureData) {
                    if (!isOnline) {
                        showToast("设备已离线")
                        return
                    }
                    if (data.feature == JhqCommand.JHQ_FEATURE_01.command) {
                        skipToResetScreen()
                    } else if (data.feature == JhqCommand.JHQ_FEATURE_02.command) {
                        if (!isOpen) {
                            showToast("设备已关机")
                            return
                        }
                        if (hasChildLock) {
                            showToast("童锁已打开")
                            return
                        }
                        showSelectLightDialog()
                    } else if (data.feature == JhqCommand.JHQ_FEATURE_03.command) {
                        if (!isOpen) {
                            showToast("设备已关机")
                            return
                        }
                        if (hasChildLock) {
                            showToast("童锁已打开")
                            return
                        }
                        showSelectDelayedDialog()
                    } else if (data.feature == JhqCommand.JHQ_FEATURE_04.command) {
                        skipToHistoryPage()
                    }
                }
            })
    }

    /**
     * The end is reached when the visible extent plus the scroll offset covers the whole range,
     * e.g. extent 300 + offset 200 >= range 500 is true.
     */
    private fun isSlideToEnd(recyclerView: RecyclerView?): Boolean {
        if (recyclerView == null) return false
        return recyclerView.computeHorizontalScrollExtent() + recyclerView.computeHorizontalScrollOffset() >= recyclerView.computeHorizontalScrollRange()
    }

    /**
     * A null view counts as neither at the start nor at the end.
     */
    private fun isSlideToStart(recyclerView: RecyclerView?): Boolean {
        if (recyclerView == null) return false
        return recyclerView.computeHorizontalScrollOffset() <= 0
    }

    /**
     * Reads featureAdapter with a non-null assertion, relying on initRecyclerView having run in
     * onCreate; meshPercent is the value from the last full status parse.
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
     * The PM page gets the whole DeviceInfo, while the formaldehyde page below only gets the
     * device id.
     */
    fun skipToPMPage() {
        val intent = Intent(this, DevicePMActivity::class.java)
        intent.putExtra("deviceInfo", deviceInfo)
        // The power state is the live isOpen. When closed, "--" is sent instead of a reading.
        if (isOpen) {
            intent.putExtra("pm25", deviceRealStatus?.pm25)
        } else {
            intent.putExtra("pm25", "--")
        }
        startActivity(intent)
    }

    /**
     * Like the PM page, the reading sent depends on the live isOpen: "--" when closed, otherwise
     * the last stored formaldehyde string, which may be null if no status has been parsed yet.
     */
    fun skipToFormaldehydePage() {
        val intent = Intent(this, DeviceHCHOActivity::class.java)
        intent.putExtra("deviceId", deviceInfo.deviceId)
        if (isOpen) {
            intent.putExtra("formaldehyde", deviceRealStatus?.formaldehyde)
        } else {
            intent.putExtra("formaldehyde", "--")
        }
        startActivity(intent)
    }

    private fun initEvent() {
        findViewById<ImageView>(R.id.device_setting).setOnClickListener(
            View.OnClickListener {
                val intent = Intent(this@JhqDeviceActivity, DeviceDetailActivity::class.java)
                intent.putExtra("deviceInfo", deviceInfo)
                // Request code 100 is the one onActivityResult checks for unbind and update
                // results.
                startActivityForResult(intent, 100)
            })
        // The checkbox has already toggled when the click fires, so its new state chooses open or
        // close; offline forces it back to unchecked. It is later rewritten from device status by
        // refreshOtherStatus and refreshDeviceClose.
        findViewById<CheckBox>(R.id.cb_switch).setOnClickListener(
            View.OnClickListener {
                if (!isOnline) {
                    showToast("设备已离线")
                    findViewById<CheckBox>(R.id.cb_switch).isChecked = false
                    return@OnClickListener
                }
                if (findViewById<CheckBox>(R.id.cb_switch).isChecked) {
                    sendCommand(JhqCommand.JHQ_OPEN_DEVICE.command)
                } else {
                    sendCommand(JhqCommand.JHQ_CLOSE_DEVICE.command)
                }
            })

        // The status text doubles as a link to a help web page whose URL LinkUtil looks up by key.
        findViewById<TextView>(R.id.tv_status).setOnClickListener(
            View.OnClickListener {
                val intent = Intent(this@JhqDeviceActivity, WebActivity::class.java)
                intent.putExtra(RouteKeys.URL.name, LinkUtil.getUrlOfKey("device_use_prob"))
                intent.putExtra("title", "设备使用问题")
                startActivity(intent)
            })
    }

    /**
     * Each call observes a fresh request; a null result leaves the current network icon in place.
     */
    private fun getNetworkDataInfo() {
        viewModel.getNetworkDataInfo2(deviceInfo.deviceId).observe(this, object : Observer<NetworkDataInfo2?> {
                override fun onChanged(it: NetworkDataInfo2?) {
                    if (it != null) {
                        refreshWiFiStatus(it)
                    }
                }
            })
    }

    /**
     * Only signal levels 1 to 3 change the icon. Any other level, a null WiFi or 4G block, or an
     * unknown network type keeps whatever icon initView or an earlier call set.
     */
    private fun refreshWiFiStatus(networkDataInfo: NetworkDataInfo2) {
        if (networkDataInfo.netType == NetworkType.NETWORK_WIFI.networkType) {
            val wiFiInfo2 = networkDataInfo.netInfoWiFi ?: return

            when (wiFiInfo2.rssiLevel) {
                1 -> {
                    findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_1)
                }
                2 -> {
                    findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_2)
                }
                3 -> {
                    findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_3)
                }
            }
        } else if (networkDataInfo.netType == NetworkType.NETWORK_4G.networkType) {
            val nb = networkDataInfo.netInfo4G ?: return

            when (nb.rssiLevel) {
                1 -> {
                    findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_1)
                }
                2 -> {
                    findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_2)
                }
                3 -> {
                    findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_3)
                }
            }
        }
    }

    /**
     * A server config is cached in SPUtil under its subType and applied. With no server result the
     * copy cached under deviceInfo.model is used instead; with neither, the adapters stay empty,
     * but initView runs in every case.
     */
    private fun initModelCustomData() {
        viewModel.getBySubType(deviceInfo.model).observe(this, object : Observer<SubTypeData?> {
                override fun onChanged(it: SubTypeData?) {
                    if (it != null) {
                        SPUtil.putString(it.subType, it.customData)
                        updateAdapterData(it.customData)
                    } else {
                        val customData = SPUtil.getString(deviceInfo.model)
                        if (customData != null) {
                            updateAdapterData(customData)
                        }
                    }
                    initView()
                }
            })
    }

    /**
     * Registered only when the config lists more than three sensors. At the end only the left
     * arrow shows, at the start only the right one, and in between both are hidden.
     */
    private fun sensorListScrollListener() {
        findViewById<RecyclerView>(R.id.recycler_view_sensor).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (isSlideToEnd(recyclerView)) {
                        findViewById<ImageView>(R.id.left_arrow).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.right_arrow).visibility = View.GONE
                    } else if (isSlideToStart(recyclerView)) {
                        findViewById<ImageView>(R.id.left_arrow).visibility = View.GONE
                        findViewById<ImageView>(R.id.right_arrow).visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.left_arrow).visibility = View.GONE
                        findViewById<ImageView>(R.id.right_arrow).visibility = View.GONE
                    }
                }

                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }
            })
    }

    /**
     * Public getters expose the flag, DeviceInfo and feature adapter to other classes that receive
     * this activity.
     */
    fun isRemovePmDro(): Boolean {
        return isRemovePmDro
    }

    fun getDeviceInfo(): DeviceInfo = deviceInfo

    fun getFeatureAdapter(): JhqFeatureAdapter? = featureAdapter

    /**
     * Gson returns null for a null or empty string, which ends the method with nothing changed.
     * Each array is applied only when present, so a missing array keeps the adapter's previous
     * data.
     */
    private fun updateAdapterData(customData: String?) {
        val customConfigData: CustomConfigData = Gson().fromJson(
            customData, CustomConfigData::class.java
        ) ?: return
        isRemovePmDro = customConfigData.isRemovePmDro
        bigIconUrl = customConfigData.bigIconUrl
        if (customConfigData.modeArray != null) {
            if (modeAdapter != null) {
                modeAdapter!!.setData(customConfigData.modeArray)
            }
        }
        if (customConfigData.sensorArray != null) {
            if (sensorAdapter != null) {
                sensorAdapter!!.setData(customConfigData.sensorArray)
            }
            if (customConfigData.sensorArray.size > 3) sensorListScrollListener()
        }
        if (customConfigData.switchArray != null) {
            if (switchAdapter != null) {
                switchAdapter!!.setData(customConfigData.switchArray)
            }
            // Child lock support turns on when any switch matches XFJ_SWITCH_03; nothing here sets
            // it back to false.
            if (customConfigData.switchArray.isNotEmpty()) {
                for (item in customConfigData.switchArray) {
                    if(item.switch == XfjCommand.XFJ_SWITCH_03.command){
                        isSupportChildLock = true
                    }
                }
            }
        }
        if (customConfigData.featureArray != null) {
            if (featureAdapter != null) {
                featureAdapter!!.setData(customConfigData.featureArray)
            }
        }
        // Wind names are handed to the seek bar in array order, and covertProgressToWind sends
        // position i as wind i + 1.
        if (customConfigData.windArray != null) {
            findViewById<CustomSeekBar>(R.id.custom_seek_bar).initData(
                covertWindDataToString(
                    customConfigData.windArray
                )
            )
        }
        // A zero meshCycleTime is treated as unset and keeps the current divisor.
        if (customConfigData.meshCycleTime != 0) {
            msehCycleTime = customConfigData.meshCycleTime
        }
        // The slider is reset to position 0 on every config load; refreshWindStatus moves it again
        // in FF mode.
        findViewById<CustomSeekBar>(R.id.custom_seek_bar).setProgress(0)
        // Endless animators are started on each config load with this flag set; the panel is only
        // made visible when the device is both open and online, and the open and closed refreshes
        // toggle it afterwards.
        if (customConfigData.isShowSensorProgress) {
            findViewById<LinearLayout>(R.id.ll_anti_virus).visibility = View.GONE
            val tvVirus = findViewById<TextView>(R.id.tv_anti_virus)
            scaleAnim(tvVirus)

            val ivVirus = findViewById<ImageView>(R.id.iv_anti_virus)
            scaleAnim(ivVirus)

            val ivCloud = findViewById<ImageView>(R.id.iv_anti_virus)
            rotateAnim(ivCloud)
            isShowSensorProgress = true
            if (isOpen && isOnline) {
                findViewById<LinearLayout>(R.id.ll_anti_virus).visibility = View.VISIBLE
            }
        } else {
            findViewById<LinearLayout>(R.id.ll_anti_virus).visibility = View.GONE
            isShowSensorProgress = false
        }
        if (sensorAdapter != null)
            sensorAdapter!!.setIsShowProgress(customConfigData.isShowSensorProgress)
    }

    /**
     * The non-null assertion means a null entry in windArray throws instead of being skipped.
     */
    private fun covertWindDataToString(windDataList: List<WindData?>): List<String> {
        val list = ArrayList<String>()
        for (windData in windDataList) {
            list.add(windData!!.name)
        }
        return list.toList()
    }

    /**
     * Updating isOpen here is what every action guard sees; the open and closed branches then
     * rebuild the whole screen from the given status.
     */
    private fun refreshDeviceStatus(parseDeviceRealStatus: DeviceRealStatus) {
        if (parseDeviceRealStatus.isOpen) {
            isOpen = true
            refreshDeviceOpen(parseDeviceRealStatus)
        } else {
            isOpen = false
            refreshDeviceClose(parseDeviceRealStatus)
        }
    }

    /**
     * The raw meshCycle times 100 is divided by msehCycleTime times 60 and rounded HALF_UP to a
     * whole percent. With msehCycleTime 2160 the divisor is 129600, so meshCycle 64800 gives 50
     * and 64735 gives 49.95, rounded to 50.
     */
    private fun parseMeshCycle(deviceStatus: DeviceStatus): Int {
        var percent = BigDecimal.valueOf((deviceStatus.meshCycle * 100).toLong()).divide(
            BigDecimal.valueOf((msehCycleTime * 60).toLong()),
            0,
            RoundingMode.HALF_UP
        )
        return percent.toInt()
    }

    /**
     * The raw integer is divided by 1000; this divisor always gives a terminating decimal, so
     * divide without a scale does not throw, e.g. 85 becomes "0.085" and 1500 becomes "1.5".
     */
    private fun parseHCHO(deviceStatus: DeviceStatus): String {
        return BigDecimal.valueOf(deviceStatus.formaldehyde.toLong()).divide(
            BigDecimal.valueOf(1000)
        )
            .toString()
    }

    private fun parsePM25(deviceStatus: DeviceStatus): String {
        return deviceStatus.pm25.toString()
    }

    /**
     * A missing TVOC code falls back to "01", which getTVOCLevel shows as the first level.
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

    /**
     * Besides building the result it updates meshPercent and, when the model supports child lock,
     * hasChildLock. The error text comes from deviceInfo at parse time, not from the status.
     */
    private fun parseDeviceRealStatus(deviceStatus: DeviceStatus): DeviceRealStatus {
        meshPercent = parseMeshCycle(deviceStatus)

        if(isSupportChildLock){
            hasChildLock = (deviceStatus.childLock == "01")
        }
        if (deviceStatus.open == "01") {
            val temp = parseTemp(deviceStatus)
            val hump = parseHump(deviceStatus)
            val co2 = parseCO2(deviceStatus)
            val tvoc = parseTVOC(deviceStatus)
            val pm25 = parsePM25(deviceStatus)
            val formaldehyde = parseHCHO(deviceStatus)
            // Missing pattern or wind codes are written back into deviceStatus as "01" before the
            // non-null assertions below read them.
            if (deviceStatus.pattern.isNullOrEmpty()) deviceStatus.pattern = "01"
            if (deviceStatus.wind.isNullOrEmpty()) deviceStatus.wind = "01"
            return DeviceRealStatus(
                isOnline,
                deviceInfo.deviceId,
                hasChildLock,
                deviceInfo.deviceName,
                DeviceStatusUtil.getErrorData(deviceInfo),
                tvoc,
                pm25,
                co2,
                formaldehyde,
                meshPercent,
                deviceStatus.open == "01",
                deviceStatus.pattern!!,
                deviceStatus.wind!!,
                temp,
                hump,
                deviceStatus.negativeIonsOpen == "01",
                deviceStatus.photocatalystOpen == "01",
                deviceStatus.ozoneOpen == "01",
                deviceStatus.nanoWaterIonsOpen == "01",
                deviceStatus.uvLampOpen == "01",
                deviceStatus.electrostaticDustOpen == "01",
                deviceStatus.ambientLampOpen == "01",
                deviceStatus.intelligentOpen == "01",
                deviceStatus.photosensitiveControlOpen == "01",
                deviceStatus.screenBrightness,
                deviceStatus.clockStatus,
                deviceStatus.ambientLampBrightness
            )
        } else {
            // A closed device gets "--" for every reading, "00" for mode and wind, and 0 for
            // brightness, clock and lamp brightness, while the switch flags still come from the
            // status.
            return DeviceRealStatus(
                isOnline,
                deviceInfo.deviceId,
                hasChildLock,
                deviceInfo.deviceName,
                DeviceStatusUtil.getErrorData(deviceInfo),
                "--",
                "--",
                "--",
                "--",
                meshPercent,
                false,
                "00",
                "00",
                "--",
                "--",
                deviceStatus.negativeIonsOpen == "01",
                deviceStatus.photocatalystOpen == "01",
                deviceStatus.ozoneOpen == "01",
                deviceStatus.nanoWaterIonsOpen == "01",
                deviceStatus.uvLampOpen == "01",
                deviceStatus.electrostaticDustOpen == "01",
                deviceStatus.ambientLampOpen == "01",
                deviceStatus.intelligentOpen == "01",
                deviceStatus.photosensitiveControlOpen == "01",
                0,
                0,
                0
            )
        }
    }

    /**
     * Shows the anti-virus panel only if the config enabled it, then refreshes each area;
     * refreshOtherStatus is the only one not shared with the closed refresh.
     */
    private fun refreshDeviceOpen(deviceRealStatus: DeviceRealStatus) {
        if (isShowSensorProgress) {
            findViewById<LinearLayout>(R.id.ll_anti_virus).visibility = View.VISIBLE
            sensorAdapter?.setIsShowProgress(true)
        }
        refreshOtherStatus(deviceRealStatus)
        refreshSensorStatus(deviceRealStatus)
        refreshModeStatus(deviceRealStatus)
        refreshWindStatus(deviceRealStatus)
        refreshSwitchStatus(deviceRealStatus)
        refreshFeatureStatus(deviceRealStatus)
    }

    /**
     * The status line shows the filter reminder only when there are no errors and the filter
     * percentage is 0; with errors it shows the error text captured when the status was built.
     */
    private fun refreshOtherStatus(deviceRealStatus: DeviceRealStatus) {
        findViewById<TextView>(R.id.tv_wifi).text = "在线"
        findViewById<TextView>(R.id.tv_wifi).setTextColor(resources.getColor(R.color.color_brand))
        findViewById<CheckBox>(R.id.cb_switch).isChecked = true
        if (deviceInfo.deviceErrorDataList.isNullOrEmpty()) {
            if (deviceRealStatus.meshCycle == 0) {
                findViewById<TextView>(R.id.tv_status).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_status).text = "请及时更换滤网"
            } else {
                findViewById<TextView>(R.id.tv_status).visibility = View.INVISIBLE
            }
        } else {
            findViewById<TextView>(R.id.tv_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_status).text = deviceRealStatus.deviceStatus
        }
    }

    /**
     * Values are written into the adapter's own list items, e.g. meshCycle 50 becomes "50%" and
     * clockStatus 2 becomes "2" followed by the hours suffix; the adapter is notified after each
     * item.
     */
    private fun refreshFeatureStatus(deviceRealStatus: DeviceRealStatus) {
        val list = featureAdapter?.getDataList()
        if (list != null) {
            for (featureData in list) {
                when (featureData.feature) {
                    JhqCommand.JHQ_FEATURE_01.command -> {
                        featureData.value = "${deviceRealStatus.meshCycle}%"
                    }
                    JhqCommand.JHQ_FEATURE_02.command -> {
                        featureData.value = "${deviceRealStatus.screenBrightness}%"
                    }
                    JhqCommand.JHQ_FEATURE_03.command -> {
                        featureData.value = "${deviceRealStatus.clockStatus}小时后"
                    }
                    JhqCommand.JHQ_FEATURE_04.command -> {
                        featureData.value = ""
                    }
                }
                featureAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Only the JHQ_SWITCH_03 and JHQ_SWITCH_05 rows follow the status; any other switch row keeps
     * its current flag.
     */
    private fun refreshSwitchStatus(deviceRealStatus: DeviceRealStatus) {
        val list = switchAdapter?.getDataList()
        if (list != null) {
            for (switchData in list) {
                when (switchData.`switch`) {
                    JhqCommand.JHQ_SWITCH_03.command -> {
                        switchData.isOpen = deviceRealStatus.childLockOpen
                    }
                    JhqCommand.JHQ_SWITCH_05.command -> {
                        switchData.isOpen = deviceRealStatus.negativeIonsOpen
                    }
                }
                switchAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * When open, a changed wind reloads the fresh air volume. When closed, currentWind becomes
     * "00" and the mode selection becomes -1, which is "00" parsed as hex minus 1.
     */
    private fun refreshWindStatus(deviceRealStatus: DeviceRealStatus) {
        if (deviceRealStatus.isOpen) {
            if (currentWind != deviceRealStatus.wind) {
                initFreshAir()
            }
            currentWind = deviceRealStatus.wind
        } else {
            currentWind = "00"
            modeAdapter?.updateStatus(
                Integer.parseInt(
                    "00", 16
                ) - 1
            )
        }
        // The slider follows the status only in FF mode; the wind is parsed as decimal here, so
        // "04" puts it at position 3.
        if (deviceRealStatus.model == "FF" || deviceRealStatus.model == "ff") {
            findViewById<CustomSeekBar>(R.id.custom_seek_bar).setProgress(
                Integer.parseInt(
                    deviceRealStatus.wind
                ) - 1
            )
        }
        // Ions on runs the ion view and stops and clears the dots. Ions off stops the ions and
        // (re)starts the dots at the wind value times 10, e.g. "03" gives 30; a running dot
        // animation is stopped first so the new speed applies.
        if (deviceRealStatus.negativeIonsOpen) {
            findViewById<IonView>(R.id.ion_view).setIsClearIon(false)
            if (!findViewById<IonView>(R.id.ion_view).isStartAnimator) {
                findViewById<IonView>(R.id.ion_view).startAnimator()
            }
            findViewById<DotView>(R.id.dot_view).setIsClearDot(true)
            if (findViewById<DotView>(R.id.dot_view).isStartAnimator) {
                findViewById<DotView>(R.id.dot_view).stopAnimator()
            }
        } else {
            if (findViewById<IonView>(R.id.ion_view).isStartAnimator) {
                findViewById<IonView>(R.id.ion_view).setIsClearIon(true)
                findViewById<IonView>(R.id.ion_view).stopAnimator()
            }
            findViewById<DotView>(R.id.dot_view).setIsClearDot(false)
            if (!findViewById<DotView>(R.id.dot_view).isStartAnimator) {
                findViewById<DotView>(R.id.dot_view).startAnimator(
                    Integer.parseInt(deviceRealStatus.wind) * 10
                )
            } else {
                findViewById<DotView>(R.id.dot_view).stopAnimator()
                findViewById<DotView>(R.id.dot_view).startAnimator(
                    Integer.parseInt(deviceRealStatus.wind) * 10
                )
            }
        }

        // The oval animation is only restarted when the speed changes, so repeated statuses with
        // the same wind leave it running undisturbed.
        val toSpeed = getAnimationSpeed(deviceRealStatus)
        if (currentSpeed == toSpeed) return
        currentSpeed = toSpeed
        if (findViewById<OvalView>(R.id.circle_view).isStartAnimator) {
            findViewById<OvalView>(R.id.circle_view).stopAnimator()
            findViewById<OvalView>(R.id.circle_view).startAnimator(toSpeed)
        } else {
            findViewById<OvalView>(R.id.circle_view).startAnimator(toSpeed)
        }
    }

    /**
     * Higher wind codes give smaller values, from 1600 for WIND_00 down to 400 for WIND_06; a code
     * matching none of them gives 1500.
     */
    private fun getAnimationSpeed(
        deviceRealStatus: DeviceRealStatus
    ): Int {
        var toSpeed = 1500
        val wind = deviceRealStatus.wind
        if (wind == JhqCommand.JHQ_WIND_06.command) {
            toSpeed = 400
        } else if (wind == JhqCommand.JHQ_WIND_05.command) {
            toSpeed = 600
        } else if (wind == JhqCommand.JHQ_WIND_04.command) {
            toSpeed = 800
        } else if (wind == JhqCommand.JHQ_WIND_03.command) {
            toSpeed = 1000
        } else if (wind == JhqCommand.JHQ_WIND_02.command) {
            toSpeed = 1200
        } else if (wind == JhqCommand.JHQ_WIND_01.command) {
            toSpeed = 1400
        } else if (wind == JhqCommand.JHQ_WIND_00.command) {
            toSpeed = 1600
        }
        return toSpeed
    }

    /**
     * An empty mode list leaves the UI alone. Mode "00" clears the selection and hides the wind
     * panel; otherwise the item matching the mode ignoring case is selected, and a mode with no
     * matching item keeps the old selection.
     */
    private fun refreshModeStatus(deviceRealStatus: DeviceRealStatus) {
        val list = modeAdapter?.getDataList()
        if (list.isNullOrEmpty()) return
        if (deviceRealStatus.model == "00") {
            modeAdapter?.updateStatus(-1)
            findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
            return
        }
        for ((index, modeData) in list.withIndex()) {
            if (modeData.mode.equals(deviceRealStatus.model, ignoreCase = true)) {
                modeAdapter?.updateStatus(index)
            }
            // Evaluated once per list item, but it depends only on the status mode, so every pass
            // sets the same visibility.
            if (deviceRealStatus.model?.uppercase() == JhqCommand.JHQ_MODE_FF.command) {
                findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ll_wind_root).visibility = View.GONE
            }
        }
    }

    /**
     * Each row is filled by its sensor code; closed readings show "--", and the adapter is
     * notified after each item.
     */
    private fun refreshSensorStatus(deviceRealStatus: DeviceRealStatus) {
        val list = sensorAdapter?.getDataList()
        if (list != null) {
            for (sensorData in list) {
                when (sensorData.sensor) {
                    JhqCommand.JHQ_SENSOR_00.command -> {
                        sensorData.value = getTVOCLevel(deviceRealStatus)
                        // The TVOC level is the code parsed as decimal, e.g. "02" gives 2, and 0
                        // when the text is "--".
                        if(sensorData.value == "--"){
                            sensorData.level = 0
                        }else{
                            sensorData.level = Integer.parseInt(deviceRealStatus.tvoc)
                        }
                    }

                    JhqCommand.JHQ_SENSOR_01.command -> {
                        if (deviceRealStatus.isOpen) {
                            sensorData.value = deviceRealStatus.pm25
                        } else {
                            sensorData.value = "--"
                        }
                    }

                    JhqCommand.JHQ_SENSOR_02.command -> {
                        if (deviceRealStatus.isOpen) {
                            sensorData.value = deviceRealStatus.co2
                        } else {
                            sensorData.value = "--"
                        }
                    }

                    JhqCommand.JHQ_SENSOR_03.command -> {
                        if (deviceRealStatus.isOpen) {
                            sensorData.value = deviceRealStatus.formaldehyde
                        } else {
                            sensorData.value = "--"
                        }
                    }

                    JhqCommand.JHQ_SENSOR_04.command -> {
                        if (deviceRealStatus.isOpen) {
                            sensorData.value = deviceRealStatus.temp
                        } else {
                            sensorData.value = "--"
                        }
                    }

                    JhqCommand.JHQ_SENSOR_05.command -> {
                        if (deviceRealStatus.isOpen) {
                            sensorData.value = deviceRealStatus.hump
                        } else {
                            sensorData.value = "--"
                        }
                    }

                    // Sensor 08 has no reading of its own; it rates the PM2.5 value with the bands
                    // of get08Value and get08Level.
                    JhqCommand.JHQ_SENSOR_08.command -> {
                        if (deviceRealStatus.isOpen) {
                            sensorData.value = get08Value(deviceRealStatus.pm25)
                            sensorData.level = get08Level(deviceRealStatus.pm25)
                        } else {
                            sensorData.value = "--"
                        }
                    }
                }
                sensorAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Bands are below 150 for 1, below 500 for 2, and 3 otherwise, e.g. "320" gives 2. Text that
     * does not parse, such as "--" or null, gives 0.
     */
    private fun get08Level(pm25 :  String?):Int{
        try {
            var value = Integer.parseInt(pm25)
            if(value < 150){
                return 1
            }else if(value < 500){
                return 2
            }else{
                return 3
            }
        }catch (e : Exception){
            e.printStackTrace()
            return  0
        }
    }

    /**
     * Uses the same bands as get08Level to pick a rating word; text that does not parse is
     * returned unchanged, so a "--" stays "--".
     */
    private fun get08Value(pm25: String): String{
        try {
            var value = Integer.parseInt(pm25)
            if(value < 150){
                return "优秀"
            }else if(value < 500){
                return "良好"
            }else{
                return "一般"
            }
        }catch (e : Exception){
            e.printStackTrace()
            return pm25
        }
    }

    /**
     * Also recolours the TVOC card as a side effect for each of the three known codes; a closed
     * device or an unknown code returns "--" and leaves the card colour as it was.
     */
    private fun getTVOCLevel(deviceRealStatus: DeviceRealStatus): String {
        if (!deviceRealStatus.isOpen) return "--"
        val tvoc = deviceRealStatus.tvoc
        if (tvoc == JhqCommand.JHQ_TVOC_01.command) {
            findViewById<CardView>(R.id.card_color).setCardBackgroundColor(Color.parseColor("#3CCB85"))
            return "清新"
        } else if (tvoc == JhqCommand.JHQ_TVOC_02.command) {
            findViewById<CardView>(R.id.card_color).setCardBackgroundColor(Color.parseColor("#FFC400"))
            return "良好"
        } else if (tvoc == JhqCommand.JHQ_TVOC_03.command) {
            findViewById<CardView>(R.id.card_color).setCardBackgroundColor(Color.parseColor("#FF5F59"))
            return "污浊"
        }
        return "--"
    }

    /**
     * 关机状态
     */
    private fun refreshDeviceClose(deviceRealStatus: DeviceRealStatus) {
        // The online label is kept because a closed device is still reachable, and
        // refreshOtherStatus is skipped, so tv_status keeps its last text. Network info is fetched
        // again to refresh the signal icon.
        if (isShowSensorProgress) {
            findViewById<LinearLayout>(R.id.ll_anti_virus).visibility = View.GONE
            sensorAdapter?.setIsShowProgress(false)
        }
        refreshSensorStatus(deviceRealStatus)
        refreshModeStatus(deviceRealStatus)
        refreshWindStatus(deviceRealStatus)
        refreshSwitchStatus(deviceRealStatus)
        refreshFeatureStatus(deviceRealStatus)
        findViewById<TextView>(R.id.tv_wifi).text = "在线"
        findViewById<TextView>(R.id.tv_wifi).setTextColor(resources.getColor(R.color.color_brand))

        getNetworkDataInfo()
        findViewById<CheckBox>(R.id.cb_switch).isChecked = false

        if (findViewById<OvalView>(R.id.circle_view).isStartAnimator) {
            findViewById<OvalView>(R.id.circle_view).stopAnimator()
        }
        if (findViewById<IonView>(R.id.ion_view).isStartAnimator) {
            findViewById<IonView>(R.id.ion_view).setIsClearIon(true)
            findViewById<IonView>(R.id.ion_view).stopAnimator()
        }
        if (findViewById<DotView>(R.id.dot_view).isStartAnimator) {
            findViewById<DotView>(R.id.dot_view).setIsClearDot(true)
            findViewById<DotView>(R.id.dot_view).stopAnimator()
        }

        findViewById<CardView>(R.id.card_color).setCardBackgroundColor(Color.parseColor("#838A9D"))
        findViewById<TextView>(R.id.tv_volume).text = "0"
        // Resetting currentSpeed to 0 makes the next open status differ from it, so
        // refreshWindStatus restarts the oval animation.
        currentSpeed = 0
    }

    /**
     * Blanks the screen without any status object: readings become "--", switches off, filter
     * value emptied and animations stopped. It does not change isOnline, which callers set
     * themselves.
     */
    private fun refreshDeviceOffline() {
        if (isShowSensorProgress) {
            findViewById<LinearLayout>(R.id.ll_anti_virus).visibility = View.GONE
            sensorAdapter?.setIsShowProgress(false)
        }
        val listSensor = sensorAdapter?.getDataList()
        if (listSensor != null) {
            for (sensorData in listSensor) {
                sensorData.value = "--"
                sensorAdapter?.notifyDataSetChanged()
            }
        }
        val listSwitch = switchAdapter?.getDataList()
        if (listSwitch != null) {
            for (switchData in listSwitch) {
                switchData.isOpen = false
                switchAdapter?.notifyDataSetChanged()
            }
        }
        featureAdapter?.setMeshValueIsEmpty()
        if (findViewById<OvalView>(R.id.circle_view).isStartAnimator) {
            findViewById<OvalView>(R.id.circle_view).stopAnimator()
        }
        if (findViewById<IonView>(R.id.ion_view).isStartAnimator) {
            findViewById<IonView>(R.id.ion_view).setIsClearIon(true)
            findViewById<IonView>(R.id.ion_view).stopAnimator()
        }
        if (findViewById<DotView>(R.id.dot_view).isStartAnimator) {
            findViewById<DotView>(R.id.dot_view).setIsClearDot(true)
            findViewById<DotView>(R.id.dot_view).stopAnimator()
        }
        findViewById<TextView>(R.id.tv_wifi).text = "离线"
        findViewById<TextView>(R.id.tv_wifi).setTextColor(resources.getColor(R.color.color_hint))
        if (deviceInfo.netType == NetworkType.NETWORK_4G.networkType) {
            findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_0)
        } else if (deviceInfo.netType == NetworkType.NETWORK_WIFI.networkType) {
            findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_gray1)
        }
        modeAdapter?.updateStatus(-1)
        findViewById<CheckBox>(R.id.cb_switch).isChecked = false
        findViewById<CardView>(R.id.card_color).setCardBackgroundColor(Color.parseColor("#A6AAB8"))
        findViewById<TextView>(R.id.tv_volume).text = "0"
        currentSpeed = 0
    }

    fun showSelectDelayedDialog() {
        // "2" and 0 are passed through unchanged to the dialogs. Each dialog returns the chosen
        // value, and its listener builds and sends the command.
        val delayedDialog = DelayedBottomDialog(this, "2")
        delayedDialog.setOnItemClickListener(DelayedConfirmListener(this))
        delayedDialog.show()
    }

    fun showSelectLightDialog() {
        val lightDialog = LightBottomDialog(this, 0)
        lightDialog.setOnItemClickListener(LightConfirmListener(this))
        lightDialog.show()
    }

    /**
     * Position 0 gives "01" and position 5 gives "06".
     */
    private fun covertProgressToWind(progress: Int): String {
        return "0" + (progress + 1).toString()
    }

    /**
     * Public getters for the live online and power flags, read by other classes that receive this
     * activity.
     */
    fun getDeviceIsOnline(): Boolean {
        return isOnline
    }

    fun getDeviceIsOpen(): Boolean {
        return isOpen
    }

    /**
     * Loading stays shown until the observer fires. true changes nothing here; false shows the
     * network error toast; any other value, such as null, switches the screen to the offline state
     * and unchecks the power box.
     */
    fun sendCommand(command: String) {
        showLoading()
        viewModel.sendCommand(deviceInfo.deviceId, command).observe(this, object : Observer<Any?> {
                override fun onChanged(it: Any?) {
                    hideLoading()
                    if (it != true) {
                        if (it == false) {
                            showToast("网络错误")
                        } else {
                            refreshDeviceOffline()
                            showToast("设备已离线")
                            findViewById<CheckBox>(R.id.cb_switch).isChecked = false
                        }
                    }
                }
            })
    }

    /**
     * Registering after resume and removing in onPause means MQTT messages arriving while the
     * screen is paused are not applied to it.
     */
    override fun onPostResume() {
        super.onPostResume()
        //注册MQTT
        MqttMessageParser.registerMqttMessageListener(this)
    }

    override fun onPause() {
        super.onPause()
        // The oval animation is stopped here and restarted by onRestart if the device is still
        // open.
        if (findViewById<OvalView>(R.id.circle_view).isStartAnimator) {
            findViewById<OvalView>(R.id.circle_view).stopAnimator()
        }
        //移除MQTT注册
        MqttMessageParser.unregisterMqttMessageListener(this)
    }

    override fun onDestroy() {
        // Cancels the endless animators before super.onDestroy so they no longer drive views of
        // the finished activity.
        for (animator in infiniteAnimators) {
            animator.cancel()
        }
        infiniteAnimators.clear()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both extras are read independently: an unbind result finishes the screen with
        // "isRefresh", and a "result" flag still triggers updateDevice even after finish was
        // called.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            var isUnbind: Boolean? = null
            if (data != null) {
                isUnbind = data.getBooleanExtra("isUnbind", false)
            }
            if (isUnbind != null && isUnbind) {
                val intent = Intent()
                intent.putExtra("isRefresh", true)
                this.setResult(RESULT_OK, intent)
                finish()
            }

            var result: Boolean? = null
            if (data != null) {
                result = data.getBooleanExtra("result", false)
            }
            if (result != null && result) {
                updateDevice()
            }
        }
    }

    private fun updateDevice() {
        viewModel.getUserDevice(deviceInfo.deviceId)
            .observe(this, UpdateDeviceObserver(this))
    }

    /**
     * Every back navigation returns RESULT_OK with "isRefresh" set, whether or not anything
     * changed.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("isRefresh", true)
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    /**
     * Keeps deviceInfo's error list in sync with pushes: "01" adds an error whose code is not
     * present yet, "00" with no code clears the list, "00" with a code removes the first matching
     * entry, and other statuses change nothing.
     */
    private fun refreshDeviceErrorStatus(mqttDeviceError: MqttDeviceError) {
        if (deviceInfo.deviceErrorDataList == null) {
            deviceInfo.deviceErrorDataList = ArrayList()
            if (mqttDeviceError.status == "01") {
                deviceInfo.deviceErrorDataList!!.add(mqttDeviceError)
            }
        } else if (deviceInfo.deviceErrorDataList!!.isEmpty()) {
            if (mqttDeviceError.status == "01") {//error列表空添加01修改
                deviceInfo.deviceErrorDataList!!.add(mqttDeviceError)
            }
        } else {
            //如果存在,需要进行判断修改或者删除
            if (mqttDeviceError.status == "00") {
                if (mqttDeviceError.code.isNullOrEmpty()) {
                    deviceInfo.deviceErrorDataList?.clear()
                } else {
                    for (error in deviceInfo.deviceErrorDataList!!) {
                        if (error.code == mqttDeviceError.code) {
                            // The break right after remove ends the loop before the iterator is
                            // used again on the changed list.
                            deviceInfo.deviceErrorDataList!!.remove(error)
                            break
                        }
                    }
                }
            } else if (mqttDeviceError.status == "01") {
                var flag = false
                for (error in deviceInfo.deviceErrorDataList!!) {
                    if (error.code == mqttDeviceError.code) {
                        flag = true
                        break
                    }
                }
                if (!flag) {
                    deviceInfo.deviceErrorDataList!!.add(mqttDeviceError)
                }
            }
        }

        // The high-level flag that blocks mode and slider actions is recomputed from the edited
        // list, and the status text is hidden once the list is empty.
        hasDeviceErrorLevelHigh =
            DeviceStatusUtil.hasDeviceErrorLevelHigh(deviceInfo.deviceType, deviceInfo.deviceErrorDataList)
        if (deviceInfo.deviceErrorDataList == null || deviceInfo.deviceErrorDataList!!.isEmpty()) {
            findViewById<TextView>(R.id.tv_status).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.tv_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_status).text =
                DeviceStatusUtil.getErrorData(deviceInfo)
        }
    }

    /**
     * Status "00" marks offline and clears the screen; "10" marks online and refetches the full
     * status; any other code is ignored.
     */
    private fun refreshDeviceOnlineStatus(mqttDeviceOnline: MqttDeviceOnline) {
        if (mqttDeviceOnline.status == "00") {
            isOnline = false
            refreshDeviceOffline()
        } else if (mqttDeviceOnline.status == "10") {
            isOnline = true
            getDeviceStatus()
        }
    }

    /**
     * 设备升级
     */
    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {
        LogUtil.d("mqttDeviceOTA: $mqttDeviceOTA")
    }

    /**
     * 设备状态
     */
    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
        // Patches the existing deviceRealStatus instead of rebuilding it: open, mode and wind
        // change only when the push carries a non-empty value, while the filter cycle, brightness,
        // clock and switch flags are overwritten every time.
        if (deviceInfo.deviceId == mqttDeviceStatus.deviceId) {
            if (deviceRealStatus == null) {
                return
            }
            if (!mqttDeviceStatus.open.isNullOrEmpty()) {
                deviceRealStatus?.isOpen = (mqttDeviceStatus.open == "01")
            }
            if (!mqttDeviceStatus.pattern.isNullOrEmpty()) {
                deviceRealStatus?.model = mqttDeviceStatus.pattern
            }
            if (!mqttDeviceStatus.wind.isNullOrEmpty()) {
                deviceRealStatus?.wind = mqttDeviceStatus.wind
            }

            // Same rounding as parseMeshCycle, so a push and a fetched status give the same
            // percentage for the same raw value.
            deviceRealStatus?.meshCycle = (BigDecimal.valueOf(
                (mqttDeviceStatus.meshCycle * 100).toLong()
            ).divide(
                BigDecimal.valueOf((msehCycleTime * 60).toLong()),
                0,
                RoundingMode.HALF_UP
            )
                .toInt())

            deviceRealStatus?.clockStatus = mqttDeviceStatus.clockStatus
            deviceRealStatus?.screenBrightness = mqttDeviceStatus.screenBrightness
            deviceRealStatus?.ambientLampBrightness = mqttDeviceStatus.ambientLampBrightness

            if(isSupportChildLock){
                hasChildLock = (mqttDeviceStatus.childLock == "01")
                deviceRealStatus?.childLockOpen = hasChildLock
            }

            deviceRealStatus?.negativeIonsOpen = (mqttDeviceStatus.negativeIonsOpen == "01")
            deviceRealStatus?.photocatalystOpen = (mqttDeviceStatus.photocatalystOpen == "01")
            deviceRealStatus?.ozoneOpen = (mqttDeviceStatus.ozoneOpen == "01")
            deviceRealStatus?.nanoWaterIonsOpen = (mqttDeviceStatus.nanoWaterIonsOpen == "01")
            deviceRealStatus?.uvLampOpen = (mqttDeviceStatus.uvLampOpen == "01")
            deviceRealStatus?.electrostaticDustOpen =
                (mqttDeviceStatus.electrostaticDustOpen == "01")
            deviceRealStatus?.ambientLampOpen = (mqttDeviceStatus.ambientLampOpen == "01")
            deviceRealStatus?.intelligentOpen = (mqttDeviceStatus.intelligentOpen == "01")
            deviceRealStatus?.photosensitiveControlOpen =
                (mqttDeviceStatus.photosensitiveControlOpen == "01")
            refreshDeviceStatus(deviceRealStatus!!)
        }
    }

    /**
     * 设备传感器
     */
    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
        // TVOC is replaced only when present; the other readings are always overwritten, and
        // formaldehyde is scaled by 1000 as in parseHCHO. A closed device still refreshes, but
        // refreshSensorStatus shows "--".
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
                    .divide(BigDecimal.valueOf(1000)).toString()
            refreshDeviceStatus(deviceRealStatus!!)
        }
    }

    /**
     * 设备上下线
     */
    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {
        // The id check keeps online changes of other devices from toggling this screen.
        if (deviceInfo.deviceId == mqttDeviceOnline.deviceId) {
            refreshDeviceOnlineStatus(mqttDeviceOnline)
        }
    }

    /**
     * 设备故障信息
     */
    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {
        // Errors for other devices are dropped before they can touch deviceInfo's error list.
        if (deviceInfo.deviceId == mqttDeviceError.deviceId) {
            refreshDeviceErrorStatus(mqttDeviceError)
        }
    }

    /**
     * 设备分享
     */
    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {
        LogUtil.d("mqttSystemShareMsg: $mqttSystemShareMsg")
    }

    /**
     * 设备删除
     */
    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {
        LogUtil.d("mqttSystemDeleteMsg: $mqttSystemDeleteMsg")
        // Only a delete for this device shows the dialog; the other system messages are just
        // logged.
        if (mqttSystemDeleteMsg.deviceId == deviceInfo.deviceId) {
            showCustomDialog("当前设备已被删除", true)
        }
    }

    /**
     * 分享设备接收
     */
    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {
        LogUtil.d("mqttSystemAddMsg: $mqttSystemAddMsg")
    }

    /**
     * 回复消息
     */
    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {
        LogUtil.d("mqttSystemReplyMsg: $mqttSystemReplyMsg")
    }
}
