package org.ralvanix.di.ui.recyclerview

import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Even gaps between the items of a list or grid.
 *
 * @param spanCount columns of the grid; 1 for a plain list
 * @param space gap in dp below each item and between columns
 */
class DiItemDecoration(private val spanCount: Int, space: Int) : RecyclerView.ItemDecoration() {

    private val spacePx = (space * Resources.getSystem().displayMetrics.density).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        outRect.bottom = spacePx
        if (spanCount > 1) {
            // Each column gives up the same width, so the cells stay equal.
            val column = position % spanCount
            outRect.left = column * spacePx / spanCount
            outRect.right = spacePx - (column + 1) * spacePx / spanCount
        }
    }
}
