package com.pelsavio.xfj.device.control.kt

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ext.showToast
import com.pelsavio.common.utils.LogUtil
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.base.BaseMqttActivity
import com.pelsavio.xfj.common.base.mqtt.MqttMessageParser
import com.pelsavio.xfj.common.base.mqtt.listener.IMqttMessageListener
import com.pelsavio.xfj.common.enums.command.KtCommand
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.control.kt.util.KTUtils
import com.pelsavio.xfj.device.model.AirHistory
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceStatus
import com.pelsavio.xfj.device.model.KtCommonData
import com.pelsavio.xfj.device.model.KtCustomData
import com.pelsavio.xfj.ui.view.Oval.OvalView
import org.ralvanix.di.library.util.DiStatusBar
import org.ralvanix.di.ui.card.DiCardItem

class KTDeviceActivity : BaseMqttActivity(), View.OnClickListener, IMqttMessageListener {


    var deviceStatus: DeviceStatus? = null
    private lateinit var viewModel: DeviceViewModel

    private var ktCustomData: KtCustomData? = null

    private var sensorAdapter: KTSensorAdapter? = null
    private var featureAdapter: KTFeatureAdapter? = null
    private var switchAdapter: KTSwitchAdapter? = null

    lateinit var deviceInfo: DeviceInfo
    private val skipToDetailPageRequestCode: Int = 100

    private var pfStatus = false // 默认关闭
    private var isOpenAutoClean = false // 默认关闭
    private var qrStatus = false // 默认关闭
    private var xfStatus = false // 默认关闭
    private var IFDStatus = false // 默认关闭
    private var isChangeMesh = false

    private var settingTemp = 16.0f
    private var settingHump = 50
    private var currentConditionerPattern = KtCommand.KT_MODE_COLD.command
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

    private val mHandler = Handler(Looper.getMainLooper())

    // 每10秒刷新一次网络数据
    private val mTimeCounterRunnable: Runnable = object : Runnable {
        override fun run() {
            initNetworkDataInfo()
            // Re-posts itself after each refresh, so polling continues every 10 seconds until the
            // runnable is removed from mHandler; posting it twice would run two loops in parallel.
            mHandler.postDelayed(this, 10000)
        }
    }

    override fun getDeviceList(): List<String> {
        // Only this one device id is returned, so the MQTT base class is given just this device.
        return mutableListOf(deviceInfo.deviceId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kt_device)
        DiStatusBar.setStatusBar(this, false, 0, true)

        // Order matters: initIntent sets deviceInfo, ktCustomData and viewModel, and every later
        // init step reads them, so moving it after them would fail on the lateinit deviceInfo.
        initIntent()
        initView()
        initClick()
        // Must run after initView, because it fills the adapters that initView creates; before
        // that the adapters are null and the safe calls would silently skip the data.
        initData()
        initFreshAir()
        initMeshStatus()
    }

    private fun initFreshAir() {
        // A new observer is attached on each call, and onRestart calls this again, so after
        // several restarts the same volume is written by several observers.
        viewModel.currentFreshAirVolume(deviceInfo.deviceId).observe(this, Observer<AirHistory> {
            if (it != null) {
                val tvVolume = findViewById<TextView>(R.id.tv_volume)
                tvVolume.text = it.volume.toString()
            }
        })
    }

    override fun onRestart() {
        super.onRestart()
        // Fresh air volume and mesh status are reloaded when returning from another screen, since
        // those screens may have changed them.
        initFreshAir()
        initMeshStatus()
    }

    private fun initLastAutoClean() {
        var data: KtCommonData? = null
        val dataList = featureAdapter?.dataList
        // Logs null instead of a size when the feature adapter or its list is missing.
        LogUtil.d("dataList = " + dataList?.size)
        // The last matching entry wins if the list holds the self-clean command more than once.
        dataList?.forEach {
            if (it.command == KtCommand.KT_FEATURE_SELF_CLEAN.command) {
                data = it
            }
        }
        // Models whose feature list has no self-clean entry skip the lookup entirely.
        if (data == null) {
            return
        }
        // The local var is captured by the lambda, so smart cast does not apply and !! is needed
        // even after the null check.
        getLastAutoClean(data!!)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Runs on every resume, so the self-clean info is refreshed after returning from the
        // self-clean page.
        initLastAutoClean()
        LogUtil.d("onPostResume")
        // Registered on resume and unregistered in onPause, so MQTT messages reach this screen
        // only while it is in the foreground.
        MqttMessageParser.registerMqttMessageListener(this)
    }

    override fun onPause() {
        super.onPause()
        MqttMessageParser.unregisterMqttMessageListener(this)
    }

    private fun initIntent() {
        // Throws if the extra is missing or not a DeviceInfo, since the cast is unchecked and
        // deviceInfo cannot be null.
        deviceInfo = intent.getSerializableExtra("deviceInfo") as DeviceInfo
        // 获取定制化数据
        ktCustomData = KTUtils.getKtCustomData(deviceInfo.model)
        viewModel = ViewModelProvider(this)[DeviceViewModel::class.java]
    }


    private fun initView() {
        initNav()
        // "10" is treated as online; any other value, including null, takes the offline path.
        if (deviceInfo.online == "10") {
            initDeviceOnline()
        } else {
            refreshDeviceOffline()
        }

        findViewById<OvalView>(R.id.oval_view).setCircleRatio(1.2f)

        // These initial texts differ from settingTemp and settingHump (16.0 and 50): the humidity
        // shows 40 while the field holds 50.
        findViewById<TextView>(R.id.tv_setting_temp).let {
            it.text = "16.0"
        }

        findViewById<TextView>(R.id.tv_setting_hump).let {
            it.text = "40"
        }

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
                // Every feature item is blocked while offline, including history and power pages
                // that only read data.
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
            // Selecting this feature does nothing.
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
        // deviceStatus is passed as it is now; the sleep page gets no later updates from here.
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
        // All detail pages share request code 100, so a result handler cannot tell which page
        // returned.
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

    private fun initClick() {
        val tvLeftRightAuto = findViewById<TextView>(R.id.tv_left_right_auto)
        tvLeftRightAuto.setOnClickListener(this)

        val tvTopBottomAuto = findViewById<TextView>(R.id.tv_top_bottom_auto)
        tvTopBottomAuto.setOnClickListener(this)

        // Bound as TextView despite the iv prefix; the ids name text views.
        val ivTopBottom = findViewById<TextView>(R.id.tv_top_bottom)
        ivTopBottom.setOnClickListener(this)

        val ivLeftRight = findViewById<TextView>(R.id.tv_left_right)
        ivLeftRight.setOnClickListener(this)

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

        val tvLinkSwitch = findViewById<CheckBox>(R.id.cb_switch_kt)
        tvLinkSwitch.setOnClickListener(this)

        // The settings icon has its own listener rather than going through the shared onClick.
        findViewById<ImageView>(R.id.device_setting).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                skipToDeviceDetailPage()
            }

        })

    }

    private fun initData() {
        val sensorList = ktCustomData?.ktSensors
        if (sensorList != null) {
            sensorAdapter?.setData(sensorList)
            // The scroll listener is only added when there are more than three sensors, the number
            // the horizontal row appears to fit.
            if (sensorList.size > 3) {
                sensorListScrollListener()
            }
        }
        val featureList = ktCustomData?.ktFeatures
        // A null list from the custom data leaves the adapter unchanged rather than cleared.
        if (featureList != null) {
            featureAdapter?.setData(featureList)
        }
        val switchList = ktCustomData?.ktSwitchs
        if (switchList != null) {
            switchAdapter?.setData(switchList)
        }
    }

}
