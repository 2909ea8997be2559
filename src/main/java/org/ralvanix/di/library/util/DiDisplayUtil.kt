/*
 * Converts dp and sp sizes to pixels with the platform's TypedValue.applyDimension and truncates
 * the result to an int; for example, 10dp at density 2.75 is 27.5 and is returned as 27.
 */
package org.ralvanix.di.library.util

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

object DiDisplayUtil {

    /**
     * Uses the system's display metrics, so it needs no context.
     */
    @JvmStatic
    fun dp2px(dp: Float): Int = dp2px(dp, Resources.getSystem())

    @JvmStatic
    fun dp2px(dp: Float, resources: Resources): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

    @JvmStatic
    fun sp2px(sp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().displayMetrics).toInt()

    @JvmStatic
    fun getDisplayWidthInPx(context: Context): Int = context.resources.displayMetrics.widthPixels
}
