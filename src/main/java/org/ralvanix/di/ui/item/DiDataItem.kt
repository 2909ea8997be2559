package org.ralvanix.di.ui.item

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One row of a [DiAdapter]: it holds its data and makes and binds its own view holder.
 */
abstract class DiDataItem<DATA, VH : RecyclerView.ViewHolder>(data: DATA?) {

    var mData: DATA? = data

    abstract fun onCreateViewHolder(parent: ViewGroup): VH?

    abstract fun getItemLayoutRes(): Int

    abstract fun onBindData(holder: VH, position: Int)

    /**
     * Columns the item takes in a grid; 0 means the whole row.
     */
    abstract fun getSpanSize(): Int
}
