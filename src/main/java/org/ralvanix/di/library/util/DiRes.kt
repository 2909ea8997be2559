/*
 * Reads string, color, color-state-list and drawable resources through the application Context
 * from AppGlobals, so callers need no Context.
 */
package org.ralvanix.di.library.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

object DiRes {

    fun getString(id: Int): String {
        return context().getString(id)
    }
    fun getString(resId: Int, vararg formatArgs: Any?): String {
        return context().getString(resId, *formatArgs)
    }

    fun getColor(id: Int): Int {
        return ContextCompat.getColor(context(), id)
    }

    fun getColorStateList(id: Int): ColorStateList? {
        return ContextCompat.getColorStateList(context(), id)
    }

    /**
     * Looked up on every call; if AppGlobals.get() returns null, the cast throws instead of
     * yielding null.
     */
    private fun context(): Context {
        return AppGlobals.get() as Context
    }

    fun getDrawable(drawableId: Int): Drawable? {
        return ContextCompat.getDrawable(context(), drawableId)
    }
}
