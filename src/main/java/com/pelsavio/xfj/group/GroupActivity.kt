/*
 * Loads the devices of the group passed in the "group" extra, shows them as icons with a power
 * switch, and sends power and mode commands for the whole group through GroupViewModel. initData
 * fetches the devices into deviceInfoList and redraws them. On the first load only, it also builds
 * the mode pager from the custom data of the first device's model, read from SPUtil or fetched and
 * cached there. Every successful command calls initData again, so the switch and icons always come
 * from the reloaded device states rather than from the tap.
 */
package com.pelsavio.xfj.group

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout

import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.Device
import com.pelsavio.xfj.device.model.DeviceInfo
import com.pelsavio.xfj.device.model.DeviceModeGroup
import com.pelsavio.xfj.group.model.Group
import com.pelsavio.xfj.time.CountDownActivity
import com.pelsavio.xfj.time.ScenarioTimerActivity
import com.pelsavio.xfj.time.TimerActivity

import org.ralvanix.di.ui.banner.core.DiBannerAdapter
import org.ralvanix.di.ui.title.DiNavigationBar

/**
 * 群组控制：群组下设备的开关机、模式、定时、倒计时与情景定时，命令发给整个群组。
 * The caller passes the group under "group" and has checked that its devices support it.
 */
class GroupActivity : DiBaseActivity() {

    private lateinit var group: Group
    private lateinit var viewModel: GroupViewModel
    /**
     * Filled only by initData. It stays empty until the first page arrives, which is how initData
     * tells the first load apart.
     */
    private val deviceInfoList: MutableList<DeviceInfo> = mutableListOf()

    /**
     * Modes shown per page of the mode pager.
     */
    private val modesPerPage = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        viewModel = ViewModelProvider(this).get(GroupViewModel::class.java)
        group = intent.getSerializableExtra("group") as Group

