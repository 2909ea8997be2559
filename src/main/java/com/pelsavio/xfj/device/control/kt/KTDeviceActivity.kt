/*
 * Drives the control screen for one device. It reads a DeviceInfo from the launching intent and
 * loads per-model custom data, which fills the sensor, feature and switch lists and the popup
 * choices. It keeps a DeviceStatus that each control click is checked against before a hex command
 * string goes out through sendCommandToDevice. Status arrives first from DeviceViewModel
 * observers; later MQTT pushes to the IMqttMessageListener callbacks copy fields into that same
 * object and repaint it through refreshDeviceOnline, which fans out to refreshDeviceOpen or
 * refreshDeviceClose. The listener is registered in onPostResume and removed in onPause, and a
 * 10-second handler loop, started by the first network result, runs until onDestroy.
 */
package com.pelsavio.xfj.device.control.kt

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ext.showToast
import com.pelsavio.common.utils.DateUtil
import com.pelsavio.common.utils.LogUtil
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
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.common.util.HexUtils
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.control.kt.util.KTUtils
import com.pelsavio.xfj.device.control.kt.view.MarqueeTextView
import com.pelsavio.xfj.device.info.DeviceDetailActivity
import com.pelsavio.xfj.device.model.AirHistory
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.KtCommonData
import com.pelsavio.xfj.device.model.KtCustomData
import com.pelsavio.xfj.device.model.KtMesh
import com.pelsavio.xfj.device.model.NetworkDataInfo2
import com.pelsavio.xfj.ui.view.Oval.DotView
import com.pelsavio.xfj.ui.view.Oval.OvalView
import com.pelsavio.xfj.ui.view.Oval.SnowView
import java.util.Locale
import org.ralvanix.di.library.util.DiDataBus
import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.ui.card.DiCardItem
import org.ralvanix.di.ui.input.InputItemLayout
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * 空调控制界面
 *
 * Screen controller for one air-conditioning device: every control click is checked against the
 * last known device state and, only if allowed, turned into a command via sendCommandToDevice.
 */
class KTDeviceActivity : BaseMqttActivity(), View.OnClickListener, IMqttMessageListener {


    /**
     * Last known device state, shared by every refresh method and every click guard. It stays null
     * until initDeviceOnline's observer delivers a status for this deviceId. MQTT status and
     * sensor messages then update its fields in place rather than replacing the object, and
     * several readers dereference its fields with !!.
     */
    var deviceStatus: DeviceStatus? = null
    /**
     * Created in initIntent, so every call that reaches the view model depends on initIntent
     * having run first.
     */
    private lateinit var viewModel: DeviceViewModel

    /**
     * Per-model lists looked up from deviceInfo.model. When null, the sensor, feature and switch
     * adapters get no data and each popup method returns without showing anything. getKtMesh then
     * finds no mesh, so getMeshPercent reports "0.0" for every module.
     */
    private var ktCustomData: KtCustomData? = null

    private var sensorAdapter: KTSensorAdapter? = null
    private var featureAdapter: KTFeatureAdapter? = null
    private var switchAdapter: KTSwitchAdapter? = null

    /**
     * Set once from the intent extra in initIntent. Its online flag and deviceErrorHashMap are
     * then changed by MQTT callbacks, so it carries live state, not only the launch values.
     */
    lateinit var deviceInfo: DeviceInfo
    /**
     * One request code is shared by the detail, mesh, timer, self-clean and lock pages, so
     * onActivityResult handles all of their results the same way.
     */
    private val skipToDetailPageRequestCode: Int = 100

    /**
     * pfStatus, xfStatus, qrStatus and IFDStatus record whether module types "03", "02", "04" and
     * "01" have more than 10% left. initMeshStatus hides the status bar only when all four are
     * true, so a type missing from the module list keeps its flag false.
     */
    private var pfStatus = false // 默认关闭
    /**
     * True while the last MQTT status reports an autoClean value other than "00", "07", "08" or
     * "09". It blocks the timer page and the xf card, and it is assigned only in mqttDeviceStatus.
     */
    private var isOpenAutoClean = false // 默认关闭
    private var qrStatus = false // 默认关闭
    private var xfStatus = false // 默认关闭
    private var IFDStatus = false // 默认关闭
    /**
     * Set to true by refreshMeshStatus and reset nowhere in this class. Once a low module has been
     * seen, the filter message shows whenever no device error is active.
     */
    private var isChangeMesh = false

    /** 设定温度 */
    private var settingTemp = 16.0f
    /**
     * Target humidity in whole steps. refreshOtherStatus clamps the device value into 40..70, and
     * the buttons and the dialog keep it inside that range.
     */
    private var settingHump = 50
    /**
     * Last non-null mode reported by the device. refreshKTModeStatus uses it to pick a matching
     * black icon when the mode card is painted as closed.
     */
    private var currentConditionerPattern: String? = null
    /**
     * Guards the 10-second network refresh loop so that only the first non-null network result
     * starts it.
     */
    private var isStartTime = false

    // 左右摆风角度集合
    private val leftRightSwingAngleArrayList = mutableListOf(
        KtCommonData("最右", "01", "43"),
        KtCommonData("右中", "02", "52"),
        KtCommonData("中间", "03", "61"),
        KtCommonData("左中", "04", "70"),
        KtCommonData("最左", "05", "7F")
    )

    // 上下摆风角度集合
    private val upDownSwingAngleArrayList = mutableListOf(
        KtCommonData("最上", "01", "2D"),
        KtCommonData("上中", "02", "38"),
        KtCommonData("中间", "03", "42"),
        KtCommonData("下中", "04", "4D"),
        KtCommonData("最下", "05", "57")
    )

    //倒计时
    private val mHandler = Handler(Looper.getMainLooper())

    // 每10秒刷新一次网络数据
    private val mTimeCounterRunnable: Runnable = object : Runnable {
        override fun run() {
            // Each tick starts a new getNetworkDataInfo2 observation and schedules the next tick
            // 10000 ms later on the main looper. onDestroy removes the pending callback, which
            // ends the loop.
            initNetworkDataInfo()
            mHandler.postDelayed(this, 10000)
        }
    }

    /**
     * Hands the base class the single device id this screen follows. It reads the lateinit
     * deviceInfo, so it throws if called before initIntent has run.
     */
    override fun getDeviceList(): List<String> {
        return mutableListOf(deviceInfo.deviceId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kt_device)
        DiStatusBar.setStatusBar(this, false, 0, true)

        // initIntent must run first, because deviceInfo and viewModel are lateinit and every later
        // step reads them. initView must also come before initData, which fills the adapters that
        // initView creates.
        initIntent()
        initView()
        initClick()
        initData()
        initFreshAir()
        initMeshStatus()
    }

    private fun initFreshAir() {
        // Shows the latest volume in tv_volume; a null result leaves the previous text. onCreate,
        // onRestart and every refreshXFStatus call this, and each call starts a new observation
        // owned by this activity.
        viewModel.currentFreshAirVolume(deviceInfo.deviceId).observe(this, Observer<AirHistory?> {
            if (it != null) {
                val tvVolume = findViewById<TextView>(R.id.tv_volume)
                tvVolume.text = it.volume.toString()
            }
        })
    }

    override fun onRestart() {
        super.onRestart()
        // Coming back to this screen reloads the volume and module status. Otherwise the module
        // status loads only in onCreate, and the volume only there and in refreshXFStatus.
        initFreshAir()
        initMeshStatus()
    }

    private fun initLastAutoClean() {
        // Finds the self-clean feature row. forEach keeps the last matching row if the list holds
        // more than one. Nothing happens when the list is empty or has no such row.
        var data: KtCommonData? = null
        val dataList = featureAdapter?.getDataList()
        LogUtil.d("dataList = " + dataList?.size)
        dataList?.forEach {
            if (it.command == KtCommand.KT_FEATURE_SELF_CLEAN.command) {
                data = it
            }
        }
        if (data == null) {
            return
        }
        // Fills that row's text with the days since the last clean once the observed result
        // arrives.
        getLastAutoClean(data!!)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Refreshes the self-clean row each time the screen returns to the front, then registers
        // for MQTT messages. onPause removes the registration, so pushes are handled only between
        // these two callbacks.
        initLastAutoClean()
        LogUtil.d("onPostResume")
        MqttMessageParser.registerMqttMessageListener(this)
    }

    override fun onPause() {
        super.onPause()
        MqttMessageParser.unregisterMqttMessageListener(this)
    }

    private fun initIntent() {
        // The cast throws if the launching intent has no DeviceInfo under "deviceInfo", so every
        // caller that starts this activity must supply it.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        // 获取定制化数据
        ktCustomData = KTUtils.getKtCustomData(deviceInfo.model)
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
    }


