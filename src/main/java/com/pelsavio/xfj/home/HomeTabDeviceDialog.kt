/*
 * Shows a bottom menu of remove, rename and delete actions for the one DeviceInfo given at
 * construction. Each tap passes that same device to the listener and then closes the dialog.
 */
package com.pelsavio.xfj.home

import android.content.Context
import android.view.View

import com.pelsavio.xfj.R
import com.pelsavio.xfj.device.model.DeviceInfo

import org.ralvanix.di.ui.dialog.BaseBottomDialog

class HomeTabDeviceDialog(context: Context, private var mDeviceInfo: DeviceInfo) :
    BaseBottomDialog(context, ""), View.OnClickListener {

    override fun onCreate() {
        setContentView(R.layout.home_tab_dialog_item)

        findViewById<View>(R.id.home_tab_tv_remove).setOnClickListener(this)
        findViewById<View>(R.id.home_tab_tv_rename).setOnClickListener(this)
        findViewById<View>(R.id.home_tab_tv_delete).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The safe call means a tap with no listener set just dismisses, with no crash.
            R.id.home_tab_tv_remove -> {
                mEventListener?.removeDevice(mDeviceInfo)
                dismiss()
            }
            R.id.home_tab_tv_rename -> {
                mEventListener?.renameDevice(mDeviceInfo)
                dismiss()
            }
            R.id.home_tab_tv_delete -> {
                mEventListener?.deleteDevice(mDeviceInfo)
                dismiss()
            }
        }
    }

    /**
     * This field stays null until setEventListener is called. The setter takes only a non-null
     * listener, so once set it cannot be cleared back to null.
     */
    private var mEventListener: EventListener? = null

    fun setEventListener(listener: EventListener) {
        mEventListener = listener
    }

    interface EventListener {
        fun removeDevice(deviceInfo: DeviceInfo)
        fun renameDevice(deviceInfo: DeviceInfo)
        fun deleteDevice(deviceInfo: DeviceInfo)
    }

}
