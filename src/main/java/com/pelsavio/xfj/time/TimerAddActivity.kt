/*
 * Creates or edits a timer for one owner. It reads the owner and, in edit mode, an existing
 * ClockData from the launching Intent, then shows its label, turn-on and turn-off times and
 * checked weekdays. The user changes these through a label dialog, a TimerBottomDialog time picker
 * and seven checkboxes. On save it validates the input, strips the colons from the "HH:mm" row
 * texts and sends either an update or an add through TimeViewModel, closing with RESULT_OK on
 * success. initIntent runs before initView because initView copies the label text that initIntent
 * may have filled in.
 */
package com.pelsavio.xfj.time

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.time.model.ClockData

import org.ralvanix.di.ui.common.DiCommonItem
import org.ralvanix.di.ui.input.InputItemLayout
import org.ralvanix.di.ui.title.DiNavigationBar

class TimerAddActivity : DiBaseActivity() {

    private lateinit var viewModel: TimeViewModel
    private lateinit var ownerId: String
    private lateinit var ownerType: String
    /**
     * True only when the Intent asks for edit mode; it picks update over add on save and sets the
     * label dialog's hint.
     */
    private var isUpdate: Boolean = false
    /**
     * Set only in edit mode, from the Intent; saveClock reads its id and status.
     */
    private var clockData: ClockData? = null
    /**
     * Label sent on save; initView overwrites it with the label row's text, and a confirmed label
     * dialog replaces it again.
     */
    private var name: String = "工作日"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timer_add)
        viewModel = ViewModelProvider(this).get(TimeViewModel::class.java)
        initIntent()
        initView()
    }

    private fun initIntent() {
        // The launching Intent must carry a type and a String ownerId extra, because a missing one
        // makes these casts throw.
        ownerType = intent.type as String
        isUpdate = intent.getBooleanExtra("isUpdate", false)
        ownerId = intent.getSerializableExtra("ownerId") as String
        // Edit mode also needs a ClockData extra, whose values are copied into the rows before
        // initView reads them.
        if (isUpdate) {
            val clockData = intent.getSerializableExtra("clockData") as ClockData
            this.clockData = clockData
            findViewById<DiCommonItem>(R.id.timer_add_tips).setRightText(clockData.name)
            // Stored times are four digits, so stringCovertTime shows "0730" as "07:30".
            findViewById<DiCommonItem>(R.id.timer_add_open).setRightText(stringCovertTime(clockData.turnOnTime))
            findViewById<DiCommonItem>(R.id.timer_add_close).setRightText(stringCovertTime(clockData.turnOffTime))
            initWeekDay(clockData.weekDay)
        }

        findViewById<DiNavigationBar>(R.id.nav_bar).apply {
            setTitle("编辑定时")
            setNavListener({ onBackPressed() }, false)
            backView?.let { it.setImageResource(R.drawable.ic_back_new) }
            titleView?.let { it.typeface = BRIApplication.getTypefaceHarmonyOS_Sans_SC_Medium() }
        }
    }

    private fun initView() {
        // In edit mode this picks up clockData.name set just before; otherwise it takes the
        // layout's default row text.
        name = findViewById<DiCommonItem>(R.id.timer_add_tips).getRightText().toString()
        findViewById<DiCommonItem>(R.id.timer_add_open).setOnClickListener { showSelectTimeDiaLogUtil(findViewById(R.id.timer_add_open)) }
        findViewById<DiCommonItem>(R.id.timer_add_close).setOnClickListener { showSelectTimeDiaLogUtil(findViewById(R.id.timer_add_close)) }
        findViewById<DiCommonItem>(R.id.timer_add_tips).setOnClickListener { showTipsDiaLogUtil() }
        findViewById<TextView>(R.id.timer_add_save).setOnClickListener { saveClock() }
    }

    private fun saveClock() {
        val weekDay = getWeekDay()
        if (weekDay.isEmpty()) {
            showDiaLogUtil("请选择日期", false)
            return
        }
        // Removing the colon turns "07:30" back into "0730", the same form that stringCovertTime
        // expects when reading it back.
        val turnOnTime = findViewById<DiCommonItem>(R.id.timer_add_open).getRightText().replace(":", "")
        val turnOffTime = findViewById<DiCommonItem>(R.id.timer_add_close).getRightText().replace(":", "")
        // The check compares the two times after the colons are removed, so "08:00" for both times
        // is rejected.
        if (turnOffTime == turnOnTime) {
            showDiaLogUtil("开机和关机时间不能相同", false)
            return
        }
        if (isUpdate) {
            // An edit keeps the existing id and status. clockData is non-null here because
            // isUpdate and clockData are set together in initIntent.
            updateClockData(clockData!!.id, name, clockData!!.status, turnOffTime, turnOnTime, weekDay)
        } else {
            saveClockData(name, ownerId, ownerType, turnOffTime, turnOnTime, weekDay)
        }
    }

    /**
     * The turn-off time is passed before the turn-on time, in the same order saveClock uses.
     */
    private fun updateClockData(clockDataId: String, name: String, stats: String, turnOffTime: String, turnOnTime: String, weekDay: String) {
        showLoading()
        viewModel.updateClockData(clockDataId, "10", name, stats, turnOffTime, turnOnTime, weekDay)
            .observe(this) { result ->
                hideLoading()
                // The observed value can be true, false or something else. Only true closes the
                // screen with RESULT_OK, false shows a toast, and any other value goes to
                // showCustomDialog as text.
                when (result) {
                    true -> {
                        val data = Intent()
                        setResult(RESULT_OK, data)
                        finish()
                    }
                    false -> showToast("网络错误")
                    else -> showCustomDialog(result.toString(), true)
                }
            }
    }

    /**
     * Only exactly four characters are split into pairs; "730" or an empty string is returned
     * unchanged.
     */
    private fun stringCovertTime(string: String): String {
        return if (string.length == 4) string.chunked(2).joinToString(":") else string
    }

    private fun saveClockData(name: String, ownerId: String, ownerType: String, turnOffTime: String, turnOnTime: String, weekDay: String) {
        showLoading()
        viewModel.addClockData("10", name, ownerId, ownerType, turnOffTime, turnOnTime, weekDay)
            .observe(this) { result ->
                hideLoading()
                // An add counts as done only for the literal "success". Any other string is shown
                // in a dialog that finishes the activity when confirmed.
                if (result == "success") {
                    val data = Intent()
                    setResult(RESULT_OK, data)
                    finish()
                } else {
                    showDiaLogUtil(result, true)
                }
            }
    }

    /**
     * Expects comma-separated day digits, so "1,3,5" checks three boxes and "3" checks one. An
     * empty string leaves every box unchecked.
     */
    private fun initWeekDay(weekDay: String) {
        if (weekDay.isNotEmpty()) {
            if (weekDay.length == 1) {
                updateWeekDayUI(weekDay)
            } else {
                val days = weekDay.split(",")
                for (day in days) {
                    updateWeekDayUI(day)
                }
            }
        }
    }

    private fun updateWeekDayUI(day: String) {
        // Values other than "1" to "7" are ignored without error.
        when (day) {
            "1" -> findViewById<CheckBox>(R.id.timer_add_1).isChecked = true
            "2" -> findViewById<CheckBox>(R.id.timer_add_2).isChecked = true
            "3" -> findViewById<CheckBox>(R.id.timer_add_3).isChecked = true
            "4" -> findViewById<CheckBox>(R.id.timer_add_4).isChecked = true
            "5" -> findViewById<CheckBox>(R.id.timer_add_5).isChecked = true
            "6" -> findViewById<CheckBox>(R.id.timer_add_6).isChecked = true
            "7" -> findViewById<CheckBox>(R.id.timer_add_7).isChecked = true
        }
    }

    /**
     * Builds the same format that initWeekDay parses. For example, with boxes 2 and 5 checked the
     * list becomes ["2","5"], then "2,5,", and the trailing comma is dropped to give "2,5". With
     * nothing checked it returns "", which saveClock rejects.
     */
    private fun getWeekDay(): String {
        val dates = mutableListOf("1", "2", "3", "4", "5", "6", "7")

        if (!findViewById<CheckBox>(R.id.timer_add_1).isChecked) dates.remove("1")
        if (!findViewById<CheckBox>(R.id.timer_add_2).isChecked) dates.remove("2")
        if (!findViewById<CheckBox>(R.id.timer_add_3).isChecked) dates.remove("3")
        if (!findViewById<CheckBox>(R.id.timer_add_4).isChecked) dates.remove("4")
        if (!findViewById<CheckBox>(R.id.timer_add_5).isChecked) dates.remove("5")
        if (!findViewById<CheckBox>(R.id.timer_add_6).isChecked) dates.remove("6")
        if (!findViewById<CheckBox>(R.id.timer_add_7).isChecked) dates.remove("7")

        val result = StringBuilder()
        for (date in dates) {
            result.append(date).append(",")
        }
        if (result.isNotEmpty()) {
            result.deleteCharAt(result.length - 1)
        }
        return result.toString()
    }

    private fun showTipsDiaLogUtil() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_edit_item, null)
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()

        val inputItemLayout = view.findViewById<InputItemLayout>(R.id.editText)
        val titleTv = view.findViewById<TextView>(R.id.title)
        val cancelTv = view.findViewById<TextView>(R.id.cancel)
        val confirmTv = view.findViewById<TextView>(R.id.confirm)

        // In edit mode the hint shows the current label if it has one; otherwise it shows the
        // prompt text.
        if (isUpdate) {
            clockData?.let {
                if (it.name.isNotEmpty()) {
                    inputItemLayout.editText.hint = it.name
                } else {
                    inputItemLayout.editText.hint = "请输入标签"
                }
            } ?: run {
                inputItemLayout.editText.hint = "请输入标签"
            }
        } else {
            inputItemLayout.editText.hint = "请输入标签"
        }

        titleTv.text = "修改标签"

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        cancelTv.setOnClickListener { dialog.dismiss() }

        // Empty input is refused with a dialog that does not finish the activity. Accepted text
        // updates both the name field and the row, so a later save uses it.
        confirmTv.setOnClickListener {
            val tips = inputItemLayout?.editText?.text.toString()
            if (tips.isEmpty()) {
                showDiaLogUtil("请输入标签", false)
                return@setOnClickListener
            }
            name = tips
            findViewById<DiCommonItem>(R.id.timer_add_tips).setRightText(tips)
            dialog.dismiss()
        }

        // The width is applied after show(), at 75% of the screen: a 1080 px wide screen gives 810
        // px.
        val screenWidth = this.resources.displayMetrics.widthPixels
        val attributes = dialog.window!!.attributes
        attributes.width = (screenWidth * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = attributes
    }

    /**
     * The picker opens with the row's current text. On confirm, single-digit parts are
     * zero-padded, so "7" and "5" become "07:05", matching the four-digit form saveClock produces.
     */
    private fun showSelectTimeDiaLogUtil(commonItem: DiCommonItem) {
        val turnOnTime = commonItem.getRightText()
        TimerBottomDialog(this, turnOnTime).apply {
            setOnItemClickListener(object : TimerBottomDialog.OnConfirmListener {
                override fun confirm(hour: String?, minute: String?) {
                    val cHour = if (hour?.length == 1) "0$hour" else hour
                    val cMinute = if (minute?.length == 1) "0$minute" else minute
                    commonItem.setRightText("$cHour:$cMinute")
                }
            })
        }.show()
    }

    /**
     * Outside touches are disabled, so only the confirm button closes this dialog. When isFinish
     * is true, that button also ends the activity.
     */
    private fun showDiaLogUtil(string: String, isFinish: Boolean) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .create()

        val contentTv = view.findViewById<TextView>(R.id.tv_content)
        val confirmTv = view.findViewById<TextView>(R.id.tv_confirm)
        contentTv?.text = string

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        confirmTv?.setOnClickListener {
            dialog.dismiss()
            if (isFinish) finish()
        }

        val screenWidth = this.resources.displayMetrics.widthPixels
        val attributes = dialog.window!!.attributes
        attributes.width = (screenWidth * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = attributes
    }
}
