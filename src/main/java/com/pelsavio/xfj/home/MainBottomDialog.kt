/*
 * Bottom dialog that offers on, off and cancel choices. The on and off buttons call the matching
 * method of the listener passed to setOnItemClickListener and then close the dialog. Cancel only
 * closes it. The listener has to be set before a user taps on or off.
 */
package com.pelsavio.xfj.home

import android.content.Context
import android.view.View
import com.pelsavio.xfj.R
import org.ralvanix.di.ui.dialog.BaseBottomDialog

class MainBottomDialog(context: Context?) : BaseBottomDialog(context), View.OnClickListener {
    private var onItemClickListener: OnItemClickListener? = null
    override fun onCreate() {
        setContentView(R.layout.main_switch_dialog_item)

        findViewById<View>(R.id.dialog_off).setOnClickListener(this)
        findViewById<View>(R.id.dialog_on).setOnClickListener(this)
        findViewById<View>(R.id.dialog_cancel).setOnClickListener(this)

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.dialog_off -> {
                // Throws a NullPointerException if no listener was set, and dismiss runs only
                // after the callback returns.
                onItemClickListener!!.closeSwitch()
                dismiss()

            }
            R.id.dialog_on -> {
                onItemClickListener!!.openSwitch()
                dismiss()
            }
            // Cancel never touches the listener, so it works even when none was set.
            R.id.dialog_cancel -> dismiss()
        }
    }

    fun setOnItemClickListener(listener: MainBottomDialog.OnItemClickListener?) {
        this.onItemClickListener = listener
    }

    interface OnItemClickListener {
        fun openSwitch()
        fun closeSwitch()
    }
}
