/*
 * Favourited goods response: a nullable list in which scId is the one integer field and the rest
 * are strings defaulting to empty.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

/**
 * 收藏列表商品列表
 */
class CollectCommodityListBean : BaseBean() {

    var data: ArrayList<CollectCommodityListModel>? = null

    class CollectCommodityListModel {
        var scId: Int = 0
        var img: String = ""
        var name: String = ""
        var num: String = ""
        var price: String = ""
        var goodsId: String = ""
    }
}
