/*
 * Runs the control screen for a single device. It loads a per-model JSON config into five
 * RecyclerView adapters (sensor, mode, wind, switch, feature), fetches the device's status through
 * DeviceViewModel, and draws the mode, wind, sensor, switch and feature state along with three
 * animated views. Startup is a chain: initModelCustomData fills the adapters and the child-lock
 * support flag, then initView picks online or offline, and an online device goes through
 * getDeviceStatus, which builds a DeviceRealStatus and fans out to the refresh methods. After
 * that, MQTT pushes patch that same DeviceRealStatus in place and a 10-second MainHandler loop
 * re-queries room air-change data. Taps are checked against the shared flags isOnline, isOpen,
 * hasChildLock and hasDeviceErrorLevelHigh before sendCommand posts a command string.
 */
package com.pelsavio.xfj.device.control.xfj

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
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
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.common.util.DeviceStatusUtil
import com.pelsavio.xfj.common.util.LinkUtil
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.control.common.DelayedBottomDialog
import com.pelsavio.xfj.device.control.common.LightBottomDialog
import com.pelsavio.xfj.device.info.DeviceCO2Activity
import com.pelsavio.xfj.device.info.DeviceDetailActivity
import com.pelsavio.xfj.device.info.DeviceHCHOActivity
import com.pelsavio.xfj.device.info.DeviceHistoryActivity
import com.pelsavio.xfj.device.info.DeviceModelDescActivity
import com.pelsavio.xfj.device.info.DevicePMActivity
import com.pelsavio.xfj.device.info.DeviceRoomActivity
import com.pelsavio.xfj.device.model.AirHistory
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.DeviceDetail
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceRealStatus
import com.pelsavio.xfj.device.model.DeviceRoomInfo
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.FeatureData
import com.pelsavio.xfj.device.model.ModeData
import com.pelsavio.xfj.device.model.NetworkDataInfo2
import com.pelsavio.xfj.device.model.SensorData
import com.pelsavio.xfj.device.model.SubTypeData
import com.pelsavio.xfj.device.model.SwitchData
import com.pelsavio.xfj.device.model.WindData
import com.pelsavio.xfj.time.ScenarioTimerActivity
import com.pelsavio.xfj.ui.view.Oval.DotView
import com.pelsavio.xfj.ui.view.Oval.IonView
import com.pelsavio.xfj.ui.view.Oval.OvalView
import com.pelsavio.xfj.ui.web.WebActivity
import com.google.gson.Gson

import java.util.ArrayList
import java.util.Locale

import org.ralvanix.di.hybrid.route.RouteKeys
import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.library.util.MainHandler
import org.ralvanix.di.pdf.PDFActivity
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * Acts as its own IMqttMessageListener. It is registered in onPostResume and unregistered in
 * onPause, so MQTT callbacks only reach it between those two lifecycle points.
 */
class XfjDeviceActivity : BaseMqttActivity(), IMqttMessageListener {

    /**
     * Public rather than private, unlike the other adapters. Its rows show mesh months, delay
     * text, remote name and air-change count, each written by a different method.
     */
    var featureAdapter: XfjFeatureAdapter? = null
    private var sensorAdapter: XfjSensorAdapter? = null
    private var modeAdapter: XfjModeAdapter? = null
    private var windAdapter: XfjWindAdapter? = null
    private var switchAdapter: XfjSwitchAdapter? = null
    /**
     * Set from deviceInfo.online == "10" in initView and then changed only by MQTT online
     * messages. Every tap handler checks it first.
     */
    private var isOnline: Boolean = false
    /**
     * Starts from deviceInfo.open == "01" and is then kept in step with deviceRealStatus by
     * refreshDeviceStatus. Mode, wind, light and sensor-page extras all depend on it.
     */
    private var isOpen: Boolean = false
    /**
     * Becomes true only when the model config lists an XFJ_SWITCH_03 entry, and nothing resets it.
     * Until it is true, hasChildLock is never read from status or MQTT, so it stays false.
     */
    private var isSupportChildLock: Boolean = false
    private var hasChildLock: Boolean = false
    /**
     * Recomputed by DeviceStatusUtil from deviceInfo.deviceErrorDataList in initView and after
     * every MQTT error message. While it is true, mode and wind taps are refused with the error
     * text.
     */
    private var hasDeviceErrorLevelHigh: Boolean = false

    /**
     * Null until the first HTTP status arrives. The MQTT status and sensor handlers ignore pushes
     * while it is null, because they patch this object in place instead of building a new one.
     */
    private var deviceRealStatus: DeviceRealStatus? = null
    /**
     * Last value given to the oval animator, taken from getAnimationSpeed (400, 1000 or 1500).
     * Zero means no speed has been applied, so the close and offline paths reset it to force a
     * restart on the next open.
     */
    private var mCurrentSpeed: Int = 0
    /**
     * Mode and wind codes as last reported by the device. They are glued into outgoing commands so
     * that changing one keeps the other. refreshWindStatus sets the wind to "00" when the device
     * is closed.
     */
    private var mCurrentMode: String = XfjCommand.XFJ_MODE_01.command
    private var mCurrentWind: String = XfjCommand.XFJ_WIND_01.command

    /**
     * Filled from the model config. An empty or null value makes the filter-info feature show a
     * toast instead of opening the PDF page.
     */
    private var meshPDF: String? = ""

    lateinit var viewModel: DeviceViewModel

    lateinit var deviceInfo: DeviceInfo

    /**
     * Returns a one-element list holding this screen's device id, for BaseMqttActivity.
     */
    override fun getDeviceList(): MutableList<String> = listOf(deviceInfo.deviceId).toMutableList()

    fun getDeviceModel(): String = deviceInfo.model

    /**
     * Order matters. The view model and deviceInfo must exist before any init call reads them, and
     * initRecyclerView must create the adapters before the config observer set up in
     * initModelCustomData can fill them. The observer usually fires later, but it can fire at once
     * if the LiveData already holds a value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_xfj)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        // The caller must pass a serializable DeviceInfo under "deviceInfo". The non-null cast
        // throws if the extra is missing.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        DiStatusBar.setStatusBar(this, false, 0, true)
        findViewById<OvalView>(R.id.circle_view).setCircleRatio(1.2F)
        initModelCustomData()
        initNav()
        initRecyclerView()
        initEvent()
        initFreshAir()
        // 刷新换气次数
        refreshRoomInfo()
    }

    /**
     * Starts the 10-second room-info loop and MQTT delivery on every resume. onPause removes both,
     * so the pairing keeps only one loop and one listener registration alive at a time.
     */
    override fun onPostResume() {
        super.onPostResume()
        initRoomInfo()
        MqttMessageParser.registerMqttMessageListener(this)
    }