        initNav()
        initEvent()
        initData()
    }

    private fun initNav() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle(group.groupName)
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(View.OnClickListener {
            onBackPressed()
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.typeface =
            BRIApplication.typefaceHarmonyOS_Sans_SC_Medium
    }

    private fun initEvent() {
        // 打开/关闭群组设备
        findViewById<CheckBox>(R.id.cb_switch).setOnClickListener {
            val checkBox = findViewById<CheckBox>(R.id.cb_switch)
            // The box has already toggled on click, so its new state is the one requested. Every
            // result but true puts it back.
            val isChecked = checkBox.isChecked
            viewModel.groupDeviceStatus(group.groupId, if (isChecked) "1" else "0").observe(this) {
                when (it) {
                    // On success the switch is not set here: initData reloads the devices, and
                    // updateDevices checks the switch from their states.
                    true -> initData()
                    false -> {
                        showToast("网络错误")
                        checkBox.isChecked = !isChecked
                    }
                    else -> {
                        // Any other result is shown in a dialog as its string form.
                        showCustomDialog(it.toString(), false)
                        checkBox.isChecked = !isChecked
                    }
                }
            }
        }
        findViewById<View>(R.id.group_detail).setOnClickListener {
            val intent = Intent(this, GroupDetailActivity::class.java)
            intent.putExtra("group", group)
            // 100 is the request code that onActivityResult matches.
            startActivityForResult(intent, 100)
        }
        // The timer pages take the owner type "00" for a group
        findViewById<View>(R.id.group_timer).setOnClickListener {
            val intent = Intent(this, TimerActivity::class.java)
            intent.type = "00"
            intent.putExtra("groupId", group.groupId)
            startActivity(intent)
        }
        findViewById<View>(R.id.group_scenario_timer).setOnClickListener {
            val intent = Intent(this, ScenarioTimerActivity::class.java)
            intent.type = "00"
            intent.putExtra("groupId", group.groupId)
            // The scenario timer gets the first device's model, which is empty while no devices
            // have loaded.
            intent.putExtra("deviceModel", getDeviceModel())
            startActivity(intent)
        }
        findViewById<View>(R.id.group_count_down).setOnClickListener {
            val intent = Intent(this, CountDownActivity::class.java)
            intent.type = "00"
            intent.putExtra("group", group)
            startActivity(intent)
        }
    }

    /**
     * The model of the group's first device; its modes are the ones offered for the group.
     */
    private fun getDeviceModel(): String = deviceInfoList.firstOrNull()?.model ?: ""

    private fun initData() {
        // Only the first page of up to 50 devices is requested. A null result leaves the screen as
        // it is.
        viewModel.listGroupDevices(group.groupId, 1, 50).observe(this) {
            if (it == null) return@observe
            // A group left without devices has nothing to control
            if (it.list.isEmpty()) {
                finish()
                return@observe
            }
            val isFirstLoad = deviceInfoList.isEmpty()
            deviceInfoList.clear()
            deviceInfoList.addAll(it.list)
            updateDevices()
            // The mode pager is built once; later reloads only refresh the switch and the icons.
            if (isFirstLoad) {
                initModelCustomData()
            }
        }
    }

    private fun updateDevices() {
        findViewById<CheckBox>(R.id.cb_switch).isChecked =
            deviceInfoList.any { it.online == "10" && it.open == "01" }

        val scrollView = findViewById<GroupHorizontalScrollView>(R.id.hor_scroll_view)
        // initData appends to the container, so the old icons go first
        (scrollView.getChildAt(0) as LinearLayout).removeAllViews()
        scrollView.initData(GroupHorizontalScrollViewAdapter(this, deviceInfoList.map { toDevice(it) }))
    }

    /**
     * The scroll view's adapter reads the older device model; only the status fields matter to it.
     */
    private fun toDevice(deviceInfo: DeviceInfo) = Device(
        airQuality = deviceInfo.airQuality,
        deviceId = deviceInfo.deviceId,
        deviceName = deviceInfo.deviceName,
        meshCycle = 0,
        model = deviceInfo.model,
        online = deviceInfo.online,
        open = deviceInfo.open,
        sort = deviceInfo.sort,
        deviceErrorDataVO = deviceInfo.deviceErrorDataVO,
        bind = deviceInfo.bind != 0,
        groupNames = listOf(group.groupName)
    )

    // 初始化设备的自定义控制数据
    private fun initModelCustomData() {
        val deviceModel = getDeviceModel()
        // An empty or missing model leaves the mode pager unbuilt.
        if (deviceModel.isEmpty()) return
        val customDataString = SPUtil.getString(deviceModel)
        if (customDataString != null) {
            initModePager(customDataString)
        } else {
            viewModel.getBySubType(deviceModel).observe(this) {
                if (it != null) {
                    // The fetched data is cached under its subType, so a later visit finds it
                    // under that key without a request.
                    SPUtil.putString(it.subType, it.customData)
                    initModePager(it.customData)
                }
            }
        }
    }

    private fun initModePager(customDataString: String) {
        val customConfigData = Gson().fromJson(customDataString, CustomConfigData::class.java) ?: return
        // Modes are split into pages of four, so ten modes give pages of 4, 4 and 2.
        val pages = customConfigData.modeArray.chunked(modesPerPage).map { DeviceModeGroup(it) }
        // Each page is bound by ModeGroupAdapter into the page's fl_root
        findViewById<ViewPager>(R.id.mode_pager).adapter =
            DiBannerAdapter(this, pages, R.layout.group_mode_page_item, ModeGroupAdapter(this))
    }

    /**
     * 切换模式，由 ModeGroupAdapter 在选中模式时调用
     */
    fun switchMode(mode: String) {
        // The mode code is appended to the XFJ_CMD_02 command string. The result is handled like
        // the power switch's, except that nothing on screen is reverted.
        sendCommand(XfjCommand.XFJ_CMD_02.command + mode)
    }

    private fun sendCommand(command: String) {
        viewModel.sendCommand(command, group.groupId).observe(this) {
            when (it) {
                true -> initData()
                false -> showToast("网络错误")
                else -> showCustomDialog(it.toString(), false)
            }
        }
    }

    /**
     * GroupDetailActivity answers "result" true when it changed the group's devices.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // Any other result code, or a missing or false "result" extra, leaves the list as it
            // is.
            if (data?.getBooleanExtra("result", false) == true) {
                initData()
            }
        }
    }
}
