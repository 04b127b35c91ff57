/*
 * Shopping cart reply as a nullable item list; each item starts selected and has a float price.
 */
package com.dorrilor.homefurnishing.bean

/**
 * Function：购物车
 */
class ShoppingCartBean : BaseBean() {
    var data: ArrayList<ShoppingCartModel>? = null

    class ShoppingCartModel {
        var goodsnum = 0
        var num = 0
        var price = 0F
        var img = ""
        var goodsid = ""
        var goods = ""
        var id = ""
        var selected = true
    }
}
