/*
 * Order confirmation response: data holds goods as a nullable list of lists of GoodsInfo, plus
 * deposit and all as strings.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class ConfirmOrderBean : BaseBean() {

    var data: ConfirmOrderModel? = null

    class ConfirmOrderModel {
        var goods: ArrayList<ArrayList<GoodsInfo>>? = null
        var deposit: String = ""
        var all: String = ""
    }

    /**
     * Each item repeats its shopid and shopname next to the goods fields; all eight fields are
     * strings, empty by default.
     */
    class GoodsInfo {
        var goodsid: String = ""
        var shopid: String = ""
        var goodsimg: String = ""
        var goodsname: String = ""
        var price: String = ""
        var num: String = ""
        var img: String = ""
        var shopname: String = ""
    }
}
