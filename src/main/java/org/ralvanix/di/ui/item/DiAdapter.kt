/*
 * Holds DiDataItems of mixed kinds and uses each item's class hash code as its view type.
 * getItemViewType also stores the first item seen of each type, and onCreateViewHolder later asks
 * that stored item to build holders for the type. Binding always goes to the item at the position.
 * In a grid, each item's getSpanSize picks its width in spans.
 */
package org.ralvanix.di.ui.item

import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView adapter over [DiDataItem]s; each item class gets its own view type.
 */
class DiAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items: MutableList<DiDataItem<*, out RecyclerView.ViewHolder>> = ArrayList()

    /** A sample item of each view type, asked to make the holders of that type. */
    private val typeItems = HashMap<Int, DiDataItem<*, out RecyclerView.ViewHolder>>()

    fun addItems(newItems: List<DiDataItem<*, out RecyclerView.ViewHolder>>, notify: Boolean) {
        val start = items.size
        items.addAll(newItems)
        // With notify false the caller must notify the adapter itself. Example: 3 items plus 2 new
        // ones reports 2 inserted at index 3.
        if (notify) notifyItemRangeInserted(start, newItems.size)
    }

    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    fun refreshItem(item: DiDataItem<*, out RecyclerView.ViewHolder>) {
        // indexOf uses equals and finds only the first match.
        val index = items.indexOf(item)
        if (index >= 0) notifyItemChanged(index)
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        val type = item.javaClass.hashCode()
        // RecyclerView asks for a position's type before creating a holder for it, so the map has
        // an entry by the time onCreateViewHolder runs.
        if (!typeItems.containsKey(type)) typeItems[type] = item
        return type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val item = typeItems[viewType] ?: throw IllegalStateException("no item of view type $viewType")
        return item.onCreateViewHolder(parent)
            ?: throw IllegalStateException("${item.javaClass.name} makes no view holder")
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        @Suppress("UNCHECKED_CAST")
        val item = items[position] as DiDataItem<*, RecyclerView.ViewHolder>
        item.onBindData(holder, position)
    }

    override fun getItemCount(): Int = items.size

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            val spanCount = manager.spanCount
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    if (position >= items.size) return spanCount
                    val size = items[position].getSpanSize()
                    // Sizes out of range fill the whole row: with 4 spans, 0 or 6 becomes 4 and 2
                    // stays 2. The lookup is only installed if the grid manager is set before the
                    // adapter attaches.
                    return if (size <= 0 || size > spanCount) spanCount else size
                }
            }
        }
    }
}
