package org.ralvanix.di.ui.refresh

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The view shown above the content of a [DiRefreshLayout] while it is pulled down.
 */
abstract class DiOverView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    enum class DiRefreshState {
        /** At rest, nothing pulled. */
        STATE_INIT,
        /** Pulled, but not far enough to refresh on release. */
        STATE_VISIBLE,
        /** Pulled far enough: releasing starts the refresh. */
        STATE_OVER,
        /** Refreshing until refreshFinished. */
        STATE_REFRESH
    }

    var state = DiRefreshState.STATE_INIT

    /**
     * Pull distance in pixels that starts a refresh on release; the view stays this far down while
     * refreshing.
     */
    var pullRefreshHeight: Int = (60 * resources.displayMetrics.density).toInt()

    init {
        init()
    }

    abstract fun init()

    /**
     * @param scrollY how far the content is pulled down, in pixels
     */
    abstract fun onScroll(scrollY: Int, pullRefreshHeight: Int)

    abstract fun onVisible()

    abstract fun onOver()

    abstract fun onRefresh()

    abstract fun onFinish()
}
