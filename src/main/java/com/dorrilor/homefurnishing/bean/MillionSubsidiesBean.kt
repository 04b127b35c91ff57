/*
 * Holds one nullable model with a banner string and a nullable goods list whose entries are
 * String-only records.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class MillionSubsidiesBean : BaseBean() {
    var data: MillionSubsidiesModel? = null

    class MillionSubsidiesModel {
        var goods: ArrayList<MillionSubsidiesEntry>? = null
        var banner: String = ""
    }

    class MillionSubsidiesEntry {
        var img: String = ""
        /**
         * Capitalised the same way as in HomeCommoditiesBean.
         */
        var TeDian: String = ""
        var city: String = ""
        var price: String = ""
        var name: String = ""
        var id: String = ""
    }
}
