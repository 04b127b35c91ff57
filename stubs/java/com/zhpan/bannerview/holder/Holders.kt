// Stand-in for BannerViewPager 2.x's holders (com.zhpan.bannerview), which no registry serves here.
package com.zhpan.bannerview.holder

import android.view.View

/** One banner page: the layout to inflate, then binding the item at position of size to it. */
interface ViewHolder<T> {
    fun getLayoutId(): Int
    fun onBind(itemView: View?, data: T?, position: Int, size: Int)
}

interface HolderCreator<VH> { fun createViewHolder(): VH }
