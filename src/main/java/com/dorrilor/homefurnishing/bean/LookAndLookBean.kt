/*
 * Holds a nullable list of records in which goodsType is the only Int, while price and every other
 * field are Strings.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class LookAndLookBean : BaseBean() {
    var data: ArrayList<LookAndLookModel>? = null

    class LookAndLookModel {
        var goodsType: Int = 0
        var img: String = ""
        var address: String = ""
        var goodsId: String = ""
        var price: String = ""
        var name: String = ""
        var info: String = ""
    }
}
