package org.ralvanix.di.ui.refresh

/**
 * Pull-to-refresh container: it shows a [DiOverView] over its content while the user pulls down
 * and tells a [HiRefreshListener] when the pull went far enough.
 */
interface DiRefresh {

    fun setRefreshListener(listener: HiRefreshListener?)

    /**
     * Ends a running refresh and moves the content back to the top.
     */
    fun refreshFinished()

    fun setRefreshOverView(overView: DiOverView)

    interface HiRefreshListener {
        fun onRefresh()

        /**
         * A false answer lets the pull pass to the content instead of starting a refresh.
         */
        fun enableRefresh(): Boolean
    }
}
