/*
 * Category list response: each entry of the nullable list has three strings and an integer
 * goodsType that defaults to 0.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

/**
 * 商品分类
 */
class CommodityTypeBean : BaseBean() {

    var data: ArrayList<CommodityTypeModel>? = null

    class CommodityTypeModel {
        var id: String = ""
        var detail: String  = ""
        var logo: String = ""
        var goodsType: Int = 0
    }
}
