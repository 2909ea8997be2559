package org.ralvanix.di.ui.recyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * RecyclerView that can ask for the next page when the user scrolls near the end of the list.
 */
open class DiRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    private var loadMoreScrollListener: OnScrollListener? = null
    private var loading = false

    /**
     * @param prefetchSize how many items before the last one the next page is asked for
     * @param callback asked for the next page; [loadFinished] ends the load
     */
    fun enableLoadMore(prefetchSize: Int, callback: () -> Unit) {
        loadMoreScrollListener?.let { removeOnScrollListener(it) }
        val listener = object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only a scroll towards the end asks for more, not the first layout.
                if (loading || dy <= 0) return
                val itemCount = adapter?.itemCount ?: return
                val last = findLastVisibleItem(layoutManager ?: return)
                if (last < 0) return
                if (last >= itemCount - 1 - prefetchSize) {
                    loading = true
                    callback()
                }
            }
        }
        loadMoreScrollListener = listener
        addOnScrollListener(listener)
    }

    /**
     * Ends a load started by the load-more callback, so the next scroll may ask again.
     */
    fun loadFinished(success: Boolean) {
        loading = false
    }

    private fun findLastVisibleItem(manager: LayoutManager): Int {
        return when (manager) {
            is LinearLayoutManager -> manager.findLastVisibleItemPosition()
            is StaggeredGridLayoutManager -> manager.findLastVisibleItemPositions(null).maxOrNull() ?: -1
            else -> -1
        }
    }
}
