package org.ralvanix.adapter.module

import org.ralvanix.adapter.BaseQuickAdapter

/**
 * The up-fetch part of one adapter, made by [UpFetchModule.addUpFetchModule].
 */
open class BaseUpFetchModule(baseQuickAdapter: BaseQuickAdapter<*, *>)
