/*
 * Bottom dialog with an hour wheel: the constructor text sets the starting wheel index, and
 * tapping confirm passes the wheel's current item as a string to the registered listener and
 * dismisses. Views are bound in onCreate and the index is applied in onStart, which runs after it.
 */
package com.pelsavio.xfj.device.control.common

import android.content.Context
import android.view.View
import com.pelsavio.xfj.R
import org.ralvanix.di.ui.dialog.BaseBottomDialog
import org.ralvanix.di.ui.view.wheel.WheelView

/**
 * 通用底部弹窗
 */
class DelayedBottomDialog : BaseBottomDialog, View.OnClickListener {

    private var wvHour: WheelView? = null
    private var onConfirmListener: OnConfirmListener? = null
    /**
     * Read with toInt in onStart, so the text must be a decimal integer; e.g. "3" selects wheel
     * index 3.
     */
    private var hour = "1"

    constructor(context: Context, text: String) : super(context, text) {
        hour = text
    }

    override fun onCreate() {
        setContentView(R.layout.delayed_dialog_item)
        findViewById<View>(R.id.delayed_dialog_confirm).setOnClickListener(this)
        findViewById<View>(R.id.delayed_dialog_cancel).setOnClickListener(this)
        wvHour = findViewById(R.id.delayed_wv_hour)
    }

    override fun onStart() {
        super.onStart()
        wvHour!!.setCurrentIndex(hour.toInt())
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.delayed_dialog_cancel -> dismiss()
            R.id.delayed_dialog_confirm -> {
                // setOnItemClickListener must have been called before confirm is tapped.
                onConfirmListener!!.confirm(wvHour!!.currentItem.toString())
                dismiss()
            }
            else -> {}
        }
    }

    interface OnConfirmListener {
        fun confirm(hour: String)
    }

    fun setOnItemClickListener(listener: OnConfirmListener?) {
        onConfirmListener = listener
    }
}
