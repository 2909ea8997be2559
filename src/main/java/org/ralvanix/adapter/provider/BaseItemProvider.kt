package org.ralvanix.adapter.provider

import androidx.annotation.LayoutRes
import org.ralvanix.adapter.BaseQuickAdapter
import org.ralvanix.adapter.viewholder.BaseViewHolder
import java.lang.ref.WeakReference

/**
 * Lays out and fills the rows of one view type for an adapter that takes providers.
 */
abstract class BaseItemProvider<T> {

    private var weakAdapter: WeakReference<BaseQuickAdapter<T, BaseViewHolder>>? = null

    abstract val itemViewType: Int

    @get:LayoutRes
    abstract val layoutId: Int

    abstract fun convert(helper: BaseViewHolder, item: T)

    /**
     * The adapter this provider was added to; null once that adapter is gone.
     */
    open val adapter: BaseQuickAdapter<T, BaseViewHolder>?
        get() = weakAdapter?.get()

    internal fun setAdapter(adapter: BaseQuickAdapter<T, BaseViewHolder>) {
        weakAdapter = WeakReference(adapter)
    }
}
