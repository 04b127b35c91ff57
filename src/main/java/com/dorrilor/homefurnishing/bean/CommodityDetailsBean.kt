/*
 * Product detail response whose single nullable data object gathers the banner image list, a
 * GoodsInfoModel, shop info, the RongCloud id, name and image, and several plain fields. Price and
 * address are strings while fj and kucun are integers, so callers convert the price text before
 * any arithmetic.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

/**
 * 商品详情
 */
class CommodityDetailsBean : BaseBean() {

    var data: CommodityDetailsModel? = null

    class CommodityDetailsModel {
        var goodsBanner: ArrayList<String>? =null
        var goodsInfo: GoodsInfoModel? = null
        /**
         * Null when the response leaves it out; its three fields default to empty strings.
         */
        var ry: RongCloud? = null
        var shopInfo: ShopInfoModel? = null
        var td: String = ""
        var infoImage:ArrayList<String>? = null
        var peopleForSC: String = ""
        var goodsName: String = ""
        var price: String = ""
        var address: String = ""
        var fj: Int = 0
        var kucun: Int = 0
    }


    /**
     * Three integer fields, isZz, isDz and FJS, each 0 by default, sit beside four strings.
     */
    class GoodsInfoModel {
        var xh: String = ""
        var fg: String = ""
        var address: String = ""
        var size: String = ""
        var isZz: Int = 0
        var isDz: Int = 0
        var FJS: Int = 0
    }

    class ShopInfoModel {
        var heard: String = ""
        var shopId: String = ""
        var name: String = ""
        var info: String = ""
    }

    class RongCloud {
        var ryId: String = ""
        var ryName: String = ""
        var ryImg: String = ""
    }
}
