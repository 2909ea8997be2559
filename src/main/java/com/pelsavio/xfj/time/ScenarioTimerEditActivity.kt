/*
 * Edits an existing scheduled scene clock or creates a new one: the user picks a time, a label,
 * weekdays, a mode and a wind speed, and the result is sent through TimeViewModel. onCreate reads
 * the intent (update or new), fills the widgets from SceneClockData, and loads the device's custom
 * config JSON from the SPUtil cache or from the view model, feeding it to the mode adapter and the
 * wind labels. Tapping a mode sets currentMode and locks or unlocks the wind radios. saveClock
 * validates the inputs, then calls add or update and finishes with RESULT_OK when the view model
 * reports true.
 */
package com.pelsavio.xfj.time

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.common.enums.command.XfjCommand
import com.pelsavio.xfj.device.model.CustomConfigData
import com.pelsavio.xfj.device.model.ModeData
import com.pelsavio.xfj.time.model.SceneClockData
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_scenario_timer_edit.*
import org.ralvanix.di.library.util.MainHandler
import org.ralvanix.di.ui.input.InputItemLayout

/**
 * Registers itself as the adapter's click listener, so mode taps arrive in onClick.
 */
class ScenarioTimerEditActivity : DiBaseActivity(), ScenarioModeAdapter.OnItemClickListener {
    private lateinit var adapter: ScenarioModeAdapter
    private lateinit var viewModel: TimeViewModel
    /**
     * Chooses between updateClockData and addSceneClock, and decides whether sceneClockData is
     * read from the intent.
     */
    private var isUpdate = false
    /**
     * Set only when isUpdate is true; it stays null for a new clock, and initWindData and the
     * label dialog check for that.
     */
    private var sceneClockData: SceneClockData? = null
    /**
     * Both owner values are taken from the intent and passed unchanged to the view model on save.
     */
    private var ownerId: String? = null
    private var ownerType: String? = null
    private var name = "工作日"              // 标签
    /**
     * Holds the selected mode's command string, or the XFJ_CLOSE_DEVICE command for a switched-off
     * clock; empty means no mode is chosen, which saveClock rejects.
     */
    private var currentMode = ""            // 当前模式
    /**
     * Written by the radio listener and by refreshModeWindStatus, but saveClock overwrites it from
     * getWindStatus, so the saved wind always comes from the radio state.
     */
    private var currentWind = ""            // 当前风速

    /**
     * Used as the SPUtil cache key, as the sub-type for getBySubType, and in the "B200F" checks
     * that force a fixed wind.
     */
    internal var deviceModel: String? = null

    /**
     * The call order matters: the adapter must exist before initIntent and initModelCustomData use
     * it, initModelCustomData needs deviceModel and sceneClockData from initIntent, and initView
     * reads the label text that initIntent filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scenario_timer_edit)
        viewModel = ViewModelProvider(this)[TimeViewModel::class.java]
        initRecyclerView()
        initIntent()
        initView()
        initModelCustomData()
        // The delay leaves time for the adapter to receive its mode data, which may arrive
        // asynchronously, before scrolling.
        MainHandler.postDelay(500, object : Runnable {
            override fun run() {
                refreshFocusPosition()
            }
        })
    }

    /**
     * Reschedules itself every 500 ms while the adapter is empty. Once items exist, it scrolls to
     * the last item only for the close-device or MODE_06 mode, and otherwise leaves the list where
     * it is.
     */
    private fun refreshFocusPosition() {
        if (adapter.itemCount != 0) {
            // 关机模式或模式06时，滚动到最后一位
            if (currentMode == XfjCommand.XFJ_CLOSE_DEVICE.command ||
                currentMode == XfjCommand.XFJ_MODE_06.command) {
                recycler_view.smoothScrollToPosition(adapter.itemCount - 1)
            }
        } else {
            MainHandler.postDelay(500, object : Runnable {
                override fun run() {
                    refreshFocusPosition()
                }
            })
        }

    }

    private fun initRecyclerView() {
        // A horizontal list of mode items, so scrolling to index 0 or to the last index moves
        // between its two ends.
        recycler_view.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        adapter = ScenarioModeAdapter(this)
        recycler_view.adapter = adapter
        adapter.setOnItemClickListener(this)
    }

