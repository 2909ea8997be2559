/*
 * Holds one app-wide, reassignable default load-more view, initially a SimpleLoadMoreView
 * instance.
 */
package org.ralvanix.adapter.module

import org.ralvanix.adapter.loadmore.BaseLoadMoreView
import org.ralvanix.adapter.loadmore.SimpleLoadMoreView

object LoadMoreModuleConfig{

    @JvmStatic
    var defLoadMoreView: BaseLoadMoreView = SimpleLoadMoreView()

}
