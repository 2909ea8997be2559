/*
 * Narrows the inherited provider adapter to BaseNodeAdapter, giving null when it is another type
 * or absent.
 */
package org.ralvanix.adapter.provider

import org.ralvanix.adapter.BaseNodeAdapter
import org.ralvanix.adapter.entity.node.BaseNode

abstract class BaseNodeProvider : BaseItemProvider<BaseNode>(){
    override val adapter: BaseNodeAdapter?
        get() = super.adapter as? BaseNodeAdapter
}
