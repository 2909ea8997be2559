/*
 * Shows a bottom menu with group, off, on and cancel items and relays the first three taps to a
 * listener before closing. The constructor flag does two jobs: onStart uses it to pick the group
 * item's label, and a tap on that item passes it to enterGroup. Cancel only dismisses. Set the
 * listener before the dialog can be tapped.
 */
package com.pelsavio.xfj.home

import android.content.Context
import android.view.View
import android.widget.TextView

import com.pelsavio.xfj.R

import org.ralvanix.di.ui.dialog.BaseBottomDialog

class HomeBottomDialog(context: Context?, private val mIsFirst: Boolean) : BaseBottomDialog(context, ""),
    View.OnClickListener {

    override fun onCreate() {
        setContentView(R.layout.main_switch_dialog_item)

        findViewById<TextView>(R.id.diaLogUtil_group).setOnClickListener(this)
        findViewById<TextView>(R.id.diaLogUtil_off).setOnClickListener(this)
        findViewById<TextView>(R.id.diaLogUtil_on).setOnClickListener(this)
        findViewById<TextView>(R.id.diaLogUtil_cancel).setOnClickListener(this)
    }

    override fun onStart() {
        super.onStart()

        // This runs in onStart, so the label is set again each time the dialog is shown.
        findViewById<TextView>(R.id.diaLogUtil_group).text =
            if (mIsFirst) "群组管理" else "群组控制"
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.diaLogUtil_group -> {
                // The !! throws a NullPointerException if no listener was set, or if null was set.
                // That crash happens before dismiss is reached.
                onItemClickListener!!.enterGroup(mIsFirst)
                dismiss()
            }
            R.id.diaLogUtil_off -> {
                onItemClickListener!!.closeSwitch()
                dismiss()
            }
            R.id.diaLogUtil_on -> {
                onItemClickListener!!.openSwitch()
                dismiss()
            }
            R.id.diaLogUtil_cancel -> {
                dismiss()
            }
        }
    }

    /**
     * 设置菜单项点击监听事件
     */
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    /**
     * This field stays null until setOnItemClickListener is called.
     */
    private var onItemClickListener: OnItemClickListener? = null

    interface OnItemClickListener {
        fun enterGroup(isGroupManager: Boolean)
        fun closeSwitch()
        fun openSwitch()

    }

}
