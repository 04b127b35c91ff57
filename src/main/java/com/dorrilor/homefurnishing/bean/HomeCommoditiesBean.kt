/*
 * Holds a nullable list of goods records whose fields are all Strings, price included.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class HomeCommoditiesBean : BaseBean() {
    var data: ArrayList<HomeCommoditiesModel>? = null

    class HomeCommoditiesModel {
        var img: String = ""
        /**
         * Spelled with a capital T and D, unlike tedian in GroupGoodsBean, so the two are distinct
         * properties.
         */
        var TeDian: String = ""
        var city: String = ""
        var price: String = ""
        var name: String = ""
        var id: String = ""
    }
}
