package org.ralvanix.adapter.entity.node

/**
 * An item shown by a BaseNodeAdapter.
 */
abstract class BaseNode