    private fun initView() {
        initNav()
        // The stored online flag picks the first paint. "10" loads the status from the view model;
        // any other value paints the offline state. Later MQTT online messages replace this flag.
        if (deviceInfo.online == "10") {
            initDeviceOnline()
        } else {
            refreshDeviceOffline()
        }

        findViewById<OvalView>(R.id.oval_view).setCircleRatio(1.2f)

        // These placeholder texts stay until a status is loaded and refreshOtherStatus overwrites
        // them.
        findViewById<TextView>(R.id.tv_setting_temp).let {
            it.text = "16.0"
        }

        findViewById<TextView>(R.id.tv_setting_hump).let {
            it.text = "40"
        }

        // Sensors scroll horizontally. initData adds an arrow-toggling scroll listener when more
        // than three sensors are listed.
        val layoutManager1 = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recycler_view_sensor).layoutManager = layoutManager1
        sensorAdapter = KTSensorAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view_sensor).adapter = sensorAdapter

        val layoutManager2 = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recycler_view_feature).layoutManager = layoutManager2
        featureAdapter = KTFeatureAdapter()
        findViewById<RecyclerView>(R.id.recycler_view_feature).adapter = featureAdapter
        // 子项点击
        featureAdapter?.setOnItemClickListener(object :KTFeatureAdapter.OnItemClickListener {
            override fun onClick(position: Int, ktCommonData: KtCommonData) {
                // A feature row opens only while KTUtils.isOnline accepts the stored flag. The
                // checks against device state happen afterwards, in skipToFeaturePage.
                if (!KTUtils.isOnline(deviceInfo.online)) {
                    showToast("设备已离线")
                    return
                }
                // 跳转 - 详情页面
                skipToFeaturePage(ktCommonData)
            }
        })

        val layoutManager3 = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recycler_view_switch).layoutManager = layoutManager3
        switchAdapter = KTSwitchAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view_switch).adapter = switchAdapter
    }

    private fun skipToFeaturePage(ktCommonData: KtCommonData) {
        // Chooses a page by the row's command and applies that page's state rule. The lock and
        // sleep pages need open other than "00"; the self-clean page needs open equal to "00"; the
        // timer page is refused while isOpenAutoClean is set. While deviceStatus is still null,
        // open is never equal to "00", so the lock page opens and the self-clean page is refused.
        when (ktCommonData.command) {
            KtCommand.KT_FEATURE_V_LOCK.command -> {
                // 未开机时不允许设置
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                } else {
                    skipToVLockPage()
                }
            }
            KtCommand.KT_FEATURE_SELF_CLEAN.command -> {
                // 开机时不允许设置
                if (deviceStatus?.open != "00") {
                    showToast("设备已开启，请先关闭设备再开启自清洁")
                } else {
                    skipToSelfCleanPage()
                }
            }
            KtCommand.KT_FEATURE_TIME.command -> {
                // 自清洁开启 不允许设置
                if (isOpenAutoClean) {
                    showToast("自清洁开启时不可设定定时开关")
                } else {
                    skipToTimePage()
                }
            }
            KtCommand.KT_FEATURE_MESH.command -> {
                skipToMeshPage()
            }
            KtCommand.KT_FEATURE_HISTORY.command -> {
                skipToHistoryPage()
            }
            KtCommand.KT_FEATURE_LINK.command -> {

            }
            KtCommand.KT_FEATURE_ELECTRIC.command -> {
                skipToElectricUsePage()
            }
            KtCommand.KT_FEATURE_SLEEP_DIY.command -> {
                // 未开机时不允许设置
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                } else if (deviceStatus?.conditionerPattern == KtCommand.KT_MODE_WET.command) {
                    showToast("除湿模式下不可以开启睡眠管理")
                } else {
                    skipToSleepDIYPage()
                }
            }
        }
    }

    private fun skipToSleepDIYPage() {
        // 跳转 - 睡眠管理
        val intent = Intent(this, KTSleepManagerActivity::class.java)
        intent.putExtra("deviceInfo", deviceInfo)
        // The status is passed as it stands when the row is tapped, so the sleep page can receive
        // null if no status has loaded yet.
        intent.putExtra("deviceStatus", deviceStatus)
        startActivity(intent)
    }

    private fun skipToElectricUsePage() {
        // 跳转 - 功耗用电
        val intent = Intent(this, KTElectricUseActivity::class.java)
        intent.putExtra("deviceInfo", deviceInfo)
        startActivity(intent)
    }

    private fun skipToHistoryPage() {
        // 跳转 - 使用历史
        val intent = Intent(this, KTHistoryActivity::class.java)
        intent.putExtra("deviceInfo", deviceInfo)
        startActivity(intent)
    }

    private fun skipToMeshPage() {
        // 跳转 - Mesh管理
        val intent = Intent(this, KTMeshListActivity::class.java)
        intent.putExtra("deviceInfo", deviceInfo)
        // Opened for a result, so onActivityResult can react when the mesh page finishes with
        // RESULT_OK.
        startActivityForResult(intent, skipToDetailPageRequestCode)
    }


    private fun skipToTimePage() {
        // 跳转 - 定时
        val intent = Intent(this, KTTimerActivity::class.java)
        intent.putExtra("deviceInfo", deviceInfo)
        intent.putExtra("deviceStatus", deviceStatus)
        startActivityForResult(intent, skipToDetailPageRequestCode)
    }

    private fun skipToSelfCleanPage() {
        // 跳转 - 自清洁
        val intent = Intent(this, KTSelfCleanActivity::class.java)
        intent.putExtra("deviceInfo", deviceInfo)
        startActivityForResult(intent, skipToDetailPageRequestCode)
    }

    private fun skipToVLockPage() {
        // 跳转 - 童锁
        val intent = Intent(this, KTVLockActivity::class.java)
        intent.putExtra("deviceInfo", deviceInfo)
        startActivityForResult(intent, skipToDetailPageRequestCode)
    }

    /**
     * Every control view uses this activity as its click listener, so each tap goes through
     * onClick and its guards. Only the settings icon bypasses them and opens the detail page
     * directly.
     */
    private fun initClick() {
        val tvLeftRightAuto = findViewById<TextView>(R.id.tv_left_right_auto)
        tvLeftRightAuto.setOnClickListener(this)

        val tvTopBottomAuto = findViewById<TextView>(R.id.tv_top_bottom_auto)
        tvTopBottomAuto.setOnClickListener(this)

        val tvTopBottom = findViewById<TextView>(R.id.tv_top_bottom)
        tvTopBottom.setOnClickListener(this)

        val tvLeftRight = findViewById<TextView>(R.id.tv_left_right)
        tvLeftRight.setOnClickListener(this)

        val diCardItemMode = findViewById<DiCardItem>(R.id.di_card_item_mode)
        diCardItemMode.setOnClickListener(this)

        val diCardItemXf = findViewById<DiCardItem>(R.id.di_card_item_xf)
        diCardItemXf.setOnClickListener(this)

        val diCardItemWind = findViewById<DiCardItem>(R.id.di_card_item_wind)
        diCardItemWind.setOnClickListener(this)

        val diCardItemSenes = findViewById<DiCardItem>(R.id.di_card_item_senes)
        diCardItemSenes.setOnClickListener(this)

        val ivTempAdd = findViewById<ImageView>(R.id.iv_temp_add)
        ivTempAdd.setOnClickListener(this)

        val ivTempReduce = findViewById<ImageView>(R.id.iv_temp_reduce)
        ivTempReduce.setOnClickListener(this)

        val ivHumpAdd = findViewById<ImageView>(R.id.iv_hump_add)
        ivHumpAdd.setOnClickListener(this)

        val ivHumpReduce = findViewById<ImageView>(R.id.iv_hump_reduce)
        ivHumpReduce.setOnClickListener(this)

        val tvSettingTemp = findViewById<TextView>(R.id.tv_setting_temp)
        tvSettingTemp.setOnClickListener(this)

        val tvSettingHump = findViewById<TextView>(R.id.tv_setting_hump)
        tvSettingHump.setOnClickListener(this)

        val cbLinkSwitch = findViewById<CheckBox>(R.id.cb_switch_kt)
        cbLinkSwitch.setOnClickListener(this)

        findViewById<ImageView>(R.id.device_setting).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                skipToDeviceDetailPage()
            }

        })

    }

    fun initData() {
        // Copies the model's lists into the adapters; a null list leaves that adapter without
        // data.
        val sensorList = ktCustomData?.ktSensors
        if (sensorList != null) {
            sensorAdapter?.setData(sensorList)
            // The arrow-toggling scroll listener is added only when more than three sensors are
            // listed.
            if (sensorList.size > 3) {
                sensorListScrollListener()
            }
        }
        val featureList = ktCustomData?.ktFeatures
        if (featureList != null) {
            featureAdapter?.setData(featureList)
        }
        val switchList = ktCustomData?.ktSwitchs
        if (switchList != null) {
            switchAdapter?.setData(switchList)
        }
    }

    private fun initMeshStatus() {
        // Each emission walks the module list once and updates one flag for each known module
        // type. It shows the filter message for any module at or below 10% and ignores unknown
        // types. Null or empty results leave the flags and the status bar unchanged.
        viewModel.getModuleList(deviceInfo.deviceId).observe(this,
            Observer { moduleBeans ->
                if (moduleBeans == null || moduleBeans.isEmpty()) return@Observer
                for (moduleBean in moduleBeans) {
                    val ktMesh = getKtMesh(moduleBean.moduleType)
                    // For example, remainingCycleTime 30 against a mesh time of "300" gives "10".
                    // Since 10 <= 10, that module counts as low.
                    val percent = getMeshPercent(
                        moduleBean.remainingCycleTime,
                        ktMesh
                    )
                    when (moduleBean.moduleType) {
                        "01" -> {
                            if (percent.toFloat() <= 10) {
                                IFDStatus = false
                                refreshMeshStatus("IFD模块剩余$percent%")
                            } else {
                                IFDStatus = true
                            }
                        }
                        "02" -> {
                            if (percent.toFloat() <= 10) {
                                xfStatus = false
                                refreshMeshStatus("新风滤网剩余$percent%")
                            } else {
                                xfStatus = true
                            }
                        }
                        "03" -> {
                            if (percent.toFloat() <= 10) {
                                pfStatus = false
                                refreshMeshStatus("排风滤网剩余$percent%")
                            } else {
                                pfStatus = true
                            }
                        }
                        "04" -> {
                            if (percent.toFloat() <= 10) {
                                qrStatus = false
                                refreshMeshStatus("全热交换芯剩余$percent%")
                            } else {
                                qrStatus = true
                            }
                        }
                    }
                }

                // Hide the status bar once every module has more than 10% left
                if (IFDStatus && xfStatus && pfStatus && qrStatus) {
                    (findViewById<View>(R.id.tv_status) as MarqueeTextView).stop()
                    findViewById<RelativeLayout>(R.id.ll_status).visibility = View.INVISIBLE
                }
            })
    }

    private fun refreshMeshStatus(message: String) {
        // Records that a low module exists and repaints the status bar through
        // refreshDeviceErrorStatus, where active device errors still take priority over the filter
        // message.
        isChangeMesh = true
        refreshDeviceErrorStatus()
    }

    private fun getKtMesh(meshType: String?): KtMesh? {
        // Linear scan for the first custom mesh whose type equals the module type. Returns null
        // when there is no custom data, no mesh list or no match.
        var ktMesh: KtMesh? = null
        var i = 0
        while (ktCustomData != null && ktCustomData!!.ktMeshs != null && i < ktCustomData!!.ktMeshs!!.size) {
            if (ktCustomData!!.ktMeshs!![i].type == meshType) {
                ktMesh = ktCustomData!!.ktMeshs!![i]
                break
            }
            i++
        }
        return ktMesh
    }

    // Remaining life of the mesh as a whole-number percentage
    private fun getMeshPercent(remainingCycleTime: Int, ktMesh: KtMesh?): String {
        // Without a matching mesh the result is "0.0", which initMeshStatus treats as low.
        // Otherwise the ratio is scaled to a percentage: 137 of "1000" gives 13.7, formatted as
        // "14". Locale.ROOT keeps the output parseable by the later toFloat. ktMesh.time must be
        // non-null and numeric, or the !! or toInt throws.
        if (ktMesh == null) {
            return "0.0"
        }
        var percent = (remainingCycleTime.toDouble() / ktMesh.time!!.toInt() * 100).toString()
        percent = String.format(Locale.ROOT, "%.0f", percent.toDouble())
        return percent
    }

    private fun sensorListScrollListener() {
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view_sensor)
        // Shows the left arrow at the end of the list and the right arrow at the start, and hides
        // both in between. The end test runs first, so it wins when both tests hold.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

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
        })
    }

    private fun isSlideToEnd(recyclerView: RecyclerView?): Boolean {
        // The end counts as reached when the visible extent plus the offset covers the full range:
        // extent 300 and offset 700 against range 1000 counts as the end. A null view is never at
        // the end.
        return if (recyclerView == null) {
            false
        } else recyclerView.computeHorizontalScrollExtent() + recyclerView.computeHorizontalScrollOffset() >= recyclerView.computeHorizontalScrollRange()
    }

    /**
     * The start means a horizontal offset of zero or less; a null view is never at the start.
     */
    private fun isSlideToStart(recyclerView: RecyclerView?): Boolean {
        return if (recyclerView == null) {
            false
        } else recyclerView.computeHorizontalScrollOffset() <= 0
    }

    private fun initDeviceOnline() {
        // Accepts only a non-null status whose deviceId matches this screen. It stores the status,
        // starts network-info loading and repaints. mqttDeviceStatus and mqttDeviceSenor also call
        // it when no status has been stored yet.
        viewModel.getDeviceStatus(deviceInfo.deviceId).observe(
            this
        ) { deviceStatus ->
            if (deviceStatus == null || deviceInfo.deviceId != deviceStatus.deviceId) return@observe
            this.deviceStatus = deviceStatus
            initNetworkDataInfo()
            refreshDeviceOnline()
        }
    }

    // 刷新设备是否开机
    private fun refreshDeviceOnline() {
        // Only open "01" takes the powered-on path. Every other value, including null, goes
        // through refreshDeviceClose.
        if ("01" == deviceStatus?.open) {
            // When the mode reads "FF" and wind does not, the stored status is rewritten before
            // painting: air feeling "00", wind and mode "FF", both swing controls "03". These
            // writes change deviceStatus itself, so later click guards see the rewritten values.
            if ("FF" == deviceStatus?.conditionerPattern?.uppercase(Locale.ROOT)
                && "FF" != deviceStatus?.wind?.uppercase(Locale.ROOT)
            ) {
                deviceStatus?.airFeeling = "00"
                deviceStatus?.conditionerWind = "FF"
                deviceStatus?.conditionerPattern = "FF"
                deviceStatus?.leftRightSwingControl = "03"
                deviceStatus?.upDownSwingControl = "03"
            }
            refreshDeviceOpen()
        } else {
            // Clearing the sleep status makes the closed feature list show the sleep row as "关闭".
            deviceStatus?.sleepTemperatureStatus = "00"
            refreshDeviceClose()
        }
    }

    private fun getTVOCLevel(tvoc: String?): String {
        // Returns a label for the three known levels and also recolours the sensor card to match.
        // Any other value returns "--" and leaves the card colour unchanged. Because of this side
        // effect, the order of steps in refreshSensorStatus decides the final card colour.
        return if (tvoc == KtCommand.KT_TVOC_01.command) {
            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(Color.parseColor("#3CCB85"))
            "清新"
        } else if (tvoc == KtCommand.KT_TVOC_02.command) {
            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(Color.parseColor("#FFC400"))
            "良好"
        } else if (tvoc == KtCommand.KT_TVOC_03.command) {
            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(Color.parseColor("#FF5F59"))
            "污浊"
        } else {
            "--"
        }
    }

    private fun refreshDeviceOpen() {
        // Each step reads deviceStatus, and several dereference its fields with !!. An exception
        // in any step is caught here and skips the remaining steps, so a null field leaves the
        // later cards and lists unpainted.
        try {
            refreshOtherStatus()
            refreshSensorStatus()
            // currentConditionerPattern is overwritten only by a non-null mode, so it holds the
            // last non-null mode for the closed-mode icon.
            if (deviceStatus?.conditionerPattern != null) {
                currentConditionerPattern = deviceStatus?.conditionerPattern
            }
            refreshKTModeStatus(getKtPatternData(deviceStatus?.conditionerPattern))
            refreshKTWindStatus(getKtWindData(deviceStatus?.conditionerWind))
            refreshXFStatus()
            refreshKTSenseStatus(getKtAirFeelingData(deviceStatus?.airFeeling))
            refreshKtSwitchStatus(true)
            refreshKtFeatureStatus(true)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun refreshKtFeatureStatus(isOpen: Boolean) {
        // Rewrites feature row texts in place and notifies the adapter. Both branches fill the
        // sleep row from sleepTemperatureStatus ("00" closed, "01" smart recommendation, anything
        // else custom curve) and the timer row from the two clock fields. Only the closed branch
        // also labels the self-clean row from autoClean.
        val ktCommonDataList = featureAdapter?.getDataList()
        if (isOpen) {
            if (ktCommonDataList != null) {
                for (ktCommonData in ktCommonDataList) {
                    if (ktCommonData.command == KtCommand.KT_FEATURE_SLEEP_DIY.command) {
                        if (deviceStatus?.sleepTemperatureStatus == "00") {
                            ktCommonData.value = "关闭"
                        } else if (deviceStatus?.sleepTemperatureStatus == "01") {
                            ktCommonData.value = "智能推荐"
                        } else {
                            ktCommonData.value = "自定义曲线"
                        }
                    } else if (ktCommonData.command == KtCommand.KT_FEATURE_TIME.command) {
                        // Both clock fields are dereferenced with !!, so a status without them
                        // throws and ends the caller's refresh inside its try.
                        ktCommonData.value = KTUtils.getClockTimeOfCommand(
                            deviceStatus?.clockTimeRemain!!,
                            deviceStatus?.clockOpen!!
                        )
                    }
                    featureAdapter?.notifyDataSetChanged()
                }
            }
        } else {
            if (ktCommonDataList != null) {
                for (ktCommonData in ktCommonDataList) {
                    if (ktCommonData.command == KtCommand.KT_FEATURE_TIME.command) {
                        ktCommonData.value = KTUtils.getClockTimeOfCommand(
                            deviceStatus?.clockTimeRemain!!,
                            deviceStatus?.clockOpen!!
                        )
                    } else if (ktCommonData.command == KtCommand.KT_FEATURE_SLEEP_DIY.command) {
                        if (deviceStatus?.sleepTemperatureStatus == "00") {
                            ktCommonData.value = "关闭"
                        } else if (deviceStatus?.sleepTemperatureStatus == "01") {
                            ktCommonData.value = "智能推荐"
                        } else {
                            ktCommonData.value = "自定义曲线"
                        }
                    } else if (ktCommonData.command == KtCommand.KT_FEATURE_SELF_CLEAN.command) {
                        when (deviceStatus?.autoClean) {
                            // 自清洁
                            "01" -> ktCommonData.value = "开启"
                            "02" -> ktCommonData.value = "准备"
                            "03" -> ktCommonData.value = "结露"
                            "04" -> ktCommonData.value = "结霜"
                            "05" -> ktCommonData.value = "化霜杀菌"
                            "06" -> ktCommonData.value = "吹余热"
                            "07" -> ktCommonData.value = "已取消"
                            "08" -> ktCommonData.value = "失败"
                            "09" -> {
                                ktCommonData.value = "完成"
                                // On "09" the label first reads done, then getLastAutoClean
                                // replaces it with the days-since-clean text when its result
                                // arrives. Unknown autoClean codes keep the previous text.
                                getLastAutoClean(ktCommonData)
                            }
                        }
                    }
                    featureAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    private fun getLastAutoClean(ktCommonData: KtCommonData) {
        // The row object is captured, so each later emission rewrites the same row, and a null
        // result clears its text. The value from DateUtil.getLaseAutoTime is placed between the
        // fixed prefix and the "天" suffix.
        viewModel.getLastAutoClean(deviceInfo.deviceId).observe(this) { clean ->
            if (clean != null) {
                ktCommonData.value =
                    "距离上次清洁已过" + DateUtil.getLaseAutoTime(clean.successTime) + "天"
            } else {
                ktCommonData.value = ""
            }
            featureAdapter?.notifyDataSetChanged()
        }
    }

    private fun refreshKtSwitchStatus(isOpen: Boolean) {
        // When on, the five known switch commands take their value straight from deviceStatus and
        // other rows keep their old value. When off, every row is forced to "00".
        val list = switchAdapter?.getDataList()
        if (isOpen) {
            list?.forEach { item ->
                when (item.command) {
                    KtCommand.KT_SWITCH_01.command -> {
                        /** 氛围灯 */
                        item.value = deviceStatus?.lampOpen
                    }
                    KtCommand.KT_SWITCH_03.command -> {
                        /** 提示音 */
                        item.value = deviceStatus?.promptToneOpen
                    }
                    KtCommand.KT_SWITCH_05.command -> {
                        /** 负离子 */
                        item.value = deviceStatus?.negativeIonsOpen
                    }
                    KtCommand.KT_SWITCH_07.command -> {
                        /** 电加热 */
                        item.value = deviceStatus?.electricHeat
                    }
                    KtCommand.KT_SWITCH_08.command -> {
                        /** 最大净化 */
                        item.value = deviceStatus?.purifyMaxOpen
                    }
                }
                switchAdapter?.notifyDataSetChanged()
            }
        } else {
            list?.forEach { item ->
                item.value = "00"
                switchAdapter?.notifyDataSetChanged()
            }
        }
    }

    /** 空调风感 */
    private fun getKtAirFeelingData(airFeeling: String?): KtCommonData {
        // Maps the air-feeling code to a card label. An unknown code falls back to "关闭", with the
        // raw code passed through as the second argument.
        return when (airFeeling) {
            KtCommand.KT_WIND_SENSE_CLOSE.command -> {
                KtCommonData("关闭", airFeeling)
            }
            KtCommand.KT_WIND_SENSE_SOFT.command -> {
                KtCommonData("柔风", airFeeling)
            }
            KtCommand.KT_WIND_SENSE_SKY.command -> {
                KtCommonData("天幕风", airFeeling)
            }
            KtCommand.KT_WIND_SENSE_CARPET.command -> {
                KtCommonData("地毯风", airFeeling)
            }
            else -> {
                KtCommonData("关闭", airFeeling)
            }
        }
    }

    private fun refreshXFStatus() {
        // Paints the card from the wind field first. The animation branch below depends only on
        // open and wind.
        refreshKTXFStatus(getXFWindData(deviceStatus?.wind))
        // With power on and wind not "FF", the snow animation is stopped and cleared, and the oval
        // and dot animations restart with the same durations whether or not they were running.
        // With wind "FF" the oval and dot stop. With power off all three stop.
        if (deviceStatus?.open == "01") {
            /** 开机状态才切换动画 */
            if (deviceStatus?.wind?.uppercase(Locale.ROOT) != "FF") {
                if (findViewById<SnowView>(R.id.snow_view).isStartAnimator) {
                    findViewById<SnowView>(R.id.snow_view).setIsClear(true)
                    findViewById<SnowView>(R.id.snow_view).stopAnimator()
                }
                if (findViewById<OvalView>(R.id.oval_view).isStartAnimator) {
                    findViewById<OvalView>(R.id.oval_view).stopAnimator()
                    findViewById<OvalView>(R.id.oval_view).startAnimator(1000)
                } else {
                    findViewById<OvalView>(R.id.oval_view).startAnimator(1000)
                }
                findViewById<DotView>(R.id.dot_view).setIsClearDot(false)
                if (!findViewById<DotView>(R.id.dot_view).isStartAnimator) {
                    findViewById<DotView>(R.id.dot_view).startAnimator(100)
                } else {
                    findViewById<DotView>(R.id.dot_view).stopAnimator()
                    findViewById<DotView>(R.id.dot_view).startAnimator(100)
                }
            } else {
                if (findViewById<OvalView>(R.id.oval_view).isStartAnimator) {
                    findViewById<OvalView>(R.id.oval_view).stopAnimator()
                }
                if (findViewById<DotView>(R.id.dot_view).isStartAnimator) {
                    findViewById<DotView>(R.id.dot_view).setIsClearDot(true)
                    findViewById<DotView>(R.id.dot_view).stopAnimator()
                }
            }
        } else {
            if (findViewById<OvalView>(R.id.oval_view).isStartAnimator) {
                findViewById<OvalView>(R.id.oval_view).stopAnimator()
            }
            if (findViewById<DotView>(R.id.dot_view).isStartAnimator) {
                findViewById<DotView>(R.id.dot_view).setIsClearDot(true)
                findViewById<DotView>(R.id.dot_view).stopAnimator()
            }
            if (findViewById<SnowView>(R.id.snow_view).isStartAnimator) {
                findViewById<SnowView>(R.id.snow_view).setIsClear(true)
                findViewById<SnowView>(R.id.snow_view).stopAnimator()
            }
        }
        // Every call ends by starting another volume observation through initFreshAir.
        initFreshAir()
    }

    private fun getXFWindData(wind: String?): KtCommonData {
        // Matching ignores case through uppercase, and the unmodified code is passed through as
        // the second argument. Any unmatched code, including null, is labelled as the auto gear.
        return when (wind?.uppercase(Locale.ROOT)) {
            KtCommand.XF_WIND_CLOSE.command -> {
                KtCommonData("关闭", wind)
            }
            KtCommand.XF_WIND_AUTO.command -> {
                KtCommonData("自动档", wind)
            }
            KtCommand.XF_WIND_01.command -> {
                KtCommonData("静音档", wind)
            }
            KtCommand.XF_WIND_02.command -> {
                KtCommonData("二档", wind)
            }
            KtCommand.XF_WIND_03.command -> {
                KtCommonData("三档", wind)
            }
            KtCommand.XF_WIND_04.command -> {
                KtCommonData("四档", wind)
            }
            KtCommand.XF_WIND_05.command -> {
                KtCommonData("MAX档", wind)
            }
            else -> {
                KtCommonData("自动档", wind)
            }
        }
    }

    private fun getKtWindData(wind: String?): KtCommonData? {
        // A wind code equal to KT_WIND_CLOSE, in any case, returns null, which refreshKTWindStatus
        // paints as closed. The remaining matches are case-sensitive, and anything unmatched is
        // labelled as the auto gear.
        if (wind?.uppercase(Locale.ROOT) == KtCommand.KT_WIND_CLOSE.command) {
            return null
        }
        return when (wind) {
            KtCommand.KT_WIND_AUTO.command -> {
                KtCommonData("自动档", wind)
            }
            KtCommand.KT_WIND_01.command -> {
                KtCommonData("一档", wind)
            }
            KtCommand.KT_WIND_02.command -> {
                KtCommonData("二档", wind)
            }
            KtCommand.KT_WIND_03.command -> {
                KtCommonData("三档", wind)
            }
            KtCommand.KT_WIND_04.command -> {
                KtCommonData("四档", wind)
            }
            KtCommand.KT_WIND_05.command -> {
                KtCommonData("五档", wind)
            }
            KtCommand.KT_WIND_06.command -> {
                KtCommonData("六档", wind)
            }
            KtCommand.KT_WIND_07.command -> {
                KtCommonData("七档", wind)
            }
            else -> {
                KtCommonData("自动档", wind)
            }
        }
    }

    private fun getKtPatternData(pattern: String?): KtCommonData {
        // Unlike the other mappers, each entry is built from fixed literals rather than from the
        // input. Null or unknown modes map to the closed entry.
        return when (pattern) {
            KtCommand.KT_MODE_CLOSE.command -> {
                KtCommonData("关闭", "00")
            }
            KtCommand.KT_MODE_COLD.command -> {
                KtCommonData("制冷", "01")
            }
            KtCommand.KT_MODE_HOT.command -> {
                KtCommonData("制热", "02")
            }
            KtCommand.KT_MODE_WET.command -> {
                KtCommonData("除湿", "03")
            }
            KtCommand.KT_MODE_FAN.command -> {
                KtCommonData("风扇", "04")

            }
            else -> {
                KtCommonData("关闭", "00")
            }
        }
    }

    private fun refreshOtherStatus() {
        // Paints the powered-on header: online text, checked power switch, auto-swing selection
        // when each control field is "01", current and target temperature, target humidity and
        // both swing labels.
        findViewById<TextView>(R.id.tv_wifi).text = "在线"
        findViewById<TextView>(R.id.tv_wifi).setTextColor(resources.getColor(R.color.color_brand))
        findViewById<CheckBox>(R.id.cb_switch_kt).isChecked = true
        findViewById<TextView>(R.id.tv_left_right_auto).isSelected =
            deviceStatus?.leftRightSwingControl == "01"
        findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected =
            deviceStatus?.upDownSwingControl == "01"
        findViewById<TextView>(R.id.tv_temp).text = "${deviceStatus?.configTemperature.toString()}℃"
        // The target is clamped to 16..31 before display, so the +/- buttons start inside their
        // range. A device value of 33.0 shows 31.0, and 12.5 shows 16.0. A null configTemperature
        // throws at the first !!.
        settingTemp = when {
            deviceStatus?.configTemperature!! > 31 -> {
                31F
            }
            deviceStatus?.configTemperature!! < 16 -> {
                16F
            }
            else -> {
                deviceStatus?.configTemperature!!
            }
        }
        findViewById<TextView>(R.id.tv_setting_temp).text = settingTemp.toString()

        // Humidity gets the same clamp into 40..70: 35 becomes 40 and 82 becomes 70.
        settingHump = deviceStatus?.configHumidity!!
        settingHump = when {
            deviceStatus?.configHumidity!! < 40 -> {
                40
            }
            deviceStatus?.configHumidity!! > 70 -> {
                70
            }
            else -> {
                deviceStatus?.configHumidity!!
            }
        }
        findViewById<TextView>(R.id.tv_setting_hump).text = settingHump.toString()

        /** 摆动角度TextColor */
        findViewById<TextView>(R.id.tv_left_right).setTextColor(Color.parseColor("#A6AAB8"))

        // The swing label stays grey with ic_arrow_bottom2 while auto swing is selected or the
        // mode is "FF"; otherwise it is darkened and uses ic_arrow_bottom1. setBounds is needed
        // because setCompoundDrawables, unlike the WithIntrinsicBounds variant, uses the bounds
        // already set on the drawable.
        var drawableCtrl: Drawable? = getDrawable(R.drawable.ic_arrow_bottom2)
        if (!findViewById<TextView>(R.id.tv_left_right_auto).isSelected &&
            deviceStatus?.conditionerPattern?.uppercase(Locale.ROOT) != "FF"
        ) {
            /** 未开启自动摆动且模式不为FF时，才显示颜色 */
            findViewById<TextView>(R.id.tv_left_right).setTextColor(Color.parseColor("#3E4157"))
            drawableCtrl = getDrawable(R.drawable.ic_arrow_bottom1)
        }
        // The label comes from the raw device angle through the band mapping, not from the picker
        // list.
        findViewById<TextView>(R.id.tv_left_right).text =
            getLeftRightSwingText(deviceStatus?.leftRightSwingAngle!!)
        drawableCtrl?.setBounds(
            0,
            0,
            drawableCtrl.intrinsicWidth,
            drawableCtrl.intrinsicHeight
        )
        findViewById<TextView>(R.id.tv_left_right).setCompoundDrawables(
            null,
            null,
            drawableCtrl,
            null
        )

        /** 摆动角度TextColor */
        findViewById<TextView>(R.id.tv_top_bottom).setTextColor(Color.parseColor("#A6AAB8"))
        var drawableCtrl2: Drawable? = getDrawable(R.drawable.ic_arrow_bottom2)
        if (!findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected &&
            deviceStatus?.conditionerPattern?.uppercase(Locale.ROOT) != "FF"
        ) {
            /** 未开启自动摆动且模式不为FF时，才显示颜色 */
            findViewById<TextView>(R.id.tv_top_bottom).setTextColor(Color.parseColor("#3E4157"))
            drawableCtrl2 = getDrawable(R.drawable.ic_arrow_bottom1)
        }
        findViewById<TextView>(R.id.tv_top_bottom).text =
            getUpDownSwingText(deviceStatus?.upDownSwingAngle!!)
        drawableCtrl2?.setBounds(
            0,
            0,
            drawableCtrl2.intrinsicWidth,
            drawableCtrl2.intrinsicHeight
        )
        findViewById<TextView>(R.id.tv_top_bottom).setCompoundDrawables(
            null,
            null,
            drawableCtrl2,
            null
        )
    }

    /**
     * 设备关机//设备关机，除定时，离线，在线以外的所有功能都得处于关机状态
     */
    private fun refreshDeviceClose(){
        // Paints the powered-off state: mode, wind and sense cards closed, switches forced to
        // "00", features relabelled, auto swing deselected, and temperatures and humidity shown as
        // "--". The swing labels still reflect the stored angles, and sensor values are blanked
        // only when open is exactly "00".
        try {
            val cb_switch_kt = findViewById<CheckBox>(R.id.cb_switch_kt)
            cb_switch_kt.isChecked = false

            refreshKTModeStatus(KtCommonData("关闭","00"))
            refreshKTWindStatus(null)
            refreshXFStatus()
            refreshKTSenseStatus(KtCommonData("关闭","00"))
            refreshKtSwitchStatus(false)
            refreshKtFeatureStatus(false)
            findViewById<TextView>(R.id.tv_left_right_auto).isSelected = false
            findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected = false
            findViewById<TextView>(R.id.tv_temp).text = "--"
            findViewById<TextView>(R.id.tv_setting_temp).text = "--"
            findViewById<TextView>(R.id.tv_setting_hump).text = "--"


            findViewById<TextView>(R.id.tv_left_right).setTextColor(Color.parseColor("#A6AAB8"))
            val drawable1 = getDrawable(R.drawable.ic_arrow_bottom2)
            drawable1?.setBounds(0, 0, drawable1.intrinsicWidth, drawable1.intrinsicHeight)
            findViewById<TextView>(R.id.tv_left_right).setCompoundDrawables(null, null, drawable1, null)
            // The !! on the angle fields throws when they are null. The catch below then skips the
            // sensor blanking that follows.
            findViewById<TextView>(R.id.tv_left_right).text = getLeftRightSwingText(deviceStatus?.leftRightSwingAngle!!)
            findViewById<TextView>(R.id.tv_top_bottom).setTextColor(Color.parseColor("#A6AAB8"))
            val drawable2 = getDrawable(R.drawable.ic_arrow_bottom2)
            drawable2?.setBounds(0, 0, drawable2.intrinsicWidth, drawable2.intrinsicHeight)
            findViewById<TextView>(R.id.tv_top_bottom).setCompoundDrawables(null, null, drawable2, null)
            findViewById<TextView>(R.id.tv_top_bottom).text = getUpDownSwingText(deviceStatus?.upDownSwingAngle!!)

            //刷新传感器数据
            val list = sensorAdapter?.getDataList()
            if (deviceStatus?.open == "00"){
                findViewById<CardView>(R.id.card_view).setCardBackgroundColor(resources.getColor(R.color.color_close))
                list?.forEach {
                    it.value = "--"
                }
                sensorAdapter?.notifyDataSetChanged()
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
    }


    /**
     * 设备离线
     */
    private fun refreshDeviceOffline(){
        // Blanks sensors and switches to "--" and clears every feature text except self-clean. It
        // also greys the network label, icon and sensor card, unchecks the power switch, stops all
        // three animations, paints all four cards closed and hides the status bar. deviceStatus
        // itself is left as it was.
        try {
            sensorAdapter?.getDataList()?.forEach {
                it.value = "--"
                sensorAdapter?.notifyDataSetChanged()
            }
            switchAdapter?.getDataList()?.forEach {
                it.value = "--"
                switchAdapter?.notifyDataSetChanged()
            }
            featureAdapter?.getDataList()?.forEach {
                if (it.command != KtCommand.KT_FEATURE_SELF_CLEAN.command) {
                    it.value = ""
                }
            }

            findViewById<TextView>(R.id.tv_volume).text = "0"
            findViewById<TextView>(R.id.tv_wifi).text = "离线"
            findViewById<TextView>(R.id.tv_wifi).setTextColor(Color.parseColor("#A6AAB8"))
            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(Color.parseColor("#A6AAB8"))
            findViewById<CheckBox>(R.id.cb_switch_kt).isChecked = false

            // 离线后4g灰色，wifi灰色
            if(deviceInfo.netType == NetworkType.NETWORK_4G.getNetworkType()){
                // Only the 4G and Wi-Fi network types get a grey icon; any other type leaves the
                // icon as it was.
                findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_0)
            }else if(deviceInfo.netType == NetworkType.NETWORK_WIFI.getNetworkType()){
                findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_gray1)
            }

            if (findViewById<OvalView>(R.id.oval_view).isStartAnimator()){
                findViewById<OvalView>(R.id.oval_view).stopAnimator()
            }
            if (findViewById<DotView>(R.id.dot_view).isStartAnimator()){
                findViewById<DotView>(R.id.dot_view).setIsClearDot(true)
                findViewById<DotView>(R.id.dot_view).stopAnimator()
            }
            if (findViewById<SnowView>(R.id.snow_view).isStartAnimator()){
                findViewById<SnowView>(R.id.snow_view).setIsClear(true)
                findViewById<SnowView>(R.id.snow_view).stopAnimator()
            }

            findViewById<DiCardItem>(R.id.di_card_item_mode).setStatus(true,"关闭",R.drawable.ic_kt_cold_black)
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(true,"关闭",R.drawable.ic_kt_xf_black)
            findViewById<DiCardItem>(R.id.di_card_item_wind).setStatus(true,"关闭",R.drawable.ic_kt_wind_black)
            findViewById<DiCardItem>(R.id.di_card_item_senes).setStatus(true,"关闭",R.drawable.ic_kt_senes_black)

            findViewById<TextView>(R.id.tv_left_right_auto).isSelected = false
            findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected = false

            findViewById<TextView>(R.id.tv_temp).text = "--"
            findViewById<TextView>(R.id.tv_setting_temp).text = "--"
            findViewById<TextView>(R.id.tv_setting_hump).text = "--"

            findViewById<RelativeLayout>(R.id.ll_status).visibility = View.INVISIBLE
        }catch (e : Exception){
            e.printStackTrace()
        }
    }


    private fun initNetworkDataInfo() {
        // Each call observes a new network-info result. A non-null result repaints the network
        // indicator, and the first one also starts the 10-second loop through
        // mTimeCounterRunnable.run(), which calls back into this method.
        viewModel.getNetworkDataInfo2(deviceInfo.deviceId)
            .observe(this, object : Observer<NetworkDataInfo2?> {
                override fun onChanged(networkDataInfo2: NetworkDataInfo2?) {
                    if (networkDataInfo2 != null) {
                        refreshNetworkStatus(networkDataInfo2)
                        if (!isStartTime) {
                            isStartTime = true
                            mTimeCounterRunnable.run()
                        }
                    }
                }
            })

    }

    private fun refreshNetworkStatus(networkDataInfo: NetworkDataInfo2) {
        findViewById<TextView>(R.id.tv_wifi).text = "在线"
        findViewById<TextView>(R.id.tv_wifi).setTextColor(resources.getColor(R.color.color_brand))
        // netType picks the icon family. Levels 1 to 3 choose the icon, other levels leave it
        // unchanged, and missing detail shows the level-3 icon. Any other netType only updates the
        // online text.
        if (networkDataInfo.netType == NetworkType.NETWORK_WIFI.getNetworkType()) {
            if (networkDataInfo.netInfoWiFi == null) {
                findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_3)
            } else {
                when (networkDataInfo.netInfoWiFi.rssiLevel) {
                    1 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_1)
                    2 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_2)
                    3 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_wifi_3)
                }
            }
        } else if (networkDataInfo.netType == NetworkType.NETWORK_4G.getNetworkType()) {
            if (networkDataInfo.netInfo4G == null) {
                findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_3)
            } else {
                when (networkDataInfo.netInfo4G.rssiLevel) {
                    1 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_1)
                    2 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_2)
                    3 -> findViewById<ImageView>(R.id.iv_wifi_status).setImageResource(R.drawable.ic_4g_3)
                }
            }
        }
    }


    /**
     * 初始化Nav
     */
    private fun initNav() {
        //侧导航的名字初始化
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(deviceInfo.deviceName)
        // The title shows deviceName in white over a transparent bar, with the white back icon set
        // below.
        findViewById<DiNavigationBar>(R.id.nav_bar).getTitleView()?.setTextColor(Color.WHITE)
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object :View.OnClickListener{
            // Back removes the MQTT listener before onBackPressed, ahead of the removal that
            // onPause also performs.
            override fun onClick(v: View?) {
                //界面返回关闭
                MqttMessageParser.unregisterMqttMessageListener(this@KTDeviceActivity)
                onBackPressed()
            }

        },false)
        findViewById<DiNavigationBar>(R.id.nav_bar).getBackView()?.setImageResource(R.drawable.ic_back_new_white)
        findViewById<DiNavigationBar>(R.id.nav_bar).setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * Returns the same layout that onCreate passes to setContentView.
     */
    fun getLayoutId(): Int {
        return R.layout.activity_kt_device
    }

        override fun onClick(view: View) {

        // This offline guard runs before every other check and repaints the offline state. It
        // blocks only a stored flag of exactly "00".
        if (deviceInfo.online == "00") {
            showToast("设备已离线")
            refreshDeviceOffline()
            return
        }

        // Each branch repeats its own guards against deviceStatus before sending. A null
        // deviceStatus passes the open and "FF" checks, because the ?. calls yield null, which
        // equals neither literal. It fails the mode checks for temperature and humidity.
        when (view.id) {
            //开关机
            R.id.cb_switch_kt -> {
                executeSwitch()
            }
            //风速
            R.id.di_card_item_wind -> {
                // Wind speed is refused while powered off, in mode "FF", and in mode "03", the
                // case the toast names as dehumidifying.
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                if (deviceStatus?.conditionerPattern == "03") {
                    showToast("除湿模式不可调节风速")
                    return
                }
                executeSwitchKTWind()
            }
            //场景
            R.id.di_card_item_senes -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                executeSwitchKTSenes()
            }
            //模式
            R.id.di_card_item_mode -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                executeSwitchKTMode()
            }

            //新风
            R.id.di_card_item_xf -> {
                // The xf card is refused in mode "03" only while the device is not "00", and
                // whenever isOpenAutoClean is set. There is no power-off guard, so the card
                // responds while the device is off.
                if (deviceStatus?.conditionerPattern == "03") {
                    //除湿模式
                    if (deviceStatus?.open != "00") {
                        //空调处于开机状态时
                        showToast("除湿状态下不可开启新风")
                        return
                    }
                }
                if (isOpenAutoClean) {
                    showToast("自清洁开启时不可开启新风")
                    return
                }
                executeSwitchXF()
            }

            //左右摆风
            R.id.tv_left_right -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                // The manual angle picker for an axis is refused while that axis's auto label is
                // selected. The selected state of these views serves as the auto-swing state
                // throughout this class.
                val tv: TextView = findViewById(R.id.tv_left_right_auto)
                if (tv.isSelected) {
                    showToast("请先关闭左右自动摆风")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                executeLeftAndRightPendulousWind()
            }
            //上下摆风
            R.id.tv_top_bottom -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                val tv: TextView = findViewById(R.id.tv_top_bottom_auto)
                if (tv.isSelected) {
                    showToast("请先关闭上下自动摆风")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                executeTopAndBottomPendulousWind()
            }
            //上下自动摆风
            R.id.tv_top_bottom_auto -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                executeTopAndBottomAutoPendulousWind()
            }
            //左右自动摆风
            R.id.tv_left_right_auto -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                executeLeftAndRightAutoPendulousWind()
            }

            //设定温度单位:依据实际调节
            R.id.iv_temp_add -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                // Steps of +0.5 keep the target on half degrees within 16..31: at 30.5 a press
                // gives 31.0, and at 31.0 the press is refused. The command is the temperature
                // prefix plus KTUtils.tempToHexCommand of the new value, and the label updates
                // without waiting for the reply.
                if (settingTemp >= 31) {
                    showToast("最大设定温度值不能高于31℃")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                if (deviceStatus?.conditionerPattern != "01" && deviceStatus?.conditionerPattern != "02") {
                    showToast("非制冷和制热模式不可调节温度")
                    return
                }
                settingTemp += 0.5f
                sendCommandToDevice(KtCommand.KT_TEMP_COMMAND.command + KTUtils.tempToHexCommand(settingTemp))
                val tvSettingTemp: TextView = findViewById(R.id.tv_setting_temp)
                tvSettingTemp.text = settingTemp.toString()
            }
            R.id.iv_temp_reduce -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                // Mirrors the add path: at 16.5 a press gives 16.0, and at 16.0 the press is
                // refused.
                if (settingTemp <= 16) {
                    showToast("最小设定温度值不能低于16℃")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                if (deviceStatus?.conditionerPattern != "01" && deviceStatus?.conditionerPattern != "02") {
                    showToast("非制冷和制热模式不可调节温度")
                    return
                }
                settingTemp -= 0.5f
                sendCommandToDevice(KtCommand.KT_TEMP_COMMAND.command + KTUtils.tempToHexCommand(settingTemp))
                val tvSettingTemp: TextView = findViewById(R.id.tv_setting_temp)
                tvSettingTemp.text = settingTemp.toString()
            }
            //设定湿度单位：整数
            R.id.iv_hump_add -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                // Humidity can change only in mode "03", in steps of 1 within 40..70: at 69 a
                // press sends 70, and at 70 it is refused. The mode check comes before the range
                // check, so the mode toast wins when both apply.
                if (deviceStatus?.conditionerPattern != "03") {
                    showToast("非除湿模式下不可设定湿度")
                    return
                }
                if (settingHump >= 70) {
                    showToast("最大设定湿度值不能高于70%")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                settingHump++
                sendCommandToDevice(KtCommand.KT_HUMP_COMMAND.command + KTUtils.humpToHexCommand(settingHump))
                val tvSettingHump: TextView = findViewById(R.id.tv_setting_hump)
                tvSettingHump.text = settingHump.toString()
            }
            R.id.iv_hump_reduce -> {
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern != "03") {
                    showToast("非除湿模式下不可设定湿度")
                    return
                }
                // At 41 a press sends 40; at 40 the press is refused.
                if (settingHump <= 40) {
                    showToast("最小设定湿度值不能低于40%")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                settingHump--
                sendCommandToDevice(KtCommand.KT_HUMP_COMMAND.command + KTUtils.humpToHexCommand(settingHump))
                val tvSettingHump: TextView = findViewById(R.id.tv_setting_hump)
                tvSettingHump.text = settingHump.toString()
            }

            //输入快调温度
            R.id.tv_setting_temp -> {
                // Tapping the temperature label opens an input dialog under the same power and
                // mode rules as the +/- buttons.
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                if (deviceStatus?.conditionerPattern != "01" && deviceStatus?.conditionerPattern != "02") {
                    showToast("非制冷和制热模式不可调节温度")
                    return
                }
                showSettingTempDialog()
            }

            //输入快调湿度
            R.id.tv_setting_hump -> {
                // Tapping the humidity label opens the input dialog under the humidity buttons'
                // power and mode rules.
                if (deviceStatus?.open == "00") {
                    showToast("设备未开机")
                    return
                }
                if (deviceStatus?.conditionerPattern?.uppercase() == "FF") {
                    showToast("空调未开启")
                    return
                }
                if (deviceStatus?.conditionerPattern != "03") {
                    showToast("非除湿模式下不可设定湿度")
                    return
                }
                showSettingHumpDialog()
            }

            else -> {

            }
        }

    }

    private fun showSettingTempDialog() {
        // Builds a dialog with a transparent background from dialog_edit_item and uses the current
        // label as its hint. The target is changed, sent and shown only after the confirm handler
        // accepts the input. Invalid input shows a toast and leaves the dialog open.
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null)
        dialogBuilder.setView(dialogView)
        val etEditTempInfo = dialogView.findViewById<InputItemLayout>(R.id.editText)
        // Plain text input lets any entry reach the parser, and the exception handler below
        // rejects entries that do not parse.
        etEditTempInfo.editText.inputType = InputType.TYPE_CLASS_TEXT
        val tvTitle = dialogView.findViewById<TextView>(R.id.title)
        val tvCancel = dialogView.findViewById<TextView>(R.id.cancel)
        val tvConfim = dialogView.findViewById<TextView>(R.id.confirm)
        etEditTempInfo.editText.hint = findViewById<TextView>(R.id.tv_setting_temp).text.toString()
        tvTitle.text = "设定温度值"

        val dialog = dialogBuilder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        tvCancel.setOnClickListener(View.OnClickListener { dialog.dismiss() })
        tvConfim.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                val temp: Float
                try {
                    temp = etEditTempInfo.editText.text.toString().toFloat()
                } catch (e: Exception) {
                    showToast("请输入有效的温度值")
                    return
                }
                // The range checks come before the step check, so 31.5 gets the maximum toast
                // rather than the step toast.
                if (temp > 31) {
                    showToast("最大设定温度值不能高于31℃")
                    return
                }
                if (temp < 16) {
                    showToast("最小设定温度值不能低于16℃")
                    return
                }
                // Only half-degree values pass: 23.5 % 0.5 is 0.0 and is accepted, while 23.3
                // leaves a remainder and is refused.
                if (temp % 0.5 != 0.0) {
                    showToast("最小输入单位为0.5℃")
                    return
                }
                settingTemp = temp
                sendCommandToDevice(KtCommand.KT_TEMP_COMMAND.command + KTUtils.tempToHexCommand(settingTemp))
                findViewById<TextView>(R.id.tv_setting_temp).text = "$settingTemp"
                dialog.dismiss()
            }
        })
        // Width is set after show() to half the screen, so 1080 px gives 540. Outside touches do
        // not cancel the dialog; only cancel, confirm or back close it.
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val lp = dialog.window!!.attributes
        lp.width = (screenWidth * 0.5).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = lp
    }

    private fun showSettingHumpDialog() {
        // Same layout and flow as the temperature dialog, but the input must parse as an integer.
        // "55.5" fails toInt and is rejected, while any whole number in 40..70 is sent.
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null)
        dialogBuilder.setView(dialogView)
        val etEditTempInfo = dialogView.findViewById<InputItemLayout>(R.id.editText)
        etEditTempInfo.editText.inputType = InputType.TYPE_CLASS_TEXT
        val tvTitle = dialogView.findViewById<TextView>(R.id.title)
        val tvCancel = dialogView.findViewById<TextView>(R.id.cancel)
        val tvConfim = dialogView.findViewById<TextView>(R.id.confirm)
        etEditTempInfo.editText.hint = findViewById<TextView>(R.id.tv_setting_hump).text.toString()
        tvTitle.text = "设定湿度值"

        val dialog = dialogBuilder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        tvCancel.setOnClickListener(View.OnClickListener { dialog.dismiss() })

        tvConfim.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val inputHump: Int
                try {
                    inputHump = etEditTempInfo.editText.text.toString().toInt()
                } catch (e: Exception) {
                    showToast("请输入有效的湿度值")
                    return
                }
                if (inputHump > 70) {
                    showToast("最大设定湿度值不能高于70%")
                    return
                }
                if (inputHump < 40) {
                    showToast("最小设定湿度值不能低于40%")
                    return
                }
                settingHump = inputHump
                sendCommandToDevice(KtCommand.KT_HUMP_COMMAND.command + KTUtils.humpToHexCommand(settingHump))
                findViewById<TextView>(R.id.tv_setting_hump).text = "$settingHump"
                dialog.dismiss()
            }
        })
        val displayMetrics = resources.displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val lp = dialog.window!!.attributes
        lp.width = (screenWidth * 0.5).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = lp
    }

    /**
     * 切换新风
     */
    private fun executeSwitchXF() {
        // Nothing is shown when the model defines no xf winds. A choice sends the "07" prefix plus
        // the entry's command and repaints the card from the chosen entry right away, before any
        // device update arrives.
        val xfWinds = ktCustomData?.xfWinds
        if (xfWinds == null || xfWinds.isEmpty()) return
        showPopWindow(xfWinds, findViewById<DiCardItem>(R.id.di_card_item_xf), 4.5f, Gravity.END, object : KTCommonCardPop.PopWindowOnClickListener {
            override fun onClick(position: Int, item: KtCommonData, pop: KTCommonCardPop) {
                sendCommandToDevice("07${item.command}")
                refreshKTXFStatus(item)
                pop.dismiss()
            }
        })
    }

    private fun refreshKTXFStatus(item: KtCommonData) {
        // The closed command gets a true first argument and the black icon, and each known gear
        // gets false and the white icon with its own label. An unknown command leaves the card
        // unchanged.
        val currentCommand = item.command?.uppercase(Locale.ROOT)
        if (currentCommand == KtCommand.XF_WIND_CLOSE.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(true, item.name.toString(), R.drawable.ic_kt_xf_black)
        } else if (currentCommand == KtCommand.XF_WIND_AUTO.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(false, item.name.toString(), R.drawable.ic_kt_xf_white)
        } else if (currentCommand == KtCommand.XF_WIND_01.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(false, item.name.toString(), R.drawable.ic_kt_xf_white)
        } else if (currentCommand == KtCommand.XF_WIND_02.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(false, item.name.toString(), R.drawable.ic_kt_xf_white)
        } else if (currentCommand == KtCommand.XF_WIND_03.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(false, item.name.toString(), R.drawable.ic_kt_xf_white)
        } else if (currentCommand == KtCommand.XF_WIND_04.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(false, item.name.toString(), R.drawable.ic_kt_xf_white)
        } else if (currentCommand == KtCommand.XF_WIND_05.command) {
            findViewById<DiCardItem>(R.id.di_card_item_xf).setStatus(false, item.name.toString(), R.drawable.ic_kt_xf_white)
        }
    }

    /**
     * 切换风开关
     */
    private fun executeSwitchKTWind() {
        // Nothing is shown when the model defines no winds. A choice sends "03" plus the entry's
        // command and repaints the wind card from that entry.
        val ktWinds = ktCustomData?.ktWinds
        if (ktWinds == null || ktWinds.isEmpty()) return
        showPopWindow(ktWinds, findViewById<DiCardItem>(R.id.di_card_item_wind), 4.5f, Gravity.END, object : KTCommonCardPop.PopWindowOnClickListener {
            override fun onClick(position: Int, item: KtCommonData, pop: KTCommonCardPop) {
                sendCommandToDevice("03${item.command}")
                refreshKTWindStatus(item)
                pop.dismiss()
            }
        })
    }

    /**
     * A null item, from getKtWindData or from refreshDeviceClose, shows "关闭" with the black icon.
     * Any other item shows its own name with the white icon.
     */
    private fun refreshKTWindStatus(item: KtCommonData?) {
        if (item != null) {
            findViewById<DiCardItem>(R.id.di_card_item_wind).setStatus(false, item.name.toString(), R.drawable.ic_kt_wind_white)
        } else {
            findViewById<DiCardItem>(R.id.di_card_item_wind).setStatus(true, "关闭", R.drawable.ic_kt_wind_black)
        }
    }

    /**
     * 切换风感
     */
    private fun executeSwitchKTSenes() {
        val ktSenses = ktCustomData?.ktWindSenes
        if (ktSenses == null || ktSenses.isEmpty()) return
        showPopWindow(ktSenses, findViewById<DiCardItem>(R.id.di_card_item_senes), 4.5f, Gravity.START, object : KTCommonCardPop.PopWindowOnClickListener {
            override fun onClick(position: Int, item: KtCommonData, pop: KTCommonCardPop) {
                // Entry "01" is accepted only in mode "01"; the toast names it the soft wind.
                // After this refusal the popup stays open, because the return skips pop.dismiss().
                if (item.command == "01") {
                    val status = deviceStatus
                    if (status?.conditionerPattern != "01") {
                        showToast("非制冷模式下，不可设置柔风")
                        return
                    }
                }
                sendCommandToDevice("05${item.command}")
                refreshKTSenseStatus(item)
                pop.dismiss()
            }
        })
    }

    /**
     * Known sense codes each get their own white icon, and KT_WIND_SENSE_CLOSE gets the black icon
     * with true. Other codes leave the card unchanged.
     */
    private fun refreshKTSenseStatus(item: KtCommonData) {
        if (item.command == KtCommand.KT_WIND_SENSE_CLOSE.command) {
            findViewById<DiCardItem>(R.id.di_card_item_senes).setStatus(true, item.name.toString(), R.drawable.ic_kt_senes_black)
        } else if (item.command == KtCommand.KT_WIND_SENSE_SOFT.command) {
            findViewById<DiCardItem>(R.id.di_card_item_senes).setStatus(false, item.name.toString(), R.drawable.ic_kt_wind_sense_soft_white)
        } else if (item.command == KtCommand.KT_WIND_SENSE_SKY.command) {
            findViewById<DiCardItem>(R.id.di_card_item_senes).setStatus(false, item.name.toString(), R.drawable.ic_kt_wind_sense_sky_white)
        } else if (item.command == KtCommand.KT_WIND_SENSE_CARPET.command) {
            findViewById<DiCardItem>(R.id.di_card_item_senes).setStatus(false, item.name.toString(), R.drawable.ic_kt_wind_sense_carpet_white)
        } else if (item.command == KtCommand.KT_WIND_SENSE_RING.command) {
            findViewById<DiCardItem>(R.id.di_card_item_senes).setStatus(false, item.name.toString(), R.drawable.ic_kt_senes_white)
        }
    }

    /**
     * 切换模式
     */
    private fun executeSwitchKTMode() {
        // Nothing is shown when the model defines no modes. A choice sends "02" plus the entry's
        // command and repaints the mode card right away.
        val ktModes = ktCustomData?.ktModes
        if (ktModes == null || ktModes.isEmpty()) return
        showPopWindow(ktModes, findViewById<DiCardItem>(R.id.di_card_item_mode), 3.0f, Gravity.END, object : KTCommonCardPop.PopWindowOnClickListener {
            override fun onClick(position: Int, item: KtCommonData, pop: KTCommonCardPop) {
                sendCommandToDevice("02${item.command}")
                refreshKTModeStatus(item)
                pop.dismiss()
            }
        })
    }

    private fun refreshKTModeStatus(item: KtCommonData) {
        // The closed entry uses the black icon of the mode held in currentConditionerPattern,
        // falling back to the cold icon when that is null or unknown. After the device last
        // reported KT_MODE_HOT, for example, powering off shows ic_kt_hot_black.
        if (item.command == KtCommand.KT_MODE_CLOSE.command) {
            LogUtil.d("dcw","currentConditionerPattern =${currentConditionerPattern}")
            // When switched off, show the black icon of the last active mode
            val icon = when (currentConditionerPattern) {
                KtCommand.KT_MODE_COLD.command -> {
                    R.drawable.ic_kt_cold_black
                }
                KtCommand.KT_MODE_HOT.command -> {
                    R.drawable.ic_kt_hot_black
                }
                KtCommand.KT_MODE_WET.command -> {
                    R.drawable.ic_kt_chushi_black
                }
                KtCommand.KT_MODE_FAN.command -> {
                    R.drawable.ic_kt_fan_black
                }
                else -> {
                    R.drawable.ic_kt_cold_black
                }
            }
            findViewById<DiCardItem>(R.id.di_card_item_mode).setStatus(true, item.name.toString(), icon)
        } else if (item.command == KtCommand.KT_MODE_COLD.command) {
            findViewById<DiCardItem>(R.id.di_card_item_mode).setStatus(false, item.name.toString(), R.drawable.ic_kt_cold_white)
        } else if (item.command == KtCommand.KT_MODE_HOT.command) {
            findViewById<DiCardItem>(R.id.di_card_item_mode).setStatus(false, item.name.toString(), R.drawable.ic_kt_hot_white)
        } else if (item.command == KtCommand.KT_MODE_WET.command) {
            findViewById<DiCardItem>(R.id.di_card_item_mode).setStatus(false, item.name.toString(), R.drawable.ic_kt_chushi_white)
        } else if (item.command == KtCommand.KT_MODE_FAN.command) {
            findViewById<DiCardItem>(R.id.di_card_item_mode).setStatus(false, item.name.toString(), R.drawable.ic_kt_fan_white)
        }
    }

    /**
     * 执行左右摆风
     */
    private fun executeLeftAndRightPendulousWind() {
        showPopWindow(
            leftRightSwingAngleArrayList,
            findViewById(R.id.tv_left_right),
            0f, Gravity.BOTTOM,
            object : KTCommonCardPop.PopWindowOnClickListener {
                override fun onClick(pos: Int, data: KtCommonData, cardPop: KTCommonCardPop) {
                    if (findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected) {
                        // The command starts "0401" when up/down auto is selected and "0403"
                        // otherwise. Then come "02", the current up/down angle through
                        // HexUtils.integerToHexString, and the selected entry's value. The label
                        // shows the entry's name at once.
                        sendCommandToDevice("0401" + "02" + deviceStatus?.let { HexUtils.integerToHexString(it.upDownSwingAngle) } + data.value)
                    } else {
                        sendCommandToDevice("0403" + "02" + deviceStatus?.let { HexUtils.integerToHexString(it.upDownSwingAngle) } + data.value)
                    }
                    findViewById<TextView>(R.id.tv_left_right).setText(data.name)
                    cardPop.dismiss()
                }
            })
    }

    /**
     * 执行上下摆风
     */
    private fun executeTopAndBottomPendulousWind() {
        showPopWindow(
            upDownSwingAngleArrayList,
            findViewById(R.id.tv_top_bottom),
            0f, Gravity.BOTTOM,
            object : KTCommonCardPop.PopWindowOnClickListener {
                override fun onClick(pos: Int, data: KtCommonData, cardPop: KTCommonCardPop) {
                    // Mirrors the left/right picker with the parts reordered: "0402", then "01"
                    // when left/right auto is selected or "03" otherwise, then the selected
                    // entry's value, then the current left/right angle.
                    if (findViewById<TextView>(R.id.tv_left_right_auto).isSelected) {
                        sendCommandToDevice("0402" + "01" + data.value + deviceStatus?.let { HexUtils.integerToHexString(it.leftRightSwingAngle) })
                    } else {
                        sendCommandToDevice("0402" + "03" + data.value + deviceStatus?.let { HexUtils.integerToHexString(it.leftRightSwingAngle) })
                    }
                    findViewById<TextView>(R.id.tv_top_bottom).setText(data.name)
                    cardPop.dismiss()
                }
            })
    }

    /**
     * 执行上下摆风自动
     */
    private fun executeTopAndBottomAutoPendulousWind() {
        // Flips the label's selected state first, then sends a command built from both auto
        // states. With both axes on auto the fixed "0401010000" goes out; turning up/down off
        // while left/right stays on sends "0403010000". In the other cases the current angles from
        // deviceStatus are appended.
        if (!findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected) { //打开
            findViewById<TextView>(R.id.tv_top_bottom_auto).setSelected(true)
            if (findViewById<TextView>(R.id.tv_left_right_auto).isSelected) {
                sendCommandToDevice("0401010000")
            } else {
                sendCommandToDevice("04010300" + deviceStatus?.let { HexUtils.integerToHexString(it.leftRightSwingAngle) })
            }
        } else {
            findViewById<TextView>(R.id.tv_top_bottom_auto).setSelected(false)
            if (findViewById<TextView>(R.id.tv_left_right_auto).isSelected) {
                sendCommandToDevice("0403010000")
            } else {
                sendCommandToDevice("040303" + deviceStatus?.let { HexUtils.integerToHexString(it.upDownSwingAngle) } + deviceStatus?.let { HexUtils.integerToHexString(it.leftRightSwingAngle) })
            }
        }
    }

    /**
     * 执行左右摆风自动
     */
    private fun executeLeftAndRightAutoPendulousWind() {
        // Same pattern for the other axis, but the fixed strings differ. Both on sends
        // "0401010000", and turning left/right off while up/down is on sends "0401030000"; the
        // remaining cases append angles from deviceStatus.
        if (!findViewById<TextView>(R.id.tv_left_right_auto).isSelected) { //打开
            findViewById<TextView>(R.id.tv_left_right_auto).setSelected(true)
            if (findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected) {
                sendCommandToDevice("0401010000")
            } else {
                sendCommandToDevice("040301" + deviceStatus?.let { HexUtils.integerToHexString(it.upDownSwingAngle) } + "00")
            }
        } else {
            findViewById<TextView>(R.id.tv_left_right_auto).setSelected(false)
            if (findViewById<TextView>(R.id.tv_top_bottom_auto).isSelected) {
                sendCommandToDevice("0401030000")
            } else {
                sendCommandToDevice("040303" + deviceStatus?.let { HexUtils.integerToHexString(it.upDownSwingAngle) } + deviceStatus?.let { HexUtils.integerToHexString(it.leftRightSwingAngle) })
            }
        }
    }

    /**
     * 弹窗
     * @param titles 标题集合
     * @param anchorView 目标View
     * @param interval 偏移间隔
     * @param gravity 重力中心点
     * @param listener 监听
     */
    private fun showPopWindow(
        titles: List<KtCommonData>, anchorView: View,
        interval: Float, gravity: Int,
        listener: KTCommonCardPop.PopWindowOnClickListener
    ) {
        // Creates a new popup on each call and enables focus and outside touches before showPop.
        // interval and gravity pass through unchanged to place it against anchorView.
        var popWindow = KTCommonCardPop(this, anchorView, titles, listener)
        popWindow.isFocusable = true
        popWindow.isOutsideTouchable = true
        popWindow.showPop(interval, gravity)
    }

    private fun executeSwitch() {
        // A CheckBox toggles itself before its click listener runs, so isChecked already holds the
        // requested state: checked sends OPEN_DEVICE, unchecked sends CLOSE_DEVICE. A null send
        // result unchecks the box inside sendCommandToDevice.
        if (findViewById<CheckBox>(R.id.cb_switch_kt).isChecked) { //开机
            sendCommandToDevice(KtCommand.OPEN_DEVICE.command)
        } else { //关机
            sendCommandToDevice(KtCommand.CLOSE_DEVICE.command)
        }
    }

    override fun mqttDeviceStatus(mqttDeviceStatus: MqttDeviceStatus) {
        if (deviceInfo.deviceId != mqttDeviceStatus.deviceId) return
        // For example, autoClean "03" sets the flag and "09" clears it. A null autoClean also sets
        // it, since null differs from all four literals. While the flag is set, the self-clean
        // page opens and nothing is copied into deviceStatus.
        isOpenAutoClean = mqttDeviceStatus.autoClean != "00" &&
                mqttDeviceStatus.autoClean != "07" &&
                mqttDeviceStatus.autoClean != "08" &&
                mqttDeviceStatus.autoClean != "09"
        if (isOpenAutoClean) {
            skipToSelfCleanPage()
            return
        }
        // Before any status has loaded, the push only triggers the full load through
        // initDeviceOnline. Otherwise its fields are copied into the existing object and the
        // screen repaints through refreshDeviceOnline; the sensor fields are left to
        // mqttDeviceSenor.
        if (null == deviceStatus) {
            initDeviceOnline()
        } else {
            deviceStatus?.airFeeling = mqttDeviceStatus.airFeeling
            deviceStatus?.autoClean = mqttDeviceStatus.autoClean
            deviceStatus?.electricHeat = mqttDeviceStatus.electricHeat
            deviceStatus?.childLock = mqttDeviceStatus.childLock
            deviceStatus?.lampOpen = mqttDeviceStatus.lampOpen
            deviceStatus?.promptToneOpen = mqttDeviceStatus.promptToneOpen
            deviceStatus?.clockOpen = mqttDeviceStatus.clockOpen
            deviceStatus?.clockTimeRemain = mqttDeviceStatus.clockTimeRemain
            deviceStatus?.conditionerPattern = mqttDeviceStatus.conditionerPattern
            deviceStatus?.conditionerWind = mqttDeviceStatus.conditionerWind
            deviceStatus?.configHumidity = mqttDeviceStatus.configHumidity
            deviceStatus?.configTemperature = mqttDeviceStatus.configTemperature
            deviceStatus?.electrostaticDustOpen = mqttDeviceStatus.electrostaticDustOpen
            deviceStatus?.leftRightSwingAngle = mqttDeviceStatus.leftRightSwingAngle
            deviceStatus?.leftRightSwingControl = mqttDeviceStatus.leftRightSwingControl
            deviceStatus?.open = mqttDeviceStatus.open
            deviceStatus?.photocatalystOpen = mqttDeviceStatus.photocatalystOpen
            deviceStatus?.plasmaOpen = mqttDeviceStatus.plasmaOpen
            deviceStatus?.upDownSwingAngle = mqttDeviceStatus.upDownSwingAngle
            deviceStatus?.upDownSwingControl = mqttDeviceStatus.upDownSwingControl
            deviceStatus?.wind = mqttDeviceStatus.wind
            deviceStatus?.sleepTemperatureStatus = mqttDeviceStatus.sleepTemperatureStatus
            deviceStatus?.negativeIonsOpen = mqttDeviceStatus.negativeIonsOpen
            deviceStatus?.purifyMaxOpen = mqttDeviceStatus.purifyMaxOpen
            refreshDeviceOnline()
        }
    }

    fun sendCommandToDevice(command: String) {
        // Shows a loading indicator, uppercases the command and observes the send result, pausing
        // 200 ms before hiding the indicator. true only hides it, false shows a network-error
        // toast, and null unchecks the power switch and paints the offline state.
        showLoading()
        LogUtil.d("sendCommandToDevice command = " + command)
        viewModel.sendCommand(deviceInfo.deviceId, command.uppercase()).observe(this) {
            Thread.sleep(200)
            hideLoading()
            when (it) {
                true -> {}
                false -> showToast("网络错误")
                else -> {
                    findViewById<CheckBox>(R.id.cb_switch_kt).isChecked = false
                    showToast("设备已离线")
                    refreshDeviceOffline()
                }
            }
        }
    }


    private fun skipToDeviceDetailPage() {
        val intent = Intent(this, DeviceDetailActivity::class.java)
        intent.putExtra("deviceInfo", deviceInfo)
        startActivityForResult(intent, skipToDetailPageRequestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled. isUnbind posts a sticky true on the "isRefresh" bus channel
        // and finishes; result reloads the device. The two extras are checked one after the other,
        // so a result carrying both does both.
        if (requestCode == skipToDetailPageRequestCode && resultCode == Activity.RESULT_OK) {
            if (data?.getBooleanExtra("isUnbind", false) == true) { //解绑设备
                DiDataBus.with<Boolean>("isRefresh").postStickyData(true)
                finish()
            }
            if (data?.getBooleanExtra("result", false) == true) {
                updateDevice()
            }
        }
    }

    private fun updateDevice() {
        // Reloads the device record and hands each emission to a KTDeviceActivityUpdateObserver
        // built with this activity.
        viewModel.getUserDevice(deviceInfo.deviceId).observe(this, KTDeviceActivityUpdateObserver(this))
    }

    private fun getLeftRightSwingText(leftRightSwingAngle: Int): String? {
        // Maps the raw left/right angle to a band: up to 74 is 最右, 75 to 88 is 右中, 89 to 103 is
        // 中间, 104 to 119 is 左中, and 120 and above is 最左. The mix of < and <= fixes the edges, so
        // 89 is 中间 and 119 is 左中.
        return if (leftRightSwingAngle <= 74){
            "最右"
        }  else if (leftRightSwingAngle < 89) {
            "右中"
        } else if (leftRightSwingAngle < 104) {
            "中间"
        } else if (leftRightSwingAngle <= 119) {
            "左中"
        } else {
            "最左"
        }
    }

    private fun getUpDownSwingText(upDownSwingAngle: Int): String? {
        // Bands for the up/down angle: up to 50 is 最上, 51 to 61 is 上中, 62 to 71 is 中间, 72 to 81 is
        // 下中, and 82 and above is 最下. Every bound here is inclusive.
        return if (upDownSwingAngle <= 50){
            "最上"
        } else if (upDownSwingAngle <= 61) {
            "上中"
        } else if (upDownSwingAngle <= 71) {
            "中间"
        } else if (upDownSwingAngle <= 81) {
            "下中"
        } else {
            "最下"
        }
    }

    //告警
    override fun mqttDeviceError(mqttDeviceError: MqttDeviceError) {
        if (deviceInfo.deviceId != mqttDeviceError.deviceId) return
        if (deviceInfo.deviceErrorHashMap == null) {
            deviceInfo.deviceErrorHashMap = hashMapOf()
        }
        // Errors are kept by code on deviceInfo, so a later message with the same code replaces
        // the earlier one, status included. The map is created on first use.
        deviceInfo.deviceErrorHashMap!![mqttDeviceError.code] = mqttDeviceError
        refreshDeviceErrorStatus()
    }

    //刷新告警状态
    private fun refreshDeviceErrorStatus() {
        // Active errors take priority: their joined text is shown and scrolled, and the sensors
        // are repainted because some error codes blank sensor values. With no active error, the
        // bar shows the filter message when isChangeMesh is set, and is stopped and hidden
        // otherwise.
        if (getDeviceErrorStatus().isNullOrEmpty()) {
            if (isChangeMesh) {
                findViewById<RelativeLayout>(R.id.ll_status).visibility = View.VISIBLE
                findViewById<MarqueeTextView>(R.id.tv_status).text = "请及时更换滤网"
                findViewById<MarqueeTextView>(R.id.tv_status).start()
            } else {
                findViewById<MarqueeTextView>(R.id.tv_status).stop()
                findViewById<RelativeLayout>(R.id.ll_status).visibility = View.INVISIBLE
            }
        } else {
            findViewById<RelativeLayout>(R.id.ll_status).visibility = View.VISIBLE
            val status: String? = getDeviceErrorStatus()
            findViewById<MarqueeTextView>(R.id.tv_status).text = status
            findViewById<MarqueeTextView>(R.id.tv_status).start()

            refreshSensorStatus()
        }
    }

    //获取告警状态
    private fun getDeviceErrorStatus(): String? {
        // Joins every error with status "01" as "(code) desc" followed by two spaces. Active
        // entries E1 "a" and E2 "b" give "(E1) a  (E2) b  " in HashMap iteration order. With no
        // active error the result is an empty string.
        var ret = ""
        if (deviceInfo.deviceErrorHashMap != null) {
            for ((_, value) in deviceInfo.deviceErrorHashMap!!) {
                if (value.status == "01") {
                    ret = "$ret(${value.code}) ${value.desc}  "
                }
            }
        }
        return ret
    }

    //设备删除
    override fun mqttSystemDeleteMsg(mqttSystemDeleteMsg: MqttSystemDeleteMsg) {
        // Only a deletion of this device opens the dialog; deletions of other devices are ignored.
        if (mqttSystemDeleteMsg.deviceId == deviceInfo.deviceId) {
            showCustomDialog("当前设备已被删除", true)
        }
    }

    /**
     * Add, share, reply and OTA messages are received but not acted on by this screen.
     */
    override fun mqttSystemAddMsg(mqttSystemAddMsg: MqttSystemAddMsg) {
    }

    //设备分享
    override fun mqttSystemShareMsg(mqttSystemShareMsg: MqttSystemShareMsg) {
    }

    //设备分享回复
    override fun mqttSystemReplyMsg(mqttSystemReplyMsg: MqttSystemReplyMsg) {
    }

    //OTA
    override fun mqttDeviceOTA(mqttDeviceOTA: MqttDeviceOTA) {
    }

    //感应器
    override fun mqttDeviceSenor(mqttDeviceSensor: MqttDeviceSensor) {
        LogUtil.d("mqttDeviceSenor deviceStatus = $deviceStatus")
        // With no status loaded yet, the message starts the full load through initDeviceOnline and
        // its readings are dropped. The device id check comes after this, so a sensor message for
        // any device can start that load.
        if (deviceStatus == null) {
            initDeviceOnline()
            return
        }
        if(deviceInfo.deviceId != mqttDeviceSensor.deviceId) return
        // Only the six sensor fields are copied; power and mode keep their last reported values.
        deviceStatus?.tvoc = mqttDeviceSensor.tvoc
        deviceStatus?.pm25 = mqttDeviceSensor.pm25
        deviceStatus?.co2 = mqttDeviceSensor.co2
        deviceStatus?.temperature = mqttDeviceSensor.temperature
        deviceStatus?.humidity = mqttDeviceSensor.humidity
        deviceStatus?.formaldehyde = mqttDeviceSensor.formaldehyde
        refreshSensorStatus()
    }

    //刷新传感器状态
    private fun refreshSensorStatus() {
        // Collects three flags from active error entries with codes "bc", "bJ" and "bE" before
        // filling the rows. While open is "00", every row becomes "--", the card takes color_close
        // and the method returns early.
        var errorTemperatureSensor = false
        var errorHumiditySensor = false
        var errorCO2Sensor = false
        if (deviceInfo.deviceErrorHashMap != null) {
            for ((code, error) in deviceInfo.deviceErrorHashMap!!) {
                if (code == "bc" && error.status == "01"){
                    errorTemperatureSensor = true
                }
                if (code == "bJ" && error.status == "01"){
                    errorHumiditySensor = true
                }
                if (code == "bE" && error.status == "01"){
                    errorCO2Sensor = true
                }
            }
        }
        val dataList = sensorAdapter?.getDataList()
        if(deviceStatus?.open == "00"){//关机
            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(resources.getColor(R.color.color_close))
            dataList?.let {
                for (data in dataList) {
                    data.value = "--"
                }
            }
            sensorAdapter?.notifyDataSetChanged()
            return
        }
        dataList?.let{
            for (data in dataList) {
                when (data.command) {
                    // Each row is filled by its command: TVOC gets a level label, PM2.5 is blanked
                    // by an active "bc", CO2 by "bE", and temperature and humidity by "bJ".
                    // Formaldehyde is always shown, and rows with other commands keep their value.
                    KtCommand.KT_SENSOR_00.command -> {
                        //tvoc
                        if (errorTemperatureSensor && errorCO2Sensor) {//Sensor3 错误和Sensor1错误导致传感器关闭，并只有TVOC自动变为绿色
                            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(Color.parseColor("#3CCB85"))
                            data.value = "--"
                        } else {
                            data.value = deviceStatus?.tvoc?.let { getTVOCLevel(it) }
                        }
                    }
                    KtCommand.KT_SENSOR_01.command -> {
                        //pm2.5
                        if(!errorTemperatureSensor){
                            data.value = deviceStatus?.pm25.toString()
                        }else{
                            data.value = "--"
                        }
                    }
                    KtCommand.KT_SENSOR_02.command -> {
                        //co2 //不掉线只掉sensor3
                        if(!errorCO2Sensor){
                            data.value = deviceStatus?.co2.toString()
                        }else{
                            data.value = "--"
                        }
                    }
                    KtCommand.KT_SENSOR_03.command -> {
                        //甲醛
                        data.value = deviceStatus?.run {
                            // The raw formaldehyde value is divided by 1000 exactly with
                            // BigDecimal, so 85 becomes 0.085. Division by 1000 always terminates,
                            // so divide without a scale cannot throw here.
                            formaldehyde.toBigDecimal().divide(1000.toBigDecimal())
                        }.toString()
                    }
                    KtCommand.KT_SENSOR_04.command -> {
                        //温度
                        if(!errorHumiditySensor){
                            data.value = deviceStatus?.temperature.toString()
                        }else{
                            data.value = "--"
                        }
                    }
                    KtCommand.KT_SENSOR_05.command -> {
                        //湿度
                        if(!errorHumiditySensor){
                            data.value = deviceStatus?.humidity.toString()
                        }else{
                            data.value = "--"
                        }
                    }
                }
            }
        }

        // This recolour runs last, so with wind "FF" it overrides any colour set by getTVOCLevel
        // or by the green error case above.
        if( deviceStatus?.wind?.uppercase(Locale.ROOT) == "FF"){//FF是双开
            findViewById<CardView>(R.id.card_view).setCardBackgroundColor(resources.getColor(R.color.color_kt))
        }
        sensorAdapter?.notifyDataSetChanged()
    }

    //ONLINE
    override fun mqttDeviceOnline(mqttDeviceOnline: MqttDeviceOnline) {
        // Ignores other devices and forwards this device's status to refreshDeviceOnlineStatus.
        val deviceId = mqttDeviceOnline.deviceId
        if (deviceId == deviceInfo.deviceId) {
            refreshDeviceOnlineStatus(mqttDeviceOnline)
        }
    }

    //刷新设备在线状态
    private fun refreshDeviceOnlineStatus(mqttDeviceOnline: MqttDeviceOnline) {
        // The new flag is stored on deviceInfo, where onClick's offline guard reads it. "00"
        // paints the offline state. Any other value only reloads network info; it does not reload
        // deviceStatus or repaint the cards.
        deviceInfo.online = mqttDeviceOnline.status
        if (mqttDeviceOnline.status == "00") {
            refreshDeviceOffline()
        } else {
            initNetworkDataInfo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending network-refresh tick so the 10-second loop stops with the activity.
        mHandler.removeCallbacks(mTimeCounterRunnable)
    }
}
