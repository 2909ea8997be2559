/*
 * Handles the reply to a brightness command: true writes "<value>%" into the FEATURE_02 row, e.g.
 * 50 gives "50%", and refreshes the list; false shows a network error toast; other replies appear
 * in a dialog.
 */
package com.pelsavio.xfj.device.control.jhq

import androidx.lifecycle.Observer
import com.pelsavio.xfj.common.enums.command.JhqCommand

/**
 * 灯光事件监听
 */
class LightConfirmObserver(private val listener: LightConfirmListener, private val lightValue: Int) : Observer<Any?> {

    override fun onChanged(o: Any?) {
        if (o == true) {
            // Unlike the hour reply, this value is not saved.
            val adapter = listener.getActivity().getFeatureAdapter() ?: return

            for (data in adapter.getDataList()) {
                if (data.feature == JhqCommand.JHQ_FEATURE_02.command) {
                    data.value = lightValue.toString() + "%"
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
