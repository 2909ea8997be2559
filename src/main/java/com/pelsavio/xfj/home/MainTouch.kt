/*
 * Drag callback for the home list that lets items be dragged but not swiped. A drag reorders the
 * adapter's data list in place. Dropping onto another item drives a merge flow: the target row is
 * refreshed before a merge, refreshed again if the merge is cancelled, and both positions go to
 * the adapter's mergeItemToGroup when it completes.
 */
package com.pelsavio.xfj.home

import androidx.recyclerview.widget.RecyclerView
import com.pelsavio.xfj.view.helper.ItemTouchHelper
import java.util.Collections

class MainTouch(private val mAdapter: MainAdapter) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(
        recyclerView: RecyclerView?,
        viewHolder: RecyclerView.ViewHolder?
    ): Int {
        val dragFlags = 15 // 可拖动的方向
        // Zero turns swiping off, which is why onSwiped is left empty.
        val swipeFlags = 0 // 可滑动的方向
        return makeMovementFlags(dragFlags, swipeFlags)
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int) {

    }

    override fun onMove(
        recyclerView: RecyclerView?,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val fromPosition: Int = viewHolder.adapterPosition
        val targetPosition: Int = target.adapterPosition
        // This changes the list returned by getDataList, so it has to be the adapter's live list.
        // The swap comes before the notify call so that rebound rows read the new order.
        Collections.swap(mAdapter.getDataList(), fromPosition, targetPosition) // 顺序交换
        mAdapter.notifyItemMoved(fromPosition, targetPosition) // 顺序，并通知刷新界面
        return true // 是否处理拖动事件
    }

    override fun onMergeBefore(
        recyclerView: RecyclerView?,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ) {
        val fromPosition: Int = viewHolder.adapterPosition
        val toPosition: Int = target.adapterPosition
        // Only the target row is rebound here, and onCancelMerge rebinds that same position.
        mAdapter.notifyItemChanged(toPosition)
    }

    override fun onCancelMerge(toPosition: Int) {
        mAdapter.notifyItemChanged(toPosition)
    }

    override fun onMerge(recyclerView: RecyclerView?, from: Int, to: Int): Boolean {
        // Returning true reports that the merge was handled.
        mAdapter.mergeItemToGroup(from, to)
        return true
    }
}
