/*
 * Bottom dialog offering three brightness choices, 0, 50 and 100, as radio buttons. onCreate snaps
 * the current value to one of the three bands and checks that button, then registers itself as the
 * group's listener. Each later change is forwarded at once to the OnConfirmListener, with no
 * confirm step and no dismissal.
 */
package com.pelsavio.xfj.device.control.common

import android.content.Context
import android.widget.RadioGroup
import com.pelsavio.xfj.R
import org.ralvanix.di.ui.dialog.BaseBottomDialog

/**
 * 通用底部弹窗
 */
class LightBottomDialog : BaseBottomDialog, RadioGroup.OnCheckedChangeListener {

    private var onConfirmListener: OnConfirmListener? = null
    private val mLightValue: Int

    constructor(context: Context, lightValue: Int) : super(context, lightValue.toString()) {
        mLightValue = lightValue
    }

    override fun onCreate() {
        setContentView(R.layout.light_dialog_item)
        val mRadioGroup = findViewById<RadioGroup>(R.id.radio_group)
        // Bands: above 75 checks 100, 26 to 75 checks 50, and anything lower checks 0; e.g. 75
        // gives 50 and 25 gives 0.
        if (mLightValue > 75) {
            mRadioGroup.check(R.id.radio_button_100)
        } else if (mLightValue > 25) {
            mRadioGroup.check(R.id.radio_button_50)
        } else {
            mRadioGroup.check(R.id.radio_button_0)
        }
        mRadioGroup.setOnCheckedChangeListener(this)
    }

    interface OnConfirmListener {
        fun confirm(lightValue: Int)
    }

    fun setOnItemClickListener(listener: OnConfirmListener?) {
        onConfirmListener = listener
    }

    /**
     * Fires on every check change made after onCreate; the preset check there comes before this
     * listener is set, so opening the dialog sends nothing.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.radio_button_0 -> {
                // With no listener set, a change does nothing.
                onConfirmListener?.confirm(0)
            }
            R.id.radio_button_50 -> {
                onConfirmListener?.confirm(50)
            }
            R.id.radio_button_100 -> {
                onConfirmListener?.confirm(100)
            }
            else -> {}
        }
    }
}
