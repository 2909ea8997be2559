/*
 * A screen for editing the area and height of a device's room, taking the device id and current
 * DeviceRoomInfo from the launching intent. initView fills two decimal-only inputs with the stored
 * values and attaches text watchers. The watchers cap what can be typed and keep the
 * hasArea/hasHeight flags in step, which decide whether the confirm button is enabled. On confirm
 * the inputs are validated and then passed to saveDeviceRoomInfo. That method observes the view
 * model's result and either closes the screen, shows a toast or shows a dialog. Validation
 * messages all go through showDialog.
 */
package com.pelsavio.xfj.device.info

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.pelsavio.common.ui.component.DiBaseActivity
import com.pelsavio.xfj.BRIApplication
import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.DeviceViewModel
import com.pelsavio.xfj.device.model.DeviceRoomInfo
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.ralvanix.di.ui.input.InputItemLayout
import org.ralvanix.di.ui.title.DiNavigationBar

class RoomParamsActivity : DiBaseActivity() {

    private lateinit var viewModel: DeviceViewModel
    private var deviceId: String? = null
    private var deviceRoomInfo: DeviceRoomInfo? = null
    /**
     * Set from the prefilled text in initView and then by the watchers; the confirm button is
     * enabled only while both flags are true.
     */
    private var hasArea: Boolean = false
    private var hasHeight: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_params)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        deviceId = intent.getStringExtra("deviceId")
        // The intent must carry this extra, because the non-null cast fails when it is absent.
        deviceRoomInfo = intent.getSerializableExtra("deviceRoomInfo") as DeviceRoomInfo
        initView()
    }

    private fun saveDeviceRoomInfo(area: Float, height: Float) {
        // With no deviceId nothing is saved and no result is observed. Otherwise true closes the
        // screen and false shows a toast. Any other value, including null, is shown as text in a
        // custom dialog.
        deviceId?.let { viewModel.saveDeviceRoomInfo(it, area, height).observe(this, object : Observer<Any?> {
            override fun onChanged(aBoolean: Any?) {
                if (aBoolean == true) {
                    finish()
                } else if (aBoolean == false) {
                    showToast("网络错误")
                } else {
                    this@RoomParamsActivity.showCustomDialog(aBoolean.toString(), false)
                }
            }
        }) }
    }

    private fun initView() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("房间参数")
        findViewById<DiNavigationBar>(R.id.nav_bar).getTitleView()?.setTextColor(
            resources.getColor(R.color.color_text)
        )
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).getBackView()?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).getTitleView()?.typeface = BRIApplication.typefaceHarmonyOS_Sans_SC_Medium

        // Both inputs are right-aligned and take only digits and a decimal point from the
        // keyboard.
        findViewById<InputItemLayout>(R.id.room_area).getEditText().setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
        findViewById<InputItemLayout>(R.id.room_height).getEditText().setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
        findViewById<InputItemLayout>(R.id.room_area).getEditText().setTextColor(
            resources.getColor(R.color.color_brand)
        )
        findViewById<InputItemLayout>(R.id.room_height).getEditText().setTextColor(
            resources.getColor(R.color.color_brand)
        )

        findViewById<InputItemLayout>(R.id.room_area).getEditText().setTextSize(18F)
        findViewById<InputItemLayout>(R.id.room_height).getEditText().setTextSize(18F)

        findViewById<InputItemLayout>(R.id.room_area).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        findViewById<InputItemLayout>(R.id.room_height).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)

        // A Float's string such as "25.0" becomes "25". Only a trailing ".0" is stripped, so
        // "10.05" stays as it is. A null area shows as the text "null".
        if (deviceRoomInfo?.area.toString().endsWith(".0")) {
            findViewById<InputItemLayout>(R.id.room_area).getEditText()
                .setText(deviceRoomInfo?.area.toString().removeSuffix(".0"))
        } else {
            findViewById<InputItemLayout>(R.id.room_area).getEditText()
                .setText(deviceRoomInfo?.area.toString())
        }

        if (deviceRoomInfo?.height.toString().endsWith(".0")) {
            findViewById<InputItemLayout>(R.id.room_height).getEditText()
                .setText(deviceRoomInfo?.height.toString().removeSuffix(".0"))
        } else {
            findViewById<InputItemLayout>(R.id.room_height).getEditText()
                .setText(deviceRoomInfo?.height.toString())
        }

        // A null stored value was written as the text "null", so the flag is still true in that
        // case.
        hasArea = findViewById<InputItemLayout>(R.id.room_area).getEditText().getText().toString().length > 0
        hasHeight = findViewById<InputItemLayout>(R.id.room_height).getEditText().getText().toString().length > 0
        // The checks run in order and stop at the first failure: empty, characters outside digits
        // and dots, not parseable as a Float, then zero. Only input that passes all of them
        // reaches saveDeviceRoomInfo.
        findViewById<Button>(R.id.room_confirm).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var area = findViewById<InputItemLayout>(R.id.room_area).getEditText().getText().toString()
                var height = findViewById<InputItemLayout>(R.id.room_height).getEditText().getText().toString()
                if (area.length == 0) {
                    showDialog("房间面积不能为空")
                    return
                }
                if (height.length == 0) {
                    showDialog("房间层高不能为空")
                    return
                }

                // The pattern accepts only digits and dots, so "-1" or "1,5" are rejected here. It
                // also accepts "1.2.3", which the parse check below then catches.
                val pattern: Pattern = Pattern.compile("[0-9.]*")
                val isNumber1: Matcher = pattern.matcher(area)
                val isNumber2: Matcher = pattern.matcher(height)

                if (!isNumber1.matches()) {
                    showDialog("请输入数字")
                    return
                }
                if (!isNumber2.matches()) {
                    showDialog("请输入数字")
                    return
                }
                // Input such as "." passes the pattern but is not a number
                if (area.toFloatOrNull() == null || height.toFloatOrNull() == null) {
                    showDialog("请输入数字")
                    return
                }
                // Any spelling of zero, such as "0", "00" or "0.0", parses to 0.0f and is refused.
                if (area.toFloat() == 0.0f) {
                    showDialog("房间面积不能为0")
                    return
                }
                if (height.toFloat() == 0.0f) {
                    showDialog("房间层高不能为0")
                    return
                }
                saveDeviceRoomInfo(area.toFloat(), height.toFloat());
            }
        })
        // Both inputs allow at most 4 integer digits and 1 decimal digit
        findViewById<InputItemLayout>(R.id.room_height).getEditText()
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // Each violation removes the character just before the cursor, which is usually
                // the one just typed. That removal changes the Editable again, so this watcher
                // runs again on the shortened text.
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        hasHeight = s.length > 0
                        findViewById<Button>(R.id.room_confirm).setEnabled(hasArea && hasHeight)
                        // Position of the first dot, or -1 when there is none; it splits the text
                        // into integer and decimal digits.
                        val index = s.toString().indexOf(".", 0, false)
                        val cursorPos = findViewById<InputItemLayout>(R.id.room_height).getEditText().getSelectionStart();
                        if (index < 0) {
                            // With no dot, "12345" (length 5) loses one character, leaving four
                            // integer digits.
                            if (s.toString().length > 4) {
                                s.delete(cursorPos - 1, cursorPos);
                            }
                        } else {
                            // "12345.6" has its dot at index 5, so more than four integer digits
                            // come before it and a character is removed.
                            if (index > 4) {
                                s.delete(cursorPos - 1, cursorPos);
                            } else {
                                // This counts the digits after the dot. For "12.34" it is 5 - 2 -
                                // 1 = 2, which is over 1, so one is removed, leaving "12.3".
                                if (s.toString().length - index - 1 > 1) {
                                    s.delete(cursorPos - 1, cursorPos);
                                }
                            }
                        }
                    }
                }
            })
        // The same limits as the height watcher, applied to the area input and driving hasArea.
        findViewById<InputItemLayout>(R.id.room_area).getEditText()
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        // Re-evaluated on every edit, so clearing either field disables confirm at
                        // once.
                        hasArea = s.length > 0
                        findViewById<Button>(R.id.room_confirm).setEnabled(hasArea && hasHeight)

                        val index = s.toString().indexOf(".", 0, false)
                        val cursorPos = findViewById<InputItemLayout>(R.id.room_area).getEditText().getSelectionStart()
                        if (index < 0) {
                            if (s.toString().length > 4) {
                                s.delete(cursorPos - 1, cursorPos);
                            }
                        } else {
                            if (index > 4) {
                                s.delete(cursorPos - 1, cursorPos);
                            } else {
                                if (s.toString().length - index - 1 > 1) {
                                    s.delete(cursorPos - 1, cursorPos);
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Builds a one-message dialog from a custom layout whose confirm text only dismisses it. The
     * window background is made transparent so that only the inflated layout is drawn.
     */
    private fun showDialog(content: String?) {
        val builder = AlertDialog.Builder(this)
        val view: View = LayoutInflater.from(this).inflate(R.layout.dialog_confirm_item, null)
        builder.setView(view)
        val tvMessage: TextView = view.findViewById(R.id.tv_content)
        val tvConfirm: TextView = view.findViewById(R.id.tv_confirm)
        val dialog = builder.create()
        tvMessage.text = content
        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.show()
        tvConfirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog.dismiss()
            }
        })
        // Width is 75% of the screen, for example 1080 px wide gives 810 px. It is applied to the
        // window attributes after show().
        val dialogWidth: Float = resources.displayMetrics.widthPixels * 0.75f
        val p = dialog.window!!.attributes
        p.width = dialogWidth.toInt()
        // Tapping outside does not close the dialog; it must be dismissed through its confirm
        // text.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = p
    }
}
