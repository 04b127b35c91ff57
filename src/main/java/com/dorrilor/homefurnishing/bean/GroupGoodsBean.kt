/*
 * Holds a nullable list of goods records that are Serializable, unlike the bean that wraps them.
 */
package com.dorrilor.homefurnishing.bean

import java.io.Serializable
import java.util.ArrayList

class GroupGoodsBean : BaseBean() {
    var data: ArrayList<HomeCommoditiesModel>? = null

    /**
     * Every field is a String, so the record serializes without any extra handling.
     */
    class HomeCommoditiesModel : Serializable {
        var img: String = ""
        var tedian: String = ""
        var city: String = ""
        var price: String = ""
        var name: String = ""
        var id: String = ""
    }
}
