package org.ralvanix.adapter.loadmore

/**
 * The row shown at the end of a list while more items load.
 */
abstract class BaseLoadMoreView
