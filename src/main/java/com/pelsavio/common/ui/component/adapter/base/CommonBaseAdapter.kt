/*
 * Lays rows out as an optional header, the data items, then one footer row. The footer is a
 * FrameLayout whose content showFooter swaps between the loading, failed and end views. Binding
 * the footer is what asks for the next page. isLoading and isLoadEnd hold that request back until
 * the owner answers with setLoadMoreData, loadFailed or setNewData.
 */
package com.pelsavio.common.ui.component.adapter.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.common.ui.component.adapter.ViewHolder
import com.pelsavio.common.ui.component.adapter.interfaces.OnLoadMoreListener

/**
 * A list adapter with an optional header view and, when isOpenLoadMore, a footer that shows
 * the loading, load-failed or load-end view and asks for the next page when it comes into view.
 */
abstract class CommonBaseAdapter<T>(
    protected val mContext: Context,
    dataList: List<T>?,
    private val isOpenLoadMore: Boolean
) : RecyclerView.Adapter<ViewHolder>() {

    companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_HEADER = 1
        private const val TYPE_FOOTER = 2
    }

    private val mDatas = mutableListOf<T>()
    private var headerView: View? = null
    private var loadingView: View? = null
    private var loadFailedView: View? = null
    private var loadEndView: View? = null
    private var footerLayout: FrameLayout? = null
    private var onLoadMoreListener: OnLoadMoreListener? = null

    /**
     * True from asking for a page until the next data arrives, so one page is asked for once.
     */
    private var isLoading = false
    /**
     * Set when a page comes back empty; it stops further requests until setNewData.
     */
    private var isLoadEnd = false

    init {
        if (dataList != null) mDatas.addAll(dataList)
    }

    /**
     * This is the adapter's own list, not a copy, so it reflects later changes.
     */
    val allData: List<T>
        get() = mDatas

    protected abstract fun convert(holder: ViewHolder, data: T, position: Int)

    protected abstract fun getItemLayoutId(): Int

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) {
        onLoadMoreListener = listener
    }

    fun addHeaderView(view: View) {
        headerView = view
        notifyDataSetChanged()
    }

    fun setLoadingView(layoutId: Int) {
        loadingView = inflate(layoutId)
    }

    fun setLoadFailedView(layoutId: Int) {
        loadFailedView = inflate(layoutId)
        // Tapping shows the loading view and sets isLoading first, so the footer bind can't ask a
        // second time while this retry runs.
        loadFailedView?.setOnClickListener {
            showFooter(loadingView)
            isLoading = true
            onLoadMoreListener?.onLoadMore(true)
        }
    }

    fun setLoadEndView(layoutId: Int) {
        loadEndView = inflate(layoutId)
    }

    /**
     * Shows the load-failed view after a page could not be loaded; tapping it asks again.
     */
    fun loadFailed() {
        isLoading = false
        showFooter(loadFailedView)
    }

    /**
     * Replaces the list, e.g. with the first page.
     */
    fun setNewData(data: List<T>?) {
        mDatas.clear()
        if (data != null) mDatas.addAll(data)
        isLoading = false
        isLoadEnd = false
        // Clearing both flags lets a list that had reached its end load more again after a
        // refresh.
        showFooter(loadingView)
        notifyDataSetChanged()
    }

    /**
     * Appends a page; an empty page means there is no more, and the load-end view is shown.
     */
    fun setLoadMoreData(data: List<T>?) {
        isLoading = false
        if (data.isNullOrEmpty()) {
            isLoadEnd = true
            showFooter(loadEndView)
            return
        }
        // Example: a header and 10 items plus 5 new ones gives start 11, so rows 11 to 15 are
        // inserted ahead of the footer.
        val start = headerCount() + mDatas.size
        mDatas.addAll(data)
        notifyItemRangeInserted(start, data.size)
    }

    private fun inflate(layoutId: Int): View =
        LayoutInflater.from(mContext).inflate(layoutId, FrameLayout(mContext), false)

    private fun showFooter(view: View?) {
        // footerLayout exists only once the footer row is created. Before that the call does
        // nothing, and onCreateViewHolder picks the view itself.
        val layout = footerLayout ?: return
        layout.removeAllViews()
        if (view != null) {
            (view.parent as? ViewGroup)?.removeView(view)
            layout.addView(view)
        }
    }

    private fun headerCount() = if (headerView != null) 1 else 0

    /**
     * There is no footer while the list is empty, so an empty list never asks for a page.
     */
    private fun footerCount() = if (isOpenLoadMore && mDatas.isNotEmpty()) 1 else 0

    /**
     * Example: a header, 3 items and load-more on give 5 rows: 0 is the header, 1 to 3 are items
     * and 4 is the footer.
     */
    override fun getItemCount(): Int = headerCount() + mDatas.size + footerCount()

    override fun getItemViewType(position: Int): Int = when {
        headerView != null && position == 0 -> TYPE_HEADER
        position >= headerCount() + mDatas.size -> TYPE_FOOTER
        else -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                // Only reached when headerView is set, because the header type is given only then.
                val view = headerView!!
                (view.parent as? ViewGroup)?.removeView(view)
                view.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
                )
                ViewHolder(view)
            }
            TYPE_FOOTER -> {
                val layout = FrameLayout(mContext)
                layout.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
                )
                footerLayout = layout
                // A recreated footer shows the end view again if the list had already ended.
                showFooter(if (isLoadEnd) loadEndView else loadingView)
                ViewHolder(layout)
            }
            else -> ViewHolder(LayoutInflater.from(mContext).inflate(getItemLayoutId(), parent, false))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_ITEM -> {
                val index = position - headerCount()
                convert(holder, mDatas[index], index)
            }
            TYPE_FOOTER -> {
                // Each page is asked for once: the flag stays set until setLoadMoreData,
                // loadFailed or setNewData clears it.
                if (!isLoading && !isLoadEnd) {
                    isLoading = true
                    // Posted, so a listener that adds data at once doesn't change the list
                    // while RecyclerView is laying it out.
                    holder.itemView.post { onLoadMoreListener?.onLoadMore(false) }
                }
            }
        }
    }
}
