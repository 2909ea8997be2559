/*
 * Blends two ARGB colors channel by channel according to a fraction.
 */
package org.ralvanix.di.library.util

import android.graphics.Color

object ColorUtil {

    /**
     * Each channel is start + fraction * (end - start), truncated to Int; e.g. red 0 to 255 at
     * fraction 0.5 gives 127.5, stored as 127.
     */
    fun getCurrentColor(startColor: Int, endColor: Int, fraction: Float): Int {
        val startA = Color.alpha(startColor)
        val startR = Color.red(startColor)
        val startG = Color.green(startColor)
        val startB = Color.blue(startColor)
        val endA = Color.alpha(endColor)
        val endR = Color.red(endColor)
        val endG = Color.green(endColor)
        val endB = Color.blue(endColor)

        val resultA = startA + fraction * (endA - startA)
        val resultR = startR + fraction * (endR - startR)
        val resultG = startG + fraction * (endG - startG)
        val resultB = startB + fraction * (endB - startB)

        return Color.argb(resultA.toInt(), resultR.toInt(), resultG.toInt(), resultB.toInt())
    }

}
