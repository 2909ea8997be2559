/*
 * Handles the reply to an hour command: true sets the FEATURE_03 row to "<hour>小时后", saves it
 * under "alarmClock" and refreshes the list; false shows a network error toast; any other value is
 * shown in a dialog as its toString.
 */
package com.pelsavio.xfj.device.control.jhq

import androidx.lifecycle.Observer
import com.pelsavio.common.utils.SPUtil
import com.pelsavio.xfj.common.enums.command.JhqCommand

/**
 * 延时事件监听
 */
class DelayedConfirmObserver(private val listener: DelayedConfirmListener, private val hour: String) : Observer<Any?> {

    override fun onChanged(o: Any?) {
        if (o == true) {
            // Without an adapter nothing is updated or saved.
            val adapter = listener.getActivity().getFeatureAdapter() ?: return

            for (data in adapter.getDataList()) {
                if (data.feature == JhqCommand.JHQ_FEATURE_03.command) {
                    data.value = hour + "小时后"
                    SPUtil.putString("alarmClock", data.value)
                    listener.getActivity().getFeatureAdapter()?.notifyDataSetChanged()
                }
            }
        } else if (o == false) {
            listener.getActivity().showToast("网络错误")
        } else {
            listener.getActivity().showCustomDialog(o.toString(), false)
        }
    }
}
