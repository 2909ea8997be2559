package org.ralvanix.adapter.loadmore

import android.view.View
import android.view.ViewGroup

/**
 * The row shown at the end of a list while more items load.
 */
abstract class BaseLoadMoreView {
    abstract fun getRootView(parent: ViewGroup): View
}
