/*
 * Click listener that only dismisses the dialog it was built with, ignoring the clicked view.
 */
package com.pelsavio.xfj.device.control.kt

import android.app.AlertDialog
import android.view.View

/**
 * 设置弹窗关闭监听
 */
class KTDeviceActivityHumpDismissListener constructor(private val dialog: AlertDialog) :
    View.OnClickListener {

    override fun onClick(p0: View?) {
        dialog.dismiss()
    }
}
