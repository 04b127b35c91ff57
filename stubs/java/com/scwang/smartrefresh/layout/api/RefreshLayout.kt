// Stand-in for SmartRefreshLayout 1.x's RefreshLayout (com.scwang.smartrefresh.layout), which no registry serves here.
package com.scwang.smartrefresh.layout.api

/** What the listeners get: ends a refresh or a load-more now (Boolean) or after the given milliseconds (Int). */
interface RefreshLayout {
    fun finishRefresh(success: Boolean)
    fun finishRefresh(delayed: Int)
    fun finishLoadMore(success: Boolean)
    fun finishLoadMore(delayed: Int)
    fun setEnableLoadMore(enabled: Boolean)
}
