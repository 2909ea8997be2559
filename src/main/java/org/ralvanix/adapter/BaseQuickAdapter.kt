/*
 * Binds the rows of a list. onCreateViewHolder inflates the one layout for every view type and
 * wires a click listener, onBindViewHolder hands each item to the subclass's convert, and the item
 * count is the list's size. context is refreshed on attach and whenever a holder is made.
 */
package org.ralvanix.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import org.ralvanix.adapter.util.getItemView
import org.ralvanix.adapter.viewholder.BaseViewHolder

/**
 * Adapter over a list: each row is inflated from [layoutResId] and filled by [convert].
 * The list given is kept as it is, not copied, so changes made to it in place show after a
 * notify call.
 */
abstract class BaseQuickAdapter<T, VH : BaseViewHolder> @JvmOverloads constructor(
    @LayoutRes private val layoutResId: Int,
    data: List<T>? = null
) : RecyclerView.Adapter<VH>() {

    /**
     * Assigning a new list does not notify; the caller must call a notify method.
     */
    var data: List<T> = data ?: ArrayList()

    /**
     * The context of the RecyclerView this adapter is attached to; set on attach.
     */
    lateinit var context: Context
        private set

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Told when a row is clicked, with the row's current position.
     */
    fun interface OnItemClickListener {
        fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int)
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    protected abstract fun convert(holder: VH, item: T)

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        context = recyclerView.context
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        context = parent.context
        val holder = onCreateDefViewHolder(parent, viewType)
        // Position and listener are both read at click time, so a row moved since binding reports
        // where it is now and a listener set later still applies. When the row has no position, as
        // after its removal, the click is dropped.
        holder.itemView.setOnClickListener { view ->
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                onItemClickListener?.onItemClick(this, view, position)
            }
        }
        return holder
    }

    protected open fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): VH =
        createBaseViewHolder(parent.getItemView(layoutResId))

    /**
     * Builds a plain [BaseViewHolder]; an adapter whose VH is a subclass overrides this.
     */
    @Suppress("UNCHECKED_CAST")
    protected open fun createBaseViewHolder(view: View): VH = BaseViewHolder(view) as VH

    override fun onBindViewHolder(holder: VH, position: Int) {
        convert(holder, getItem(position))
    }

    override fun getItemCount(): Int = data.size

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    open fun getItem(position: Int): T = data[position]
}
