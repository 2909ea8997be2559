/*
 * Bottom sheet for picking an hour and a minute on two wheels. The constructor parses the
 * "hour:minute" text, onCreate binds the wheels and buttons, and onStart turns the wheels to the
 * parsed values. Confirm passes the selected wheel items to the listener as strings and then
 * dismisses.
 */
package com.pelsavio.xfj.time

import android.content.Context
import android.view.View
import com.pelsavio.xfj.R
import org.ralvanix.di.ui.dialog.BaseBottomDialog
import org.ralvanix.di.ui.view.wheel.WheelView

/**
 * 功能: 自定义底部弹窗
 */
class TimerBottomDialog(context: Context, text: String) : BaseBottomDialog(context, text), View.OnClickListener {

    private var hour = "0"
    private var minute = "0"

    init {
        // text is expected as "hour:minute"
        val timeArray = text.split(":".toRegex())
        // Any text that does not split into exactly two parts keeps both values at "0". For
        // example, "7:30" gives "7" and "30", while "7" or "7:30:00" gives 0:0.
        if (timeArray.size == 2) {
            hour = timeArray[0]
            minute = timeArray[1]
        }
    }

    private var wvHour: WheelView? = null
    private var wvMinute: WheelView? = null


    private var onConfirmListener: OnConfirmListener? = null

    override fun onCreate() {
        setContentView(R.layout.timer_add_dialog_item)
        findViewById<View>(R.id.timer_dialog_confirm).setOnClickListener(this)
        findViewById<View>(R.id.timer_dialog_cancel).setOnClickListener(this)

        wvHour = findViewById(R.id.timer_wv_hour)
        wvMinute = findViewById(R.id.timer_wv_minute)
    }

    override fun onStart() {
        super.onStart()
        // Each value is used directly as a wheel index, so "07" selects index 7. Text that is not
        // an integer makes toInt throw here.
        wvHour!!.setCurrentIndex(hour.toInt())
        wvMinute!!.setCurrentIndex(minute.toInt())
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.timer_dialog_confirm -> {
                // setOnItemClickListener must be called before confirm is tapped, because the
                // listener is dereferenced with !! and a null one throws.
                onConfirmListener!!.confirm(wvHour!!.currentItem.toString(), wvMinute!!.currentItem.toString())
                dismiss()
            }
            R.id.timer_dialog_cancel -> dismiss()
        }
    }

    fun setOnItemClickListener(listener: OnConfirmListener?) {
        onConfirmListener = listener
    }

    interface OnConfirmListener {
        fun confirm(hour: String?, minute: String?)
    }
}
