package org.ralvanix.di.ui.item

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * One row of a [DiAdapter]: it holds its data and makes and binds its own view holder.
 */
abstract class DiDataItem<DATA, VH : RecyclerView.ViewHolder>(data: DATA?) {

    var mData: DATA? = data

    /**
     * Makes the holder; by default from [getItemLayoutRes] inflated into a plain holder.
     */
    open fun onCreateViewHolder(parent: ViewGroup): VH? {
        val res = getItemLayoutRes()
        if (res == -1) return null
        val view: View = LayoutInflater.from(parent.context).inflate(res, parent, false)
        @Suppress("UNCHECKED_CAST")
        return object : RecyclerView.ViewHolder(view) {} as VH
    }

    open fun getItemLayoutRes(): Int = -1

    abstract fun onBindData(holder: VH, position: Int)

    /**
     * Columns the item takes in a grid; 0 means the whole row.
     */
    open fun getSpanSize(): Int = 0
}
