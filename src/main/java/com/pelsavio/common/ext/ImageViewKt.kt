/*
 * Builds one Glide request bound to this view; an errorResId of 0, never a valid resource, means
 * no error image is set.
 */
package com.pelsavio.common.ext

import android.widget.ImageView
import com.bumptech.glide.Glide

/**
 * Loads url into the view with Glide; errorResId (if not 0) shows when loading fails.
 */
fun ImageView.loadUrl(url: String?, errorResId: Int = 0) {
    val request = Glide.with(this).load(url)
    if (errorResId != 0) {
        request.error(errorResId).into(this)
    } else {
        request.into(this)
    }
}
