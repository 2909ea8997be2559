/*
 * Registers its listener on construction, so every layout pass of the window measures the gap
 * below the visible frame. The listener reports only changes. onDestroy must be called to
 * unregister it and drop the listener.
 */
package com.pelsavio.common.utils

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Watches the activity's visible area to tell when the soft keyboard opens or closes, and how
 * high it is.
 */
class KeyboardHelper(activity: Activity) {

    interface OnKeyboardStatusChangeListener {
        fun onKeyboardPop(keyboardHeight: Int)

        fun onKeyboardClose(keyboardHeight: Int)
    }

    private val decorView = activity.window.decorView
    private var listener: OnKeyboardStatusChangeListener? = null
    private var keyboardHeight = 0
    private var isKeyboardShow = false

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val rect = Rect()
        decorView.getWindowVisibleDisplayFrame(rect)
        // Example: a 2400-pixel window whose visible frame ends at 1500 gives 900, which is above
        // 600, so it counts as a keyboard; a 120-pixel navigation bar gap stays below the line.
        val height = decorView.height - rect.bottom
        // A gap of more than a quarter of the screen is taken as the keyboard; smaller gaps are
        // navigation bars.
        if (height > decorView.height / 4) {
            // A height change while the keyboard is already open is reported as another pop.
            if (!isKeyboardShow || keyboardHeight != height) {
                isKeyboardShow = true
                keyboardHeight = height
                listener?.onKeyboardPop(height)
            }
        } else if (isKeyboardShow) {
            isKeyboardShow = false
            listener?.onKeyboardClose(keyboardHeight)
        }
    }

    init {
        decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    fun setOnKeyboardStatusChangeListener(listener: OnKeyboardStatusChangeListener) {
        this.listener = listener
    }

    fun onDestroy() {
        listener = null
        decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    }
}
