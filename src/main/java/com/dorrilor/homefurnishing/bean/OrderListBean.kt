/*
 * BaseBean response whose nullable data is a list of orders. Each order holds one shop's id, image
 * and name, a total price, status strings and a nullable list of GoodsInfo lines. Prices are
 * strings, while the quantity num is an integer.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class OrderListBean : BaseBean() {
    var data: ArrayList<OrderListModel>? = null

    class OrderListModel {

        var allPrice = ""
        var goods: ArrayList<GoodsInfo>? = null
        var orderId = ""
        var payType = ""
        var shopId = ""
        var shopImg = ""
        var shopName = ""
        var type = ""
    }

    class GoodsInfo {
        var goodsImg = ""
        var goodsName = ""
        var goodsid = ""
        var num = 0
        var price = ""
    }

}