    private fun initIntent() {
        // The owner type travels in the intent's MIME type field and is cast to String with no
        // null check, so callers must set it.
        ownerType = intent.type as String
        isUpdate = intent.getBooleanExtra("isUpdate", false)
        ownerId = intent.getStringExtra("ownerId").toString()
        deviceModel = intent.getStringExtra("deviceModel").toString()

        if (isUpdate) {
            // On update the caller must supply a SceneClockData under this key.
            sceneClockData = intent.getSerializableExtra("sceneClockData") as SceneClockData
            timer_edit_tips.text = sceneClockData!!.name
            // triggerTime is stored as four digits, for example "0830", and shown as "08:30".
            timer_time.text = stringCovertTime(sceneClockData!!.triggerTime)
            initWeekDay(sceneClockData!!.weekDay)
            // open "01" means the clock turns the device on with its stored pattern; any other
            // value is shown as the close-device mode.
            currentMode = if (sceneClockData!!.open == "01") {
                sceneClockData!!.pattern
            } else {
                XfjCommand.XFJ_CLOSE_DEVICE.command
            }

            // Applies the mode's wind lock before the wind labels load; initWindData may later set
            // the checked radio.
            refreshModeWindStatus()
        }
    }

    // 初始化设备的自定义控制数据
    private fun initModelCustomData() {
        val customDataString = SPUtil.getString(deviceModel!!)
        if (customDataString != null) {
            adapter.setData(customDataString, sceneClockData)
            initWindData(customDataString)
        } else {
            viewModel.getBySubType(deviceModel!!).observe(this) {
                if (it != null) {
                    SPUtil.putString(it.subType, it.customData)
                    adapter.setData(it.customData, sceneClockData)
                    initWindData(it.customData)
                }
            }
        }
    }

    // 设置风速文字
    private fun initWindData(customDataString: String) {
        val customConfigData = Gson().fromJson(customDataString, CustomConfigData:: class.java) as CustomConfigData
        val windArray = customConfigData.windArray
        // Labels are replaced only when exactly three wind entries exist, mapping indexes 0, 1 and
        // 2 to weak, medium and strong.
        if (windArray.size == 3) {
            rb_weak.text = windArray[0].name
            rb_medium.text = windArray[1].name
            rb_strong.text = windArray[2].name
        }

        // Only an edited clock preselects a wind; a new clock starts with no radio checked.
        if (sceneClockData != null) {
            // 判断是否B200F
            if (deviceModel!!.contains("B200F") &&
                (currentMode == XfjCommand.XFJ_MODE_01.command || currentMode == XfjCommand.XFJ_MODE_81.command)){
                    rb_medium.isChecked = true
            } else {
                // A clock saved as off ("00") has no stored wind to restore, so no radio is
                // checked.
                if (sceneClockData!!.open == "01") {
                    when (sceneClockData!!.wind) {
                        XfjCommand.XFJ_WIND_01.command -> rb_weak.isChecked = true
                        XfjCommand.XFJ_WIND_02.command -> rb_medium.isChecked = true
                        XfjCommand.XFJ_WIND_03.command -> rb_strong.isChecked = true
                    }
                }
            }
        }

    }

    private fun initView() {
        nav_bar.setTitle("编辑定时")
        nav_bar.setNavListener({
            onBackPressed()
        }, false)
        nav_bar.backView?.setImageResource(R.drawable.ic_back_new)
        nav_bar.titleView?.typeface = BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium()
        // When editing, this picks up the stored name that initIntent wrote into the label;
        // otherwise it keeps the layout's default text.
        name = timer_edit_tips.text.toString()
        timer_time_root.setOnClickListener {
            showSelectTimeDialog(timer_time)                                // 选择时间
        }

        timer_edit_tips_root.setOnClickListener {
            showTipsDiaLogUtil()
        }

        timer_edit_save.setOnClickListener {
            saveClock()
        }

        monitorWindSpeedChange()
        monitorDateChange()
    }

    // 获取定时风速
    private fun getWindStatus(): String{
        when {
            rb_weak.isChecked -> return XfjCommand.XFJ_WIND_01.command
            rb_medium.isChecked -> return XfjCommand.XFJ_WIND_02.command
            rb_strong.isChecked -> return XfjCommand.XFJ_WIND_03.command
        }
        return ""
    }

