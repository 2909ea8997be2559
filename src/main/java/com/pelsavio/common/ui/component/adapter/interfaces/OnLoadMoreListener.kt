/*
 * Until the adapter's setLoadMoreData, loadFailed or setNewData is called, it makes no further
 * call here.
 */
package com.pelsavio.common.ui.component.adapter.interfaces

interface OnLoadMoreListener {
    /**
     * Called when the list is scrolled to its footer; isReload is true when the user tapped the
     * load-failed footer to try again.
     */
    fun onLoadMore(isReload: Boolean)
}