    /**
     * Observes the current fresh-air volume and writes it to tv_volume. A null result leaves the
     * old text. It is called again from onRestart and whenever the mode or wind changes, which
     * adds a fresh observer each time.
     */
    private fun initFreshAir() {
        viewModel.currentFreshAirVolume(deviceInfo.deviceId).observe(this, object : Observer<AirHistory?> {
            override fun onChanged(t: AirHistory?) {
                if (null != t) {
                    findViewById<TextView>(R.id.tv_volume).text = t.volume.toString()
                }
            }
        })
    }

    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(deviceInfo.deviceName)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTextColor(Color.WHITE)
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new_white)
        findViewById<DiNavigationBar>(R.id.nav_bar).setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Restarts the oval animation that onPause stopped, but only while the last known status is
     * open. It reuses mCurrentSpeed, because refreshWindStatus skips restarting when the speed has
     * not changed.
     */
    override fun onRestart() {
        super.onRestart()
        if (deviceRealStatus != null && deviceRealStatus!!.isOpen) {
            if (!findViewById<OvalView>(R.id.circle_view).isStartAnimator()) {
                findViewById<OvalView>(R.id.circle_view).startAnimator(mCurrentSpeed)
            }
        }
        initFreshAir()
    }

    /**
     * Runs from the config observer, after the adapters have their rows. Online fetches live
     * status and sets a connected icon for 4G or WiFi. Offline grays everything through
     * refreshDeviceOffline. Other netType values leave the icon as it is.
     */
    private fun initView() {
        isOnline = deviceInfo.online == "10"
        isOpen = deviceInfo.open == "01"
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
            // 设备离线
            refreshDeviceOffline()
        }
        // 检测是否存在高等级故障
        hasDeviceErrorLevelHigh =
            DeviceStatusUtil.hasDeviceErrorLevelHigh(deviceInfo.deviceType, deviceInfo.deviceErrorDataList)
    }

    /**
     * Drops a status that belongs to another device id. After refreshing the views, it also
     * fetches network signal and the remote name, so those two depend on a successful status read.
     */
    private fun getDeviceStatus() {
        viewModel.getDeviceStatus(deviceInfo.deviceId).observe(this, object : Observer<DeviceStatus?> {
            override fun onChanged(it: DeviceStatus?) {
                if (it != null && deviceInfo.deviceId == it.deviceId) {
                    deviceRealStatus = parseDeviceRealStatus(it)
                    if (null != deviceRealStatus) {
                        refreshDeviceStatus(deviceRealStatus!!)
                    }
                    // 获取网络信息
                    getNetworkDataInfo()
                    // 获取远程信息
                    initRemoteData()
                }
            }
        })
    }

    /**
     * Builds the five lists. Sensor, mode and wind scroll horizontally; switch and feature scroll
     * vertically. Every click handler reads the live flags at tap time, not when the list was
     * created.
     */
    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recycler_view_sensor).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        sensorAdapter = XfjSensorAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view_sensor).adapter = sensorAdapter
        // Only the PM2.5, CO2 and formaldehyde sensors open detail pages. Any other sensor code is
        // ignored, and nothing opens while the device is offline.
        sensorAdapter?.setOnItemClickListener(object : XfjSensorAdapter.OnItemClickListener {
            override fun onClick(position: Int, sensorData: SensorData) {
                if (!isOnline) {
                    showToast("设备已离线")
                } else {
                    when (sensorData.sensor) {
                        XfjCommand.XFJ_SENSOR_01.command -> {
                            // PM2.5
                            skipToPMPage()
                        }
                        XfjCommand.XFJ_SENSOR_02.command -> {
                            // 二氧化碳
                            skipToCo2Page()
                        }
                        XfjCommand.XFJ_SENSOR_03.command -> {
                            // 甲醛
                            skipToFormaldehydePage()
                        }
                    }
                }
            }
        })
        findViewById<RecyclerView>(R.id.recycler_view_mode).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        modeAdapter = XfjModeAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view_mode).adapter = modeAdapter
        // An offline or closed device clears the selection with -1. A child lock or high-level
        // error puts the highlight back on oldPosition. Otherwise the new mode is highlighted
        // before the command is sent, and the next status refresh confirms or corrects it.
        modeAdapter?.setOnItemClickListener(object : XfjModeAdapter.OnItemClickListener {
            override fun onClick(position: Int, oldPosition: Int, modeData: ModeData) {
                if (!isOnline) {
                    showToast("设备已离线")
                    modeAdapter?.updateStatus(-1)
                } else if (!isOpen) {
                    showToast("设备已关机")
                    modeAdapter?.updateStatus(-1)
                } else {
                    if (hasChildLock) {
                        showToast("童锁已打开")
                        modeAdapter?.updateStatus(oldPosition)
                    } else if (hasDeviceErrorLevelHigh) {
                        showToast(DeviceStatusUtil.getErrorData(deviceInfo))
                        modeAdapter?.updateStatus(oldPosition)
                    } else {
                        modeAdapter?.updateStatus(position)
                        // Matched in upper case, so a config entry such as "0a" still hits
                        // XFJ_MODE_0A. The command is XFJ_CMD_02 followed by the mode code and a
                        // wind code.
                        when (modeData.mode.uppercase(Locale.ROOT)) {
                            XfjCommand.XFJ_MODE_01.command -> {
                                // Modes 01, 07 and 0A always send XFJ_WIND_01. The other modes
                                // keep mCurrentWind, so switching from wind 03 to mode 02 sends
                                // CMD_02 + "02" + "03".
                                sendCommand(XfjCommand.XFJ_CMD_02.command + XfjCommand.XFJ_MODE_01.command + XfjCommand.XFJ_WIND_01.command)
                            }
                            XfjCommand.XFJ_MODE_02.command -> {
                                sendCommand(XfjCommand.XFJ_CMD_02.command + XfjCommand.XFJ_MODE_02.command + mCurrentWind)
                            }
                            XfjCommand.XFJ_MODE_03.command -> {
                                sendCommand(XfjCommand.XFJ_CMD_02.command + XfjCommand.XFJ_MODE_03.command + mCurrentWind)
                            }
                            XfjCommand.XFJ_MODE_04.command -> {
                                sendCommand(XfjCommand.XFJ_CMD_02.command + XfjCommand.XFJ_MODE_04.command + mCurrentWind)
                            }
                            XfjCommand.XFJ_MODE_05.command -> {
                                sendCommand(XfjCommand.XFJ_CMD_02.command + XfjCommand.XFJ_MODE_05.command + mCurrentWind)
                            }
                            XfjCommand.XFJ_MODE_06.command -> {
                                sendCommand(XfjCommand.XFJ_CMD_02.command + XfjCommand.XFJ_MODE_06.command + mCurrentWind)
                            }
                            XfjCommand.XFJ_MODE_07.command -> {
                                sendCommand(XfjCommand.XFJ_CMD_02.command + XfjCommand.XFJ_MODE_07.command + XfjCommand.XFJ_WIND_01.command)
                            }
                            XfjCommand.XFJ_MODE_08.command -> {
                                sendCommand(XfjCommand.XFJ_CMD_02.command + XfjCommand.XFJ_MODE_08.command + mCurrentWind)
                            }
                            XfjCommand.XFJ_MODE_09.command -> {
                                sendCommand(XfjCommand.XFJ_CMD_02.command + XfjCommand.XFJ_MODE_09.command + mCurrentWind)
                            }
                            XfjCommand.XFJ_MODE_0A.command -> {
                                sendCommand(XfjCommand.XFJ_CMD_02.command + XfjCommand.XFJ_MODE_0A.command + XfjCommand.XFJ_WIND_01.command)
                            }
                        }
                    }
                }

            }
        })
        findViewById<RecyclerView>(R.id.recycler_view_wind).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        windAdapter = XfjWindAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view_wind).adapter = windAdapter
        // Wind taps go through the same offline, closed, child-lock and error gates as mode taps.
        // On top of that, a set of modes refuses any wind change.
        windAdapter?.setOnItemClickListener(object : XfjWindAdapter.OnItemClickListener {
            override fun onClick(position: Int, windData: WindData) {
                if (!isOnline) {
                    showToast("设备已离线")
                    windAdapter?.updateStatus(-1)
                } else if (!isOpen) {
                    showToast("设备已关机")
                    windAdapter?.updateStatus(-1)
                } else {
                    if (hasChildLock) {
                        showToast("童锁已打开")
                        // Reverts the highlight to the row index taken from the current wind code
                        // read as hex minus one. For example, "03" gives index 2 and "00" gives
                        // -1, which clears the selection.
                        windAdapter?.updateStatus(Integer.parseInt(mCurrentWind, 16) - 1)
                    } else if (hasDeviceErrorLevelHigh) {
                        showToast(DeviceStatusUtil.getErrorData(deviceInfo))
                        windAdapter?.updateStatus(Integer.parseInt(mCurrentWind, 16) - 1)
                    } else if (mCurrentMode == XfjCommand.XFJ_MODE_01.command
                        || mCurrentMode == XfjCommand.XFJ_MODE_07.command
                        || mCurrentMode.uppercase(Locale.ROOT) == XfjCommand.XFJ_MODE_0A.command
                        || mCurrentMode == XfjCommand.XFJ_MODE_81.command
                        || mCurrentMode == XfjCommand.XFJ_MODE_82.command
                        || mCurrentMode == XfjCommand.XFJ_MODE_83.command
                        || mCurrentMode == XfjCommand.XFJ_MODE_84.command
                        || mCurrentMode == XfjCommand.XFJ_MODE_85.command
                        || mCurrentMode == XfjCommand.XFJ_MODE_86.command
                        || mCurrentMode == XfjCommand.XFJ_MODE_87.command
                        || mCurrentMode == XfjCommand.XFJ_MODE_88.command
                        || mCurrentMode == XfjCommand.XFJ_MODE_89.command
                        || mCurrentMode.uppercase(Locale.ROOT) == XfjCommand.XFJ_MODE_8A.command
                    ) {
                        // Refused in modes 01, 07, 0A and every 81 to 8A code. The loop below
                        // re-highlights whichever wind row refreshWindStatus last marked as
                        // isSelected, undoing the adapter's tap highlight.
                        showToast("当前模式或状态下不能调节风速")
                        // 恢复wind
                        if (windAdapter?.dataList.isNullOrEmpty()) return
                        var index = 0
                        windAdapter?.dataList?.forEach {
                            if (it.isSelected) {
                                windAdapter?.updateStatus(index)
                            }
                            index++
                        }
                    } else {
                        // 切换风速后直接刷新
                        windAdapter?.updateStatus(position)
                        // The current mode is kept and only the wind byte changes. For example,
                        // mode "02" with wind 02 sends CMD_02 + "02" + "02". Speeds outside the
                        // three known codes send nothing, even though the row is highlighted.
                        when (windData.speed) {
                            XfjCommand.XFJ_WIND_01.command -> {
                                sendCommand(XfjCommand.XFJ_CMD_02.command + mCurrentMode + XfjCommand.XFJ_WIND_01.command)
                            }
                            XfjCommand.XFJ_WIND_02.command -> {
                                sendCommand(XfjCommand.XFJ_CMD_02.command + mCurrentMode + XfjCommand.XFJ_WIND_02.command)
                            }
                            XfjCommand.XFJ_WIND_03.command -> {
                                sendCommand(XfjCommand.XFJ_CMD_02.command + mCurrentMode + XfjCommand.XFJ_WIND_03.command)
                            }
                        }
                    }
                }
            }
        })
        findViewById<RecyclerView>(R.id.recycler_view_switch).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        switchAdapter = XfjSwitchAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view_switch).adapter = switchAdapter
        findViewById<RecyclerView>(R.id.recycler_view_feature).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        featureAdapter = XfjFeatureAdapter()
        findViewById<RecyclerView>(R.id.recycler_view_feature).adapter = featureAdapter
        // Only the offline check applies to every feature. Filter info, delay, history, timer and
        // room open even when the device is closed. Light additionally needs the device open and
        // no child lock. Feature 06 does nothing, and 08 and 09 share the history page.
        featureAdapter?.setOnItemClickListener(object : XfjFeatureAdapter.OnItemClickListener {
            override fun onClick(position: Int, featureData: FeatureData) {
                if (!isOnline) {
                    showToast("设备已离线")
                } else {
                    when (featureData.feature) {
                        XfjCommand.XFJ_FEATURE_01.command -> {
                            // 查看滤网
                            skipToMeshDescPage()
                        }
                        XfjCommand.XFJ_FEATURE_02.command -> {
                            // 灯光
                            if (!getDeviceIsOpen()) {
                                showToast("设备已关机")
                            } else if (hasChildLock) {
                                showToast("童锁已打开")
                            } else {
                                // 打开亮度调节弹窗
                                showSelectLightDialog()
                            }
                        }
                        XfjCommand.XFJ_FEATURE_03.command -> {
                            // 延时
                            showSelectDelayedDialog()
                        }
                        XfjCommand.XFJ_FEATURE_04.command -> {
                            // 设备历史
                            skipToHistoryPage()
                        }
                        XfjCommand.XFJ_FEATURE_05.command -> {
                            // 定时
                            skipToScenarioTimerPage()
                        }
                        XfjCommand.XFJ_FEATURE_06.command -> {
                            // 不做处理
                        }
                        XfjCommand.XFJ_FEATURE_07.command -> {
                            // 所在房间
                            skipToRoomPage()
                        }
                        XfjCommand.XFJ_FEATURE_08.command -> {
                            skipToHistoryPage()
                        }
                        XfjCommand.XFJ_FEATURE_09.command -> {
                            skipToHistoryPage()
                        }
                    }
                }

            }
        })
    }

    /**
     * Attached only when the config has more than three sensors. At the end only the left arrow
     * shows, at the start only the right arrow, and in between neither. The end check runs first,
     * so a list that fits exactly counts as at the end.
     */
    private fun sensorListScrollListener() {
        findViewById<RecyclerView>(R.id.recycler_view_sensor).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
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
     * At the end when visible width plus scroll offset reaches the total range. For example,
     * extent 1000 + offset 500 ≥ range 1500 gives true.
     */
    private fun isSlideToEnd(recyclerView: RecyclerView?): Boolean {
        if (recyclerView == null) return false
        return recyclerView.computeHorizontalScrollExtent() + recyclerView.computeHorizontalScrollOffset() >= recyclerView.computeHorizontalScrollRange()
    }

    private fun isSlideToStart(recyclerView: RecyclerView?): Boolean {
        if (recyclerView == null) return false
        return recyclerView.computeHorizontalScrollOffset() <= 0
    }

    /**
     * Opens the PDF viewer with the config's meshPDF value and a fixed title.
     */
    private fun skipToMeshDescPage() {
        if (meshPDF.isNullOrEmpty()) {
            showToast("未配置该型号的滤网小知识")
            return
        }
        val intent = Intent(this, PDFActivity::class.java)
        intent.putExtra("PDF", meshPDF)
        intent.putExtra("title", "滤网维护")
        startActivity(intent)
    }

    private fun skipToHistoryPage() {
        val intent = Intent(this, DeviceHistoryActivity::class.java)
        intent.putExtra("deviceId", deviceInfo.deviceId)
        intent.putExtra("deviceModel", deviceInfo.model)
        startActivity(intent)
    }

    /**
     * Sends the live PM2.5 value only while open, otherwise "--", matching what the sensor row
     * shows. The CO2 and formaldehyde pages below follow the same rule.
     */
    private fun skipToPMPage() {
        val intent = Intent(this, DevicePMActivity::class.java)
        intent.putExtra("deviceInfo", deviceInfo)
        if (isOpen) {
            intent.putExtra("pm25", deviceRealStatus?.pm25)
        } else {
            intent.putExtra("pm25", "--")
        }
        startActivity(intent)
    }

    private fun skipToCo2Page() {
        val intent = Intent(this, DeviceCO2Activity::class.java)
        intent.putExtra("deviceId", deviceInfo.deviceId)
        if (isOpen) {
            intent.putExtra("co2", deviceRealStatus?.co2)
        } else {
            intent.putExtra("co2", "--")
        }
        startActivity(intent)
    }

    private fun skipToFormaldehydePage() {
        val intent = Intent(this, DeviceHCHOActivity::class.java)
        intent.putExtra("deviceId", deviceInfo.deviceId)
        if (isOpen) {
            intent.putExtra("formaldehyde", deviceRealStatus?.formaldehyde)
        } else {
            intent.putExtra("formaldehyde", "--")
        }
        startActivity(intent)
    }

    private fun skipToRoomPage() {
        val intent = Intent(this, DeviceRoomActivity::class.java)
        intent.putExtra("deviceId", deviceInfo.deviceId)
        intent.putExtra("isOpen", isOpen)
        startActivity(intent)
    }

    private fun skipToScenarioTimerPage() {
        val intent = Intent(this@XfjDeviceActivity, ScenarioTimerActivity::class.java)
        // The timer page gets "01" through the intent's type field, not as an extra.
        intent.type = "01"
        intent.putExtra("deviceId", deviceInfo.deviceId)
        intent.putExtra("deviceModel", deviceInfo.model)
        startActivity(intent)
    }

    /**
     * Settings opens with request code 100, which onActivityResult uses to handle unbinding and
     * renaming.
     */
    private fun initEvent() {
        findViewById<ImageView>(R.id.device_setting).setOnClickListener {
            val intent = Intent(this@XfjDeviceActivity, DeviceDetailActivity::class.java)
            intent.putExtra("deviceInfo", deviceInfo)
            startActivityForResult(intent, 100)
        }
        // The CheckBox has already toggled when the click arrives, so isChecked is the state the
        // user wants. Offline forces it back to unchecked. Otherwise it stays as tapped until a
        // status refresh or a failed sendCommand sets it.
        findViewById<CheckBox>(R.id.cb_switch)?.setOnClickListener {
            if (!isOnline) {
                showToast("设备已离线")
                findViewById<CheckBox>(R.id.cb_switch)?.isChecked = false
            } else {
                // 打开/关闭设备
                if (findViewById<CheckBox>(R.id.cb_switch)?.isChecked!!) {
                    sendCommand(XfjCommand.XFJ_OPEN_DEVICE.command)
                } else {
                    sendCommand(XfjCommand.XFJ_CLOSE_DEVICE.command)
                }
            }
        }
        // The status line opens a help web page whose URL comes from LinkUtil under the key
        // "device_use_prob".
        findViewById<TextView>(R.id.tv_status).setOnClickListener {
            val intent1 = Intent(this@XfjDeviceActivity, WebActivity::class.java)
            intent1.putExtra(RouteKeys.URL.name, LinkUtil.getUrlOfKey("device_use_prob"))
            intent1.putExtra("title", "设备使用问题")
            startActivity(intent1)
        }
    }

    /**
     * Fetches signal strength for the status icon. It is called after each HTTP status and again
     * from refreshDeviceClose.
     */
    private fun getNetworkDataInfo() {
        viewModel.getNetworkDataInfo2(deviceInfo.deviceId)
            .observe(this, object : Observer<NetworkDataInfo2?> {
                override fun onChanged(t: NetworkDataInfo2?) {
                    if (t != null) {
                        refreshWiFiStatus(t)
                    }
                }
            })
    }

    /**
     * Maps rssiLevel 1 to 3 onto matching WiFi or 4G icons. Any other level, or missing
     * per-network info, leaves the icon set by initView.
     */
    private fun refreshWiFiStatus(networkDataInfo: NetworkDataInfo2) {
        if (networkDataInfo.netType == NetworkType.NETWORK_WIFI.networkType) {
            val netInfoWiFi = networkDataInfo.netInfoWiFi ?: return
            when (netInfoWiFi.rssiLevel) {
                1 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_1)
                2 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_2)
                3 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_3)
            }
        } else if (networkDataInfo.netType == NetworkType.NETWORK_4G.networkType) {
            val netInfo4G = networkDataInfo.netInfo4G ?: return
            when (netInfo4G.rssiLevel) {
                1 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_1)
                2 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_2)
                3 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_3)
            }
        }
    }

    /**
     * The server config is cached in SPUtil under its subType. When the server gives null, the
     * cached copy under the device model is used instead. initView runs either way, so status
     * still loads when no config exists, just with empty adapters.
     */
    private fun initModelCustomData() {
        viewModel.getBySubType(deviceInfo.model).observe(this, object : Observer<SubTypeData?> {
            override fun onChanged(t: SubTypeData?) {
                if (t != null) {
                    SPUtil.putString(t.subType, t.customData)
                    updateAdapterData(t.customData)

                } else {
                    val data = SPUtil.getString(deviceInfo.model)
                    if (data != null) {
                        updateAdapterData(data)
                    }
                }
                initView()
            }
        })
    }

    /**
     * Decodes CustomConfigData with Gson. A null result returns early, and each null array leaves
     * its adapter untouched. The card_color click is only wired when isNeedModeDesc is set.
     */
    private fun updateAdapterData(customDataString: String) {
        val customData = Gson().fromJson(customDataString, CustomConfigData::class.java) ?: return
        meshPDF = customData.meshPDF
        if (customData.modeArray != null) {
            modeAdapter?.setData(customData.modeArray)
        }
        if (customData.windArray != null) {
            windAdapter?.setData(customData.windArray)
        }
        if (customData.sensorArray != null) {
            sensorAdapter?.setData(customData.sensorArray)
            if (customData.sensorArray.size > 3) {
                // 加载两边箭头显示
                sensorListScrollListener()
            }
        }
        if (customData.switchArray != null) {
            switchAdapter?.setData(customData.switchArray)
            if (customData.switchArray.isNotEmpty()) {
                // Any switch entry equal to XFJ_SWITCH_03 turns on child-lock support. This must
                // run before parseDeviceRealStatus, which only reads childLock when support is on.
                customData.switchArray.forEach {
                    if (it.switch == XfjCommand.XFJ_SWITCH_03.command) {
                        isSupportChildLock = true
                    }
                }
            }
        }
        if (customData.featureArray != null) {
            featureAdapter?.setData(customData.featureArray)
        }
        if (customData.isNeedModeDesc) {
            // 点击模式色块查看模式说明
            findViewById<CardView>(R.id.card_color).setOnClickListener {
                // The mode-description page gets the current mode code, and opens only while the
                // device is online and open.
                if (!isOnline) {
                    showToast("设备已离线")
                } else {
                    if (!isOpen) {
                        showToast("设备已关机")
                    } else {
                        val intent =
                            Intent(this@XfjDeviceActivity, DeviceModelDescActivity::class.java)
                        intent.putExtra("currentMode", mCurrentMode)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    /**
     * A missing remoteDeviceId, or a null lookup result, shows the placeholder text in the feature
     * list instead of a device name.
     */
    private fun initRemoteData() {
        if (deviceInfo.remoteDeviceId == null) {
            featureAdapter?.updateRemoteData("暂无")
        } else {
            viewModel.getUserDevice(deviceInfo.remoteDeviceId).observe(this,
                object : Observer<DeviceDetail?> {
                    override fun onChanged(t: DeviceDetail?) {
                        if (t != null) {
                            featureAdapter?.updateRemoteData(t.deviceName)
                        } else {
                            featureAdapter?.updateRemoteData("暂无")
                        }
                    }

                })
        }
    }

    /**
     * The first transition from closed to open also refreshes room air-change data, because
     * refreshRoomInfo reports 0 changes as -1 while the device is closed.
     */
    private fun refreshDeviceStatus(deviceRealStatus: DeviceRealStatus) {
        if (deviceRealStatus.isOpen) {
            // 刷新设备开机状态
            if (!isOpen) {
                refreshRoomInfo()
            }
            isOpen = true
            refreshDeviceOpen(deviceRealStatus)
        } else {
            isOpen = false
            refreshDeviceClose(deviceRealStatus)
        }
    }

    /**
     * Refreshes hasChildLock as a side effect, when child lock is supported, before building the
     * snapshot. That way the value passed in below and the one the tap gates read agree.
     */
    private fun parseDeviceRealStatus(deviceStatus: DeviceStatus): DeviceRealStatus {
        if (isSupportChildLock) {
            hasChildLock = deviceStatus.childLock == "01"
        }
        // On an open device, empty tvoc, pattern or wind are filled with "01" on the DeviceStatus
        // itself, so the !! reads below cannot throw. A closed device gets "--" for readings, "00"
        // for mode and wind, false for open, and zeros for brightness and clock.
        return if (deviceStatus.open == "01") {
            if (deviceStatus.tvoc.isNullOrEmpty()) {
                deviceStatus.tvoc = "01"
            }
            if (deviceStatus.pattern.isNullOrEmpty()) {
                deviceStatus.pattern = "01"
            }
            if (deviceStatus.wind.isNullOrEmpty()) {
                deviceStatus.wind = "01"
            }
            DeviceRealStatus(
                isOnline,
                deviceInfo.deviceId,
                hasChildLock,
                deviceInfo.deviceName,
                DeviceStatusUtil.getErrorData(deviceInfo),
                deviceStatus.tvoc!!,
                deviceStatus.pm25.toString(),
                deviceStatus.co2.toString(),
                deviceStatus.formaldehyde.toString(),
                getRealMeshCycle(deviceStatus.meshCycle),
                deviceStatus.open == "01",
                deviceStatus.pattern!!,
                deviceStatus.wind!!,
                deviceStatus.temperature.toString(),
                deviceStatus.humidity.toString(),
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
                deviceStatus.ambientLampBrightness,
            )
        } else {
            DeviceRealStatus(
                isOnline,
                deviceInfo.deviceId,
                hasChildLock,
                deviceInfo.deviceName,
                DeviceStatusUtil.getErrorData(deviceInfo),
                "--",
                "--",
                "--",
                "--",
                getRealMeshCycle(deviceStatus.meshCycle),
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
     * Turns minutes into months of 30 days (43200 minutes), rounded up. Values of 60 or less, and
     * values over 525600, give 0. For example, 61 gives 1, 43200 gives 1, 43201 gives 2, and
     * 525600 gives 12.
     */
    private fun getRealMeshCycle(meshCycle: Int): Int {
        var cycle = meshCycle
        if (cycle <= 60) cycle = 0
        return if (cycle > 0 && cycle <= 525600) {
            // 不超过 365 天（分钟）, 按 30 天一个月向上取整
            if (cycle % 43200 == 0) cycle / 43200 else cycle / 43200 + 1
        } else {
            0
        }
    }

    /**
     * Unlike refreshDeviceClose, this path first sets the online label, checked switch and status
     * line through refreshOtherStatus, then refreshes mode before wind. refreshWindStatus compares
     * against the mCurrentMode that refreshModeStatus just wrote.
     */
    private fun refreshDeviceOpen(deviceRealStatus: DeviceRealStatus) {
        // 刷新其余状态
        refreshOtherStatus(deviceRealStatus)
        // 刷新工作模式
        refreshModeStatus(deviceRealStatus)
        // 刷新风速
        refreshWindStatus(deviceRealStatus)
        // 刷新传感器
        refreshSensorStatus(deviceRealStatus)
        // 刷新开关设备
        refreshSwitchStatus(deviceRealStatus)
        // 滤网剩余时间/延时关机等功能状态刷新
        refreshFeatureStatus(deviceRealStatus)
    }

    /**
     * Reschedules itself every 10 seconds through MainHandler while the activity is alive. Once it
     * is destroyed or finishing, it clears all MainHandler callbacks instead of posting again.
     */
    private fun initRoomInfo() {
        if (!isDestroyed && !this.isFinishing) {
            MainHandler.postDelay(10 * 1000L, object : Runnable {
                override fun run() {
                    refreshRoomInfo()
                    initRoomInfo()
                }
            })
        } else {
            MainHandler.removeAll()
        }
    }

    /**
     * A zero air-change count shows 0 only when the device is open and online, otherwise -1. A
     * non-zero count shows its value when online, otherwise -1. A null result leaves the row
     * unchanged.
     */
    private fun refreshRoomInfo() {
        viewModel.queryDeviceRoomInfo(deviceInfo.deviceId)
            .observe(this, object : Observer<DeviceRoomInfo?> {
                override fun onChanged(t: DeviceRoomInfo?) {
                    if (t != null) {
                        if (t.airChangeTimes == 0F) {
                            if (isOpen && isOnline) {
                                featureAdapter?.updateAirCount(0F)
                            } else {
                                featureAdapter?.updateAirCount(-1F)
                            }
                        } else {
                            if (isOnline) {
                                featureAdapter?.updateAirCount(t.airChangeTimes)
                            } else {
                                featureAdapter?.updateAirCount(-1F)
                            }
                        }
                    }
                }
            })
    }

    /**
     * With no recorded errors, the status line asks for a filter change when meshCycle is 0, which
     * also covers the out-of-range cases from getRealMeshCycle, and is hidden otherwise. INVISIBLE
     * keeps its layout space. With errors it shows the error text built by DeviceStatusUtil.
     */
    private fun refreshOtherStatus(deviceRealStatus: DeviceRealStatus) {
        findViewById<TextView>(R.id.tv_wifi).text = "在线"
        findViewById<TextView>(R.id.tv_wifi).setTextColor(resources.getColor(R.color.color_brand))
        findViewById<CheckBox>(R.id.cb_switch).isChecked = true
        if (deviceInfo.deviceErrorDataList.isNullOrEmpty()) {
            // 滤网剩余时间为 0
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
     * Feature 01 shows the mesh months. Feature 03 shows the "alarmClock" string from SPUtil, or
     * the placeholder when it is empty. Features 04 and 05 are blanked, and 02 is left alone.
     */
    private fun refreshFeatureStatus(deviceRealStatus: DeviceRealStatus) {
        featureAdapter?.dataList?.forEach {
            if (it.feature == XfjCommand.XFJ_FEATURE_01.command) {
                it.value = deviceRealStatus.meshCycle.toString()
            } else if (it.feature == XfjCommand.XFJ_FEATURE_02.command) {


            } else if (it.feature == XfjCommand.XFJ_FEATURE_03.command) {
                val alarmClock = SPUtil.getString("alarmClock")
                if (alarmClock.isNullOrEmpty()) {
                    it.value = "暂无"
                } else {
                    it.value = alarmClock
                }
            } else if (it.feature == XfjCommand.XFJ_FEATURE_04.command) {
                it.value = ""
            } else if (it.feature == XfjCommand.XFJ_FEATURE_05.command) {
                it.value = ""
            }
            featureAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Only the child-lock and negative-ion rows follow device status. Any other switch row keeps
     * its current isOpen until refreshDeviceOffline sets it false.
     */
    private fun refreshSwitchStatus(deviceRealStatus: DeviceRealStatus) {
        switchAdapter?.dataList?.forEach {
            if (it.switch == XfjCommand.XFJ_SWITCH_03.command) {
                // 童锁
                it.isOpen = deviceRealStatus.childLockOpen
            } else if (it.switch == XfjCommand.XFJ_SWITCH_05.command) {
                // 负离子
                it.isOpen = deviceRealStatus.negativeIonsOpen
            }
            switchAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Returns before any animation work when the model has no wind rows, so the ion, dot and oval
     * views then do not change here.
     */
    private fun refreshWindStatus(deviceRealStatus: DeviceRealStatus) {
        val windArray = windAdapter?.dataList
        if (windArray.isNullOrEmpty()) {
            return
        }
        // A change in wind reloads fresh-air volume. A closed device stores "00" as the current
        // wind.
        if (deviceRealStatus.isOpen) {
            if (mCurrentWind != deviceRealStatus.wind) {
                initFreshAir()
            }
            mCurrentWind = deviceRealStatus.wind
        } else {
            mCurrentWind = "00"
            modeAdapter?.updateStatus(Integer.parseInt("00", 16) - 1)
        }
        // Marks the row whose speed equals the reported wind and highlights it. These isSelected
        // flags are what the wind tap handler restores when a change is refused.
        var index = 0
        windArray.forEach {
            if (it.speed == deviceRealStatus.wind) {
                it.isSelected = true
                windAdapter?.updateStatus(index)
            } else {
                it.isSelected = false
            }
            index++
        }
        // 负离子模式
        if (deviceRealStatus.negativeIonsOpen) {
            // Negative ions on means the ion animation runs and the dot animation stops. Off means
            // the reverse, with dots started at the wind code read as decimal times 30, so "02"
            // gives 60.
            findViewById<IonView>(R.id.ion_view).setIsClearIon(false)
            if (!findViewById<IonView>(R.id.ion_view).isStartAnimator()) {
                findViewById<IonView>(R.id.ion_view).startAnimator()
            }
            findViewById<DotView>(R.id.dot_view).setIsClearDot(true)
            if (findViewById<DotView>(R.id.dot_view).isStartAnimator()) {
                findViewById<DotView>(R.id.dot_view).stopAnimator()
            }
        } else {
            if (findViewById<IonView>(R.id.ion_view).isStartAnimator()) {
                findViewById<IonView>(R.id.ion_view).setIsClearIon(true)
                findViewById<IonView>(R.id.ion_view).stopAnimator()
            }
            findViewById<DotView>(R.id.dot_view).setIsClearDot(false)
            if (!findViewById<DotView>(R.id.dot_view).isStartAnimator()) {
                try {
                    // A wind code that is not a decimal number makes parseInt throw. The exception
                    // is caught and printed, so no dot animation starts.
                    findViewById<DotView>(R.id.dot_view).startAnimator(Integer.parseInt(deviceRealStatus.wind) * 30)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                // 重复刷新相同风速
                if (getAnimationSpeed(deviceRealStatus) == mCurrentSpeed) {
                    // Dots already running at the same animation speed are left alone. This return
                    // also skips the oval update, which would not have changed in that case
                    // anyway.
                    return
                } else {
                    findViewById<DotView>(R.id.dot_view).stopAnimator()
                    findViewById<DotView>(R.id.dot_view).startAnimator(
                        Integer.parseInt(
                            deviceRealStatus.wind
                        ) * 30
                    )
                }
            }
        }

        // 刷新风量点个数条件
        val speed: Int = getAnimationSpeed(deviceRealStatus)
        // 重复刷新相同风速
        if (speed == mCurrentSpeed) {
            // Same speed as last time means the oval keeps running untouched. Otherwise it is
            // stopped if running and restarted with the new value.
            return
        }
        mCurrentSpeed = speed
        if (findViewById<OvalView>(R.id.circle_view).isStartAnimator()) {
            findViewById<OvalView>(R.id.circle_view).stopAnimator()
            findViewById<OvalView>(R.id.circle_view).startAnimator(speed)
        } else {
            findViewById<OvalView>(R.id.circle_view).startAnimator(speed)
        }
    }

    /**
     * Wind 03 maps to 400 and wind 02 to 1000. Wind 01 and every other code, including "00", map
     * to 1500.
     */
    private fun getAnimationSpeed(deviceRealStatus: DeviceRealStatus): Int {
        return if (deviceRealStatus.wind == XfjCommand.XFJ_WIND_03.command) {
            400
        } else if (deviceRealStatus.wind == XfjCommand.XFJ_WIND_02.command) {
            1000
        } else if (deviceRealStatus.wind == XfjCommand.XFJ_WIND_01.command) {
            1500
        } else {
            1500
        }
    }

    /**
     * A change in mode reloads fresh-air volume before mCurrentMode is overwritten. That ordering
     * also lets getTVOCLevel, called later in the same refresh, see the new mode.
     */
    private fun refreshModeStatus(deviceRealStatus: DeviceRealStatus) {
        val modeArray = modeAdapter?.dataList
        if (modeArray.isNullOrEmpty()) {
            return
        }
        if (mCurrentMode != deviceRealStatus.model) {
            initFreshAir()
        }
        mCurrentMode = deviceRealStatus.model
        var index = 0
        modeArray.forEach {
            // Codes starting with "8" are matched on their last character alone, ignoring case.
            // For example, "83" highlights a row whose mode ends in "3", and "8A" highlights one
            // ending in "a" or "A". Other codes must match the whole string.
            if (deviceRealStatus.model.startsWith("8")) {
                if (it.mode.last().equals(deviceRealStatus.model.last(), true)) {
                    modeAdapter?.updateStatus(index)
                }
            } else {
                if (it.mode.equals(deviceRealStatus.model, true)) {
                    modeAdapter?.updateStatus(index)
                }
            }
            index++
        }
    }

    /**
     * A closed device shows "--" for every sensor. TVOC is turned into a word label by
     * getTVOCLevel, and every other sensor row shows its raw string.
     */
    private fun refreshSensorStatus(deviceRealStatus: DeviceRealStatus) {
        sensorAdapter?.dataList?.forEach {
            if (it.sensor == XfjCommand.XFJ_SENSOR_00.command) {
                it.value = getTVOCLevel(deviceRealStatus)
            } else if (it.sensor == XfjCommand.XFJ_SENSOR_01.command) {
                if (deviceRealStatus.isOpen) {
                    it.value = deviceRealStatus.pm25
                } else {
                    it.value = "--"
                }
            } else if (it.sensor == XfjCommand.XFJ_SENSOR_02.command) {
                // 二氧化碳
                if (deviceRealStatus.isOpen) {
                    it.value = deviceRealStatus.co2
                } else {
                    it.value = "--"
                }
            } else if (it.sensor == XfjCommand.XFJ_SENSOR_03.command) {
                // 甲醛
                if (deviceRealStatus.isOpen) {
                    it.value = deviceRealStatus.formaldehyde
                } else {
                    it.value = "--"
                }
            } else if (it.sensor == XfjCommand.XFJ_SENSOR_04.command) {
                // 温度
                if (deviceRealStatus.isOpen) {
                    it.value = deviceRealStatus.temp
                } else {
                    it.value = "--"
                }
            } else if (it.sensor == XfjCommand.XFJ_SENSOR_05.command) {
                // 湿度
                if (deviceRealStatus.isOpen) {
                    it.value = deviceRealStatus.hump
                } else {
                    it.value = "--"
                }
            }
            sensorAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Also repaints the mode label and color card. Any mode starting with "8" shows the defrost
     * label with one fixed color whatever the level. Otherwise the air-volume label is shown with
     * a color per TVOC level 01, 02 or 03, which return the three level words. Any other code
     * returns "--" and leaves the card as it was.
     */
    private fun getTVOCLevel(deviceRealStatus: DeviceRealStatus): String {
        if (!deviceRealStatus.isOpen) {
            return "--"
        } else {
            if (deviceRealStatus.tvoc == XfjCommand.XFJ_TVOC_01.command) {
                if (mCurrentMode.startsWith("8")) {
                    findViewById<TextView>(R.id.tv_desc).text = "除霜"
                    findViewById<CardView>(R.id.card_color)
                        .setCardBackgroundColor(Color.parseColor("#FD964B"))
                } else {
                    findViewById<TextView>(R.id.tv_desc).text = "风量"
                    findViewById<CardView>(R.id.card_color)
                        .setCardBackgroundColor(Color.parseColor("#3CCB85"))
                }
                return "清新"
            } else if (deviceRealStatus.tvoc == XfjCommand.XFJ_TVOC_02.command) {
                if (mCurrentMode.startsWith("8")) {
                    findViewById<TextView>(R.id.tv_desc).text = "除霜"
                    findViewById<CardView>(R.id.card_color)
                        .setCardBackgroundColor(Color.parseColor("#FD964B"))
                } else {
                    findViewById<TextView>(R.id.tv_desc).text = "风量"
                    findViewById<CardView>(R.id.card_color)
                        .setCardBackgroundColor(Color.parseColor("#FFC400"))
                }
                return "良好"
            } else if (deviceRealStatus.tvoc == XfjCommand.XFJ_TVOC_03.command) {
                if (mCurrentMode.startsWith("8")) {
                    findViewById<TextView>(R.id.tv_desc).text = "除霜"
                    findViewById<CardView>(R.id.card_color)
                        .setCardBackgroundColor(Color.parseColor("#FD964B"))
                } else {
                    findViewById<TextView>(R.id.tv_desc).text = "风量"
                    findViewById<CardView>(R.id.card_color)
                        .setCardBackgroundColor(Color.parseColor("#FF5F59"))
                }
                return "污浊"
            }
        }
        return "--"
    }

    /**
     * Runs the same sub-refreshes as the open path, minus refreshOtherStatus, then forces the
     * closed look. The online label stays on, the switch unchecks, selections clear, all three
     * animations stop and the card turns gray. Resetting mCurrentSpeed to 0 makes the next open
     * restart the oval.
     */
    private fun refreshDeviceClose(deviceRealStatus: DeviceRealStatus) {
        // 刷新传感器
        refreshSensorStatus(deviceRealStatus)
        // 刷新工作模式
        refreshModeStatus(deviceRealStatus)
        // 刷新风速
        refreshWindStatus(deviceRealStatus)
        // 刷新开关设备
        refreshSwitchStatus(deviceRealStatus)
        // 滤网剩余时间/延时关机等功能状态刷新
        refreshFeatureStatus(deviceRealStatus)

        findViewById<TextView>(R.id.tv_wifi).text = "在线"
        findViewById<TextView>(R.id.tv_wifi).setTextColor(resources.getColor(R.color.color_brand))
        // 刷新网络信息
        getNetworkDataInfo()
        findViewById<CheckBox>(R.id.cb_switch).isChecked = false
        // 模式
        modeAdapter?.updateStatus(-1)
        // 风速
        windAdapter?.updateStatus(-1)
        // 停止动画
        if (findViewById<OvalView>(R.id.circle_view).isStartAnimator()) {
            findViewById<OvalView>(R.id.circle_view).stopAnimator()
        }
        if (findViewById<IonView>(R.id.ion_view).isStartAnimator()) {
            findViewById<IonView>(R.id.ion_view).setIsClearIon(true)
            findViewById<IonView>(R.id.ion_view).stopAnimator()
        }
        if (findViewById<DotView>(R.id.dot_view).isStartAnimator()) {
            findViewById<DotView>(R.id.dot_view).setIsClearDot(true)
            findViewById<DotView>(R.id.dot_view).stopAnimator()
        }
        // 模式色块
        findViewById<CardView>(R.id.card_color)
            .setCardBackgroundColor(Color.parseColor("#838A9D"))
        // 新风量
        findViewById<TextView>(R.id.tv_volume).text = "0"
        mCurrentSpeed = 0

    }

    /**
     * Does not change isOnline. Callers that know the device went offline set it themselves.
     * Sensors show "--", switches turn off, animations stop, and the icon uses the 4G gray image
     * for 4G or the WiFi gray image for any other netType.
     */
    private fun refreshDeviceOffline() {
        sensorAdapter?.dataList?.forEach {
            it.value = "--"
            sensorAdapter?.notifyDataSetChanged()
        }
        switchAdapter?.dataList?.forEach {
            it.isOpen = false
            switchAdapter?.notifyDataSetChanged()
        }
        if (findViewById<OvalView>(R.id.circle_view).isStartAnimator()) {
            findViewById<OvalView>(R.id.circle_view).stopAnimator()
        }
        if (findViewById<IonView>(R.id.ion_view).isStartAnimator()) {
            findViewById<IonView>(R.id.ion_view).setIsClearIon(true)
            findViewById<IonView>(R.id.ion_view).stopAnimator()
        }
        if (findViewById<DotView>(R.id.dot_view).isStartAnimator()) {
            findViewById<DotView>(R.id.dot_view).setIsClearDot(true)
            findViewById<DotView>(R.id.dot_view).stopAnimator()
        }

        findViewById<TextView>(R.id.tv_wifi).text = "离线"
        findViewById<TextView>(R.id.tv_wifi).setTextColor(resources.getColor(R.color.color_hint))
        if (deviceInfo.netType == NetworkType.NETWORK_4G.networkType) {
            findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_0)
        } else {
            findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_gray1)
        }
        modeAdapter?.updateStatus(-1)
        windAdapter?.updateStatus(-1)
        findViewById<CheckBox>(R.id.cb_switch).isChecked = false
        // 模式色块
        findViewById<CardView>(R.id.card_color)
            .setCardBackgroundColor(Color.parseColor("#A6AAB8"))
        // 新风量
        findViewById<TextView>(R.id.tv_volume).text = "0"
        mCurrentSpeed = 0
    }

    /**
     * Both dialogs hand their choices to listener classes that get this activity. That is why
     * these methods, getDeviceIsOnline, getDeviceIsOpen and sendCommand are public.
     */
    fun showSelectDelayedDialog() {
        val delayedBottomDialog = DelayedBottomDialog(this, "2")
        delayedBottomDialog.setOnItemClickListener(XfjSelectDelayedListener(this))
        delayedBottomDialog.show()
    }

    fun showSelectLightDialog() {
        val delayedBottomDialog = LightBottomDialog(this, 0)
        delayedBottomDialog.setOnItemClickListener(XfjSelectLightListener(this))
        delayedBottomDialog.show()
    }

    fun getDeviceIsOnline(): Boolean {
        return isOnline
    }

    fun getDeviceIsOpen(): Boolean {
        return isOpen
    }

    /**
     * Shows loading until the view model reports back. True means success and the screen waits for
     * status to confirm it. False shows a network-error toast. Any other value is treated as the
     * device being offline.
     */
    fun sendCommand(command: String) {
        showLoading()
        viewModel.sendCommand(deviceInfo.deviceId, command).observe(this, object : Observer<Any?> {
            override fun onChanged(t: Any?) {
                hideLoading()
                if (t != true) {
                    if (t == false) {
                        showToast("网络错误")
                    } else {
                        // 设备不在线
                        // 刷新全局离线样式
                        refreshDeviceOffline()
                        showToast("设备已离线")
                        findViewById<CheckBox>(R.id.cb_switch).isChecked = false
                    }
                }
            }
        })
    }

    /**
     * Stops the oval, the room-info loop and MQTT delivery while the screen is not in front.
     * onRestart and onPostResume start them again.
     */
    override fun onPause() {
        super.onPause()
        if (findViewById<OvalView>(R.id.circle_view).isStartAnimator()) {
            findViewById<OvalView>(R.id.circle_view).stopAnimator()
        }
        MainHandler.removeAll()
        MqttMessageParser.unregisterMqttMessageListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results from the settings page (request 100) are handled.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            // An unbind closes this screen and tells the caller to refresh.
            if (data?.getBooleanExtra("isUnbind", false) != null && data.getBooleanExtra(
                    "isUnbind",
                    false
                )
            ) {
                val intent = Intent()
                intent.putExtra("isRefresh", true)
                setResult(RESULT_OK, intent)
                finish()
            }
            // A "result" flag of true reloads the device, and XfjUpdateDeviceObserver receives the
            // new data.
            if (data?.getBooleanExtra("result", false) != null && data.getBooleanExtra(
                    "result",
                    false
                )
            ) {
                // 刷新名称
                updateDevice()
            }
        }
    }

    private fun updateDevice() {
        viewModel.getUserDevice(deviceInfo.deviceId).observe(this, XfjUpdateDeviceObserver(this))
    }

    /**
     * Every back press returns isRefresh = true, so the caller reloads whether or not anything
     * changed.
     */
    override fun onBackPressed() {
        val intent = Intent().apply {
            putExtra("isRefresh", true)
        }
        setResult(RESULT_OK, intent)
        super.onBackPressed()
    }

    /**
     * Keeps deviceInfo.deviceErrorDataList in step with pushed errors. Status "01" adds the error
     * unless its code is already in the list. Status "00" removes the entry with that code, or
     * clears the whole list when the code is empty. The high-level flag and the status line are
     * then recomputed from the list.
     */
    private fun refreshDeviceErrorStatus(mqttDeviceError: MqttDeviceError) {
        if (mqttDeviceError.deviceId == deviceInfo.deviceId) {
            // A null list is replaced with an empty one. Only a status "01" error is added to a
            // list that was null or empty, so a clear message on an empty list changes nothing.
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
                        // 根据 code 删除对应故障码, 无 code 时清除全部故障码
                        if (mqttDeviceError.code.isNullOrEmpty()) {
                            deviceInfo.deviceErrorDataList?.clear()
                        } else {
                            val deleteData = deviceInfo.deviceErrorDataList!!.firstOrNull {
                                it.code == mqttDeviceError.code
                            }
                            if (deleteData != null) {
                                deviceInfo.deviceErrorDataList!!.remove(deleteData)
                            }
                        }
                    } else if (mqttDeviceError.status == "01") {
                        // The loop only records whether the code is already present, so a repeated
                        // "01" for the same code is not added twice.
                        var isAdd = false
                        deviceInfo.deviceErrorDataList!!.forEach {
                            if (it.code == mqttDeviceError.code) {
                                isAdd = true
                                return@forEach
                            }
                        }
                        if (!isAdd) {
                            deviceInfo.deviceErrorDataList!!.add(mqttDeviceError)
                        }
                    }
                }
            }
        }
        hasDeviceErrorLevelHigh =
            DeviceStatusUtil.hasDeviceErrorLevelHigh(deviceInfo.deviceType, deviceInfo.deviceErrorDataList)
        if (deviceInfo.deviceErrorDataList.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_status).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.tv_status).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_status).text = DeviceStatusUtil.getErrorData(deviceInfo)
        }
    }

    /**
     * Status "00" marks the device offline and grays the screen. Status "10" marks it online and
     * re-fetches the full status instead of trusting old values. Any other status is ignored.
     */
    private fun refreshDeviceOnlineStatus(it: MqttDeviceOnline) {
        if (it.deviceId == deviceInfo.deviceId) {
            if (it.status == "00") {
                isOnline = false
                refreshDeviceOffline()
            } else if (it.status == "10") {
                // 设备上线
                isOnline = true
                // 重新获取设备信息
                getDeviceStatus()
            }
        }
    }

    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {
        LogUtil.d("mqttDeviceOTA: $mqttDeviceOTA")
    }

    /**
     * Patches the existing snapshot in place. Open, mode and wind change only when the push has
     * them. Mesh cycle, clock and both brightness values are always overwritten. The on/off flags
     * are re-read from "01", so a missing field counts as off. The whole view then refreshes as
     * for an HTTP status.
     */
    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
        if (deviceInfo.deviceId == mqttDeviceStatus.deviceId && deviceRealStatus != null) {
            // 开关
            if (!mqttDeviceStatus.open.isNullOrEmpty()) {
                deviceRealStatus?.isOpen = mqttDeviceStatus.open == "01"
            }
            // 工作模式
            if (!mqttDeviceStatus.pattern.isNullOrEmpty()) {
                deviceRealStatus?.model = mqttDeviceStatus.pattern
            }
            // 风速
            if (!mqttDeviceStatus.wind.isNullOrEmpty()) {
                deviceRealStatus?.wind = mqttDeviceStatus.wind
            }
            // 滤网使用时间
            deviceRealStatus?.meshCycle = getRealMeshCycle(mqttDeviceStatus.meshCycle)
            // 时钟状态
            deviceRealStatus?.clockStatus = mqttDeviceStatus.clockStatus
            // 屏幕亮度
            deviceRealStatus?.screenBrightness = mqttDeviceStatus.screenBrightness
            // 氛围灯亮度
            deviceRealStatus?.ambientLampBrightness = mqttDeviceStatus.ambientLampBrightness

            // 童锁
            if (isSupportChildLock) {
                // Only when child lock is supported are hasChildLock and the snapshot updated
                // together, so the tap gates and the child-lock switch row agree.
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
            refreshDeviceStatus(deviceRealStatus!!)
        }

    }

    /**
     * TVOC changes only when the push has a value. The numeric readings are always converted with
     * toString and overwritten. A full refreshDeviceStatus follows, which also re-runs the mode,
     * wind and animation updates.
     */
    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
        if (deviceInfo.deviceId == mqttDeviceSensor.deviceId && deviceRealStatus != null) {
            if (!mqttDeviceSensor.tvoc.isNullOrEmpty()) {
                // TVOC
                deviceRealStatus?.tvoc = mqttDeviceSensor.tvoc
            }
            // PM25
            deviceRealStatus?.pm25 = mqttDeviceSensor.pm25.toString()
            // 二氧化碳
            deviceRealStatus?.co2 = mqttDeviceSensor.co2.toString()
            // 温湿度
            deviceRealStatus?.temp = mqttDeviceSensor.temperature.toString()
            deviceRealStatus?.hump = mqttDeviceSensor.humidity.toString()
            // 甲醛
            deviceRealStatus?.formaldehyde = mqttDeviceSensor.formaldehyde.toString()
            refreshDeviceStatus(deviceRealStatus!!)
        }
    }

    /**
     * The online, error and delete handlers act only on this screen's device id. Messages for
     * other devices are dropped.
     */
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

    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {
        LogUtil.d("mqttSystemShareMsg: $mqttSystemShareMsg")
    }

    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {
        LogUtil.d("mqttSystemDeleteMsg: $mqttSystemDeleteMsg")
        if (mqttSystemDeleteMsg.deviceId == deviceInfo.deviceId) {
            // A delete push for this device opens the base class dialog with a fixed message and
            // the flag true.
            showCustomDialog("当前设备已被删除", true)
        }
    }

    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {
        LogUtil.d("mqttSystemAddMsg: $mqttSystemAddMsg")
    }

    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {
        LogUtil.d("mqttSystemReplyMsg: $mqttSystemReplyMsg")
    }
}
