/*
 * Edits a device's room area and floor height, prefilled from the DeviceRoomInfo in the intent and
 * saved through DeviceViewModel under the intent's deviceId. initView fills both fields, then
 * attaches watchers that keep hasArea and hasHeight in step with the text, enable the confirm
 * button only when both are filled, and trim input past four integer digits or one decimal digit.
 * The confirm click validates both values and calls saveDeviceRoomInfo, which closes the screen on
 * success. Every rejection or failure is reported through showDialog.
 */
package com.pelsavio.xfj.device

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
import com.pelsavio.xfj.device.model.DeviceRoomInfo
import java.util.regex.Pattern
import org.ralvanix.di.ui.input.InputItemLayout
import org.ralvanix.di.ui.title.DiNavigationBar

class RoomParamsActivity : DiBaseActivity() {

    private lateinit var viewModel: DeviceViewModel
    private var deviceId: String? = null
    private var deviceRoomInfo: DeviceRoomInfo? = null

    /**
     * Whether each field has text; together they decide whether the confirm button is enabled.
     */
    private var hasHeight = false
    private var hasArea = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_params)
        viewModel = ViewModelProvider(this).get(DeviceViewModel::class.java)
        deviceId = intent.getStringExtra("deviceId")
        // The cast is to a non-null type, so the intent must carry a "deviceRoomInfo" extra or
        // this line throws.
        deviceRoomInfo = intent.getSerializableExtra("deviceRoomInfo") as DeviceRoomInfo

        initView()
    }

    private fun saveDeviceRoomInfo(area:Float, height:Float) {
        // Nothing is saved when the intent had no deviceId. The LiveData value is unwrapped with
        // !!, so it must not be null; true closes the screen, false shows a failure message.
        deviceId?.let {
            viewModel.saveDeviceRoomInfo(it, area, height).observe(this, object: Observer<Boolean> {
                override fun onChanged(t: Boolean?) {
                    if (t!!) {
                        finish()
                    } else {
                        showDialog("设置失败")
                    }
                }
            })
        }
    }

    private fun initView() {
        findViewById<DiNavigationBar>(R.id.nav_bar).setTitle("房间参数")
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTextColor(resources.getColor(R.color.color_text))
        findViewById<DiNavigationBar>(R.id.nav_bar).setNavListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                onBackPressed()
            }
        }, false)
        findViewById<DiNavigationBar>(R.id.nav_bar).backView?.setImageResource(R.drawable.ic_back_new)
        findViewById<DiNavigationBar>(R.id.nav_bar).titleView?.setTypeface(BRIApplication.typefaceHarmonyOS_Sans_SC_Medium)
        findViewById<InputItemLayout>(R.id.room_area).editText?.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        findViewById<InputItemLayout>(R.id.room_height).editText?.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        findViewById<InputItemLayout>(R.id.room_area).editText?.setTextColor(resources.getColor(R.color.color_brand))
        findViewById<InputItemLayout>(R.id.room_height).editText?.setTextColor(resources.getColor(R.color.color_brand))
        findViewById<InputItemLayout>(R.id.room_area).editText?.textSize = 18f
        findViewById<InputItemLayout>(R.id.room_height).editText?.textSize = 18f
        findViewById<InputItemLayout>(R.id.room_area).editText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        findViewById<InputItemLayout>(R.id.room_height).editText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        // When the value's text ends in ".0" that suffix is dropped, so 25.0 shows as "25" while
        // 2.75 stays "2.75"; the height field below follows the same rule.
        if (deviceRoomInfo?.area.toString().endsWith(".0")) {
            findViewById<InputItemLayout>(R.id.room_area).editText?.setText(deviceRoomInfo?.area.toString().removeSuffix(".0"))
        } else {
            findViewById<InputItemLayout>(R.id.room_area).editText?.setText(deviceRoomInfo?.area.toString())
        }
        if (deviceRoomInfo?.height.toString().endsWith(".0")) {
            findViewById<InputItemLayout>(R.id.room_height).editText?.setText(deviceRoomInfo?.height.toString().removeSuffix(".0"))
        } else {
            findViewById<InputItemLayout>(R.id.room_height).editText?.setText(deviceRoomInfo?.height.toString())
        }
        // The watchers are attached only after the fields are prefilled, so they never see this
        // text; the flags are set here instead.
        hasArea = findViewById<InputItemLayout>(R.id.room_area).editText?.text.toString().isNotEmpty()
        hasHeight = findViewById<InputItemLayout>(R.id.room_height).editText?.text.toString().isNotEmpty()

        findViewById<Button>(R.id.room_confirm).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View?) {
                val area = findViewById<InputItemLayout>(R.id.room_area).editText?.text.toString()
                val height = findViewById<InputItemLayout>(R.id.room_height).editText?.text.toString()
                if (area.isEmpty()) {
                    showDialog("房间面积不能为空")
                } else if (height.isEmpty()) {
                    showDialog("房间层高不能为空")
                } else {
                    // The pattern lets through only digits and dots, and toFloatOrNull then
                    // rejects strings such as "1.2.3" that pass the pattern but are not numbers.
                    val pattern = Pattern.compile("[0-9.]*")
                    val matcher = pattern.matcher(area)
                    val heightMatcher = pattern.matcher(height)
                    if (!matcher.matches() || area.toFloatOrNull() == null) {
                        showDialog("请输入数字")
                    } else if (!heightMatcher.matches() || height.toFloatOrNull() == null) {
                        showDialog("请输入数字")
                    } else {
                        saveDeviceRoomInfo(area.toFloat(), height.toFloat())
                    }
                }
            }
        })

        findViewById<InputItemLayout>(R.id.room_height).editText?.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Keeps at most four digits before the dot and one after it by removing the character
            // just before the cursor. Typing a fifth digit at the end of "1234" gives "12345",
            // which is cut back to "1234". Deleting from the Editable here runs this watcher again
            // on the shortened text.
            override fun afterTextChanged(editable: Editable?) {
                editable?.let {
                    hasHeight = it.isNotEmpty()
                    val confirm = findViewById<Button>(R.id.room_confirm)
                    // Either field's edit can flip the button, since it needs both flags true.
                    confirm.isEnabled = hasArea && hasHeight
                    val temp = it.toString()
                    val posDot = temp.indexOf(".")
                    val selectPosition = findViewById<InputItemLayout>(R.id.room_height).editText?.selectionStart
                    if (posDot < 0) {
                        if (temp.length > 4) {
                            it.delete(selectPosition!! - 1, selectPosition!!)
                        }
                    } else if (posDot > 4) {
                        it.delete(selectPosition!! - 1, selectPosition!!)
                    } else {
                        // Counts digits after the dot: for "12.34", 5 - 2 - 1 = 2, which is over
                        // the limit of one.
                        if (temp.length - posDot - 1 > 1) {
                            it.delete(selectPosition!! - 1, selectPosition!!)
                        }
                    }
                }
            }
        })
        findViewById<InputItemLayout>(R.id.room_area).editText?.addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Same flag update and four-digit, one-decimal limit as the height watcher, applied to
            // the area field.
            override fun afterTextChanged(editable: Editable?) {
                editable?.let {
                    hasArea = it.isNotEmpty()
                    val confirm = findViewById<Button>(R.id.room_confirm)
                    confirm.isEnabled = hasArea && hasHeight
                    val temp = it.toString()
                    val posDot = temp.indexOf(".")
                    val selectPosition = findViewById<InputItemLayout>(R.id.room_area).editText?.selectionStart
                    if (posDot < 0) {
                        if (temp.length > 4) {
                            it.delete(selectPosition!! - 1, selectPosition!!)
                        }
                    } else if (posDot > 4) {
                        it.delete(selectPosition!! - 1, selectPosition!!)
                    } else {
                        if (temp.length - posDot - 1 > 1) {
                            it.delete(selectPosition!! - 1, selectPosition!!)
                        }
                    }
                }
            }
        })
    }

    /**
     * Shows a message in the dialog_confirm_item layout; only its confirm text closes it, because
     * touches outside are ignored.
     */
    private fun showDialog(message : String) {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.dialog_confirm_item, null)
        builder.setView(dialogView)
        val tvContent = dialogView.findViewById(R.id.tv_content) as TextView
        val tvConfirm = dialogView.findViewById(R.id.tv_confirm) as TextView
        val dialog = builder.create()
        tvContent.text = message
        // With a transparent window background, only the inflated layout's own background is
        // visible.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        tvConfirm.setOnClickListener(
            object :View.OnClickListener{
                override fun onClick(view: View?) {
                    dialog.dismiss()
                }
            }
        )
        // The window width is set after show() to three quarters of the screen width, e.g. 1080 px
        // gives 810 px.
        val width = resources.displayMetrics.widthPixels
        val layoutParams = dialog.window!!.attributes
        layoutParams.width = (width * 0.75).toInt()
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.attributes = layoutParams
    }
}