    // 监听日期变化
    private fun monitorDateChange() {
        // Keeps "every day" (timer_add_0) and single days 1 to 7 mutually exclusive. For example,
        // with 1 and 3 checked, checking 0 leaves only 0 checked. Unchecking a box does not
        // cascade.
        timer_add_0.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                timer_add_1.isChecked = false
                timer_add_2.isChecked = false
                timer_add_3.isChecked = false
                timer_add_4.isChecked = false
                timer_add_5.isChecked = false
                timer_add_6.isChecked = false
                timer_add_7.isChecked = false
            }
        }

        timer_add_1.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                timer_add_0.isChecked = false
            }
        }

        timer_add_2.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                timer_add_0.isChecked = false
            }
        }

        timer_add_3.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                timer_add_0.isChecked = false
            }
        }

        timer_add_4.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                timer_add_0.isChecked = false
            }
        }

        timer_add_5.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                timer_add_0.isChecked = false
            }
        }

        timer_add_6.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                timer_add_0.isChecked = false
            }
        }

        timer_add_7.setOnCheckedChangeListener { compoundButton, b ->
            if (b) {
                timer_add_0.isChecked = false
            }
        }
    }

    // 监听风速变化
    private fun monitorWindSpeedChange() {
        // An id of -1 (after clearCheck) finds no view, so isPressed is null and the wind is
        // cleared. Checks set from code have isPressed false and are ignored, so only user touches
        // change currentWind here.
        rg_wind.setOnCheckedChangeListener { radioGroup, i ->
            val isPressed = findViewById<RadioButton>(i) ?.isPressed
            if (isPressed == null || isPressed == true) {
                when(i) {
                    -1 -> currentWind = ""
                    R.id.rb_strong -> currentWind = XfjCommand.XFJ_WIND_03.command
                    R.id.rb_weak -> currentWind = XfjCommand.XFJ_WIND_01.command
                    R.id.rb_medium -> currentWind = XfjCommand.XFJ_WIND_02.command
                }
            }
        }
    }

    // 格式化定时中的时间
    private fun stringCovertTime(string: String) : String {
        // "0830" becomes "08:30"; any string not of length 4 is returned unchanged.
        return if (string.length == 4) {
            string.chunked(2).joinToString(":")

        } else {
            string
        }
    }

    // 初始化日期选择框
    private fun initWeekDay(weekDay: String) {
        // Accepts "*", a single day such as "5", or a comma list such as "1,3,5". An empty string
        // leaves every box unchecked.
        if (weekDay.isNotEmpty()) {
            if (weekDay.length == 1) {
                updateWeekDayUI(weekDay)

            } else {
                val split = weekDay.split(",")
                for (day in split) {
                    updateWeekDayUI(day)
                }
            }
        }
    }

    // 初始化日期UI
    private fun updateWeekDayUI(string: String) {
        // An unrecognised token clears every box, including ones set by earlier tokens, so "1,x,3"
        // ends with only 3 checked.
        when(string) {
            "*" -> timer_add_0.isChecked = true
            "1" -> timer_add_1.isChecked = true
            "2" -> timer_add_2.isChecked = true
            "3" -> timer_add_3.isChecked = true
            "4" -> timer_add_4.isChecked = true
            "5" -> timer_add_5.isChecked = true
            "6" -> timer_add_6.isChecked = true
            "7" -> timer_add_7.isChecked = true
            else -> {
                timer_add_0.isChecked = false
                timer_add_1.isChecked = false
                timer_add_2.isChecked = false
                timer_add_3.isChecked = false
                timer_add_4.isChecked = false
                timer_add_5.isChecked = false
                timer_add_6.isChecked = false
                timer_add_7.isChecked = false
            }
        }
    }

    // 获取定时日期
    private fun getWeekDay(): String {
        // Builds a comma list of checked boxes in the fixed order "*",1…7. For example, with 2 and
        // 5 checked the result is "2,5"; with none checked it is "", which saveClock rejects.
        val mutableListOf = mutableListOf("*", "1", "2", "3", "4", "5", "6", "7")
        if (!timer_add_0.isChecked) {
            mutableListOf.remove("*")
        }
        if (!timer_add_1.isChecked) {
            mutableListOf.remove("1")
        }
        if (!timer_add_2.isChecked) {
            mutableListOf.remove("2")
        }
        if (!timer_add_3.isChecked) {
            mutableListOf.remove("3")
        }
        if (!timer_add_4.isChecked) {
            mutableListOf.remove("4")
        }
        if (!timer_add_5.isChecked) {
            mutableListOf.remove("5")
        }
        if (!timer_add_6.isChecked) {
            mutableListOf.remove("6")
        }
        if (!timer_add_7.isChecked) {
            mutableListOf.remove("7")
        }

        val appendString = StringBuilder()
        for (index in mutableListOf) {
            appendString.append(index).append(",")
        }
        // Removes the trailing comma left by the loop.
        if (appendString.isNotEmpty()) {
            appendString.deleteCharAt(appendString.length - 1)
        }

        return appendString.toString()
    }

    // 显示修改定时标签的对话框
    private fun showTipsDiaLogUtil() {
        val builder = AlertDialog.Builder(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null)
        builder.setView(view)
        val etName: InputItemLayout = view.findViewById(R.id.editText)
        val tvTitle: TextView = view.findViewById(R.id.title)
        val cancel: TextView = view.findViewById(R.id.cancel)
        val confirm: TextView = view.findViewById(R.id.confirm)

        // The hint shows the stored name only for an edited clock with a non-empty name; the field
        // itself starts empty.
        if (isUpdate) {
            if (sceneClockData != null) {
                if (sceneClockData!!.name.isNotEmpty()) {
                    etName.editText.hint = sceneClockData!!.name

                } else {
                    etName.editText.hint = "标签名称"
                }
            } else {
                etName.editText.hint = "标签名称"
            }
        } else {
            etName.editText.hint = "标签名称"
        }

        etName.editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Shows the warning on each change while the text is 20 characters or longer;
                    // the text is neither cut nor blocked here.
                    if (s.length >= 20) {
                        showCustomDialog("标签长度不能大于20位", false)

                    }
                }
            }

        })

        tvTitle.text = "修改标签名称"
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        // 设置按钮的点击事件
        cancel.setOnClickListener {
            dialog.dismiss() // 关闭对话框
        }

        // Empty input shows a message and keeps the dialog open; otherwise the field and the label
        // are both updated.
        confirm.setOnClickListener {
            val getName = etName.editText?.text.toString()
            if (getName.isEmpty()) {
                showCustomDialog("请输入标签", false)

            } else {
                name = getName
                timer_edit_tips.text = getName
                dialog.dismiss()
            }
        }
        // Set after show(); for example, a 1080 px wide screen gives an 810 px dialog.
        val windowWidth = resources.displayMetrics.widthPixels
        val params: WindowManager.LayoutParams = dialog.window!!.attributes
        params.width = (windowWidth * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = params
    }


    // 展示选择时间的对话框
    private fun showSelectTimeDialog(item: TextView) {
        // The current label, such as "08:30", is passed to the dialog as its starting value.
        val toString = item.text.toString()
        val dialog = TimerBottomDialog(this, toString)
        dialog.setOnItemClickListener(object : TimerBottomDialog.OnConfirmListener {
            override fun confirm(hour: String?, minute: String?) {
                var getHour: String? = hour
                var getMinute: String? = minute
                // Single digits are zero-padded, so hour "8" and minute "5" become "08:05", which
                // saveClock turns into "0805".
                if (hour != null) {
                    if (hour.length == 1) {
                        getHour = "0$hour"
                    }
                }
                if (minute != null) {
                    if (minute.length == 1) {
                        getMinute = "0$minute"
                    }
                }
                item.text = "$getHour:$getMinute"
            }

        })
        dialog.show()
    }

    // 点击模式回调
    override fun onClick(position: Int, modeData: ModeData) {
        // Positions 0 to 2 scroll the list to its start and any later position to its end, then
        // the wind lock is recomputed for the new mode.
        adapter.updateStatus(position)
        currentMode = modeData.mode
        if (position < 3) {
            recycler_view.smoothScrollToPosition(0)
        } else {
            recycler_view.smoothScrollToPosition(adapter.itemCount - 1)
        }
        refreshModeWindStatus()
    }

    // 刷新模式风速
    private fun refreshModeWindStatus() {
        runOnUiThread {
            // In close-device mode no wind is saved: the radios are cleared and disabled, and
            // saveClock skips the wind check for this mode.
            if (currentMode == XfjCommand.XFJ_CLOSE_DEVICE.command) {
                rg_wind.clearCheck()
                rb_weak.isClickable = false
                rb_medium.isClickable = false
                rb_strong.isClickable = false
                showToast("关机模式下无法选择风速")
                currentWind = ""

            } else if (currentMode == XfjCommand.XFJ_MODE_01.command || currentMode == XfjCommand.XFJ_MODE_07.command ) {
                rg_wind.clearCheck()
                if (deviceModel!!.contains("B200F")) {
                    rb_medium.isChecked = true
                    rb_weak.isClickable = false
                    rb_medium.isClickable = false
                    rb_strong.isClickable = false
                } else {
                    rb_weak.isChecked = true
                    rb_weak.isClickable = false
                    rb_medium.isClickable = false
                    rb_strong.isClickable = false
                }
                showToast("该模式下不能切换风速")
                currentWind = XfjCommand.XFJ_WIND_01.command

            } else {
                // Other modes re-enable the radios but keep whichever one is already checked.
                rb_weak.isClickable = true
                rb_medium.isClickable = true
                rb_strong.isClickable = true
            }
        }
    }

    // 保存定时
    private fun saveClock() {
        // Checks run in order: weekdays, then mode, then wind. The first failure shows a dialog
        // and stops the save.
        val getWeekDay = getWeekDay()
        if (getWeekDay.isEmpty()) {
            showCustomDialog("请选择日期", false)
            return
        }

        // "08:30" is stored as "0830".
        var newTriggerTime = timer_time.text.toString().replace(":", "")
        var newName = timer_edit_tips.text.toString()

        if (currentMode.isEmpty()) {
            showCustomDialog("请选择模式", false)
            return
        }

        currentWind = getWindStatus()
        if (currentMode != XfjCommand.XFJ_CLOSE_DEVICE.command) {
            if (currentWind.isEmpty()) {
                showCustomDialog("请选择风速", false)
                return
            }
        }

        var newPattern = ""
        var newWind = ""
        var newOpen = "00"

        // A close-device clock is saved with open "00" and an empty pattern and wind; any other
        // mode is saved with open "01", its pattern and its wind.
        if (currentMode == XfjCommand.XFJ_CLOSE_DEVICE.command) {
            newOpen = "00"

        } else {
            newPattern = currentMode
            newWind = currentWind
            newOpen = "01"
        }

        // An update keeps the original id and status; a new clock is created with status "01".
        if (isUpdate) {
            updateClockData(
                sceneClockData!!.id,
                newName,
                newOpen,
                ownerId!!,
                ownerType!!,
                newPattern,
                sceneClockData!!.status,
                newTriggerTime,
                getWeekDay,
                newWind)

        } else {
            addSceneClock(
                newName,
                newOpen,
                ownerId!!,
                ownerType!!,
                newPattern,
                "01",
                newTriggerTime,
                getWeekDay,
                newWind
            )
        }
    }

    /**
     * Shows the loading indicator until the view model's result arrives. true sets RESULT_OK and
     * closes the screen, false shows a network error toast, and any other value is shown as text
     * in a dialog.
     */
    private fun updateClockData(
        id: String,
        name: String,
        open: String,
        ownerId: String,
        ownerType: String,
        pattern: String,
        status: String,
        triggerTime: String,
        weekDay: String,
        wind: String
    ) {
        showLoading()
        viewModel.updateSceneClock(id, name, open, ownerId, ownerType, pattern, status, triggerTime, weekDay, wind)
            .observe(this) {
                hideLoading()
                when (it) {
                    true -> {
                        val data = Intent()
                        setResult(Activity.RESULT_OK, data)
                        finish()
                    }
                    false -> showToast("网络错误")
                    else -> showCustomDialog(it.toString(), true)
                }
            }
    }


    /**
     * Uses the same result handling as updateClockData, but without an id because the clock does
     * not exist yet.
     */
    private fun addSceneClock(
        name: String,
        open: String,
        ownerId: String,
        ownerType: String,
        pattern: String,
        status: String,
        triggerTime: String,
        weekDay: String,
        wind: String
    ) {
        showLoading()
        viewModel.addSceneClock(name, open, ownerId, ownerType, pattern, status, triggerTime, weekDay, wind)
            .observe(this) {
                hideLoading()

                when (it) {
                    true -> {
                        val data = Intent()
                        setResult(Activity.RESULT_OK, data)
                        finish()
                    }
                    false -> showToast("网络错误")
                    else -> showCustomDialog(it.toString(), true)
                }
            }
    }
}
