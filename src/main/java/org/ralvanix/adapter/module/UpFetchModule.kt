/*
 * Interface whose default method wraps a given adapter in a new BaseUpFetchModule.
 */
package org.ralvanix.adapter.module

import org.ralvanix.adapter.BaseQuickAdapter

interface UpFetchModule{
    fun addUpFetchModule(baseQuickAdapter: BaseQuickAdapter<*, *>): BaseUpFetchModule {
        return BaseUpFetchModule(baseQuickAdapter)
    }
}
