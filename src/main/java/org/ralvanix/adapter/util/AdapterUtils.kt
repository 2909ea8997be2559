/*
 * Inflates a layout resource with this ViewGroup supplying layout params, but without attaching
 * the inflated view to it.
 */
package org.ralvanix.adapter.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

fun ViewGroup.getItemView(@LayoutRes layoutResId: Int): View {
    return LayoutInflater.from(context).inflate(layoutResId, this, false)
}
