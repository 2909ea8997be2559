package org.ralvanix.adapter

import org.ralvanix.adapter.entity.node.BaseNode
import org.ralvanix.adapter.viewholder.BaseViewHolder

/**
 * Adapter over nodes: the adapter a [org.ralvanix.adapter.provider.BaseNodeProvider] names.
 */
abstract class BaseNodeAdapter : BaseQuickAdapter<BaseNode, BaseViewHolder>(0)
