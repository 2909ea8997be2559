package org.ralvanix.adapter

import android.util.SparseArray
import android.view.ViewGroup
import org.ralvanix.adapter.entity.node.BaseNode
import org.ralvanix.adapter.provider.BaseNodeProvider
import org.ralvanix.adapter.util.getItemView
import org.ralvanix.adapter.viewholder.BaseViewHolder

/**
 * Adapter over nodes: each view type is drawn by the provider added for it.
 */
abstract class BaseNodeAdapter(nodeList: List<BaseNode>? = null) :
    BaseQuickAdapter<BaseNode, BaseViewHolder>(0, nodeList) {

    private val providers = SparseArray<BaseNodeProvider>()

    /**
     * The view type of the node at [position]; a provider must have been added for it.
     */
    protected abstract fun getItemType(data: List<BaseNode>, position: Int): Int

    fun addNodeProvider(provider: BaseNodeProvider) {
        provider.setAdapter(this)
        providers.put(provider.itemViewType, provider)
    }

    override fun getItemViewType(position: Int): Int = getItemType(data, position)

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val provider = providers.get(viewType)
            ?: throw IllegalStateException("No provider for view type $viewType")
        return createBaseViewHolder(parent.getItemView(provider.layoutId))
    }

    override fun convert(holder: BaseViewHolder, item: BaseNode) {
        providers.get(holder.itemViewType)?.convert(holder, item)
    }
}
