package org.ralvanix.adapter.loadmore

/**
 * The default load-more row of [org.ralvanix.adapter.module.LoadMoreModuleConfig].
 */
class SimpleLoadMoreView : BaseLoadMoreView()
