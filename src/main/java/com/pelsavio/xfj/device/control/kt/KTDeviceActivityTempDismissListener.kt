/*
 * Dismisses the given dialog on any click, without looking at the clicked view.
 */
package com.pelsavio.xfj.device.control.kt

import android.app.AlertDialog
import android.view.View

class KTDeviceActivityTempDismissListener constructor(private val dialog: AlertDialog) :
    View.OnClickListener {

    override fun onClick(p0: View?) {
        dialog.dismiss()
    }
}
