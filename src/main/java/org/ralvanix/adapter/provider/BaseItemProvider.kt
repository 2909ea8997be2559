package org.ralvanix.adapter.provider

import org.ralvanix.adapter.BaseQuickAdapter
import org.ralvanix.adapter.viewholder.BaseViewHolder

/**
 * The rows of one view type, for an adapter that takes providers.
 */
abstract class BaseItemProvider<T> {

    /**
     * The adapter this provider was added to; none is added, so null.
     */
    open val adapter: BaseQuickAdapter<T, BaseViewHolder>? = null
}
