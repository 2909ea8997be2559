/*
 * Wraps a row view with typed lookups by id and setters that return the holder, so calls chain:
 * holder.setText(a, "x").setVisible(b, false).
 */
package org.ralvanix.adapter.viewholder

import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder of one row. Views looked up by id are kept, so each id is searched only once per row.
 */
open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Cache keyed by view id; it is filled on first lookup and kept for the holder's life.
     */
    private val views: SparseArray<View> = SparseArray()

    /**
     * Throws when the row's layout has no view with this id.
     */
    fun <T : View> getView(@IdRes viewId: Int): T {
        @Suppress("UNCHECKED_CAST")
        var view = views.get(viewId) as T?
        if (view == null) {
            view = itemView.findViewById(viewId)
                ?: throw IllegalStateException("No view found with id $viewId")
            views.put(viewId, view)
        }
        return view
    }

    open fun setText(@IdRes viewId: Int, value: CharSequence?): BaseViewHolder {
        getView<TextView>(viewId).text = value
        return this
    }

    open fun setTextColor(@IdRes viewId: Int, @ColorInt color: Int): BaseViewHolder {
        getView<TextView>(viewId).setTextColor(color)
        return this
    }

    /**
     * false hides the view but keeps its space (INVISIBLE, not GONE).
     */
    open fun setVisible(@IdRes viewId: Int, isVisible: Boolean): BaseViewHolder {
        getView<View>(viewId).visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        return this
    }
}
