// Stand-in for SmartRefreshLayout 1.x's listeners (com.scwang.smartrefresh.layout), which no registry serves here.
package com.scwang.smartrefresh.layout.listener

import com.scwang.smartrefresh.layout.api.RefreshLayout

interface OnRefreshListener { fun onRefresh(refreshLayout: RefreshLayout) }

interface OnLoadMoreListener { fun onLoadMore(refreshLayout: RefreshLayout) }
