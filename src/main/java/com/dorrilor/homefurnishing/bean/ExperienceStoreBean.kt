/*
 * Holds a nullable list of entries, each pairing a shop record with the far string.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class ExperienceStoreBean : BaseBean() {
    var data: ArrayList<ExperienceStoreModel>? = null

    class ExperienceStoreModel {
        /**
         * Nullable, so readers must check it before they read any store field.
         */
        var shop: ExperienceStoreInfo? = null
        var far: String = ""
    }

    class ExperienceStoreInfo {
        var img: String = ""
        var address: String = ""
        var phone: String = ""
        var name: String = ""
        var id: String = ""
        var log: String = ""
        var lat: String = ""
    }
}
