/*
 * Sets an activity window's status bar colour and icon shade, and decides whether the layout
 * extends under the bar, by changing window flags and the decor view's system UI visibility bits.
 */
package org.ralvanix.di.library.util

import android.app.Activity
import android.view.View
import android.view.WindowManager

object DiStatusBar {

    /**
     * darkContent draws dark status bar icons; translucent lets the content run under the status
     * bar, which then takes statusBarColor.
     */
    fun setStatusBar(activity: Activity, darkContent: Boolean, statusBarColor: Int, translucent: Boolean) {
        val window = activity.window
        // The colour set below only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS on and
        // FLAG_TRANSLUCENT_STATUS off. It is applied whether or not translucent is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.statusBarColor = statusBarColor
        val decorView = window.decorView
        // Read, changed and written back, so visibility bits this method doesn't touch are kept.
        var visibility = decorView.systemUiVisibility
        visibility = if (translucent) {
            visibility or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else {
            visibility and (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE).inv()
        }
        visibility = if (darkContent) {
            visibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            visibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        decorView.systemUiVisibility = visibility
    }
}
