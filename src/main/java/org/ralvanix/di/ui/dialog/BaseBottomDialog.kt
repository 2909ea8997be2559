/*
 * Base for dialogs pinned to the bottom edge at full width. The platform's onCreate asks for no
 * title, runs the subclass's onCreate() to set the content, then styles the window and allows
 * closing by a touch outside.
 */
package org.ralvanix.di.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window

/**
 * A dialog that slides in at the bottom of the screen, full width. Subclasses set their content
 * in [onCreate].
 *
 * @param mData a value the subclass reads when it builds its content, such as a preset time
 */
abstract class BaseBottomDialog @JvmOverloads constructor(
    context: Context?,
    protected val mData: String = ""
) : Dialog(context!!) {

    /**
     * Sets the content view and wires the views; runs once, before the dialog is first shown.
     */
    protected abstract fun onCreate()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the subclass's setContentView, because a window feature cannot be
        // requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        onCreate()
        window?.let {
            it.setBackgroundDrawable(ColorDrawable(Color.WHITE))
            it.setGravity(Gravity.BOTTOM)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        setCanceledOnTouchOutside(true)
    }
}
