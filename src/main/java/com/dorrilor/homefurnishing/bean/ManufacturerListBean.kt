/*
 * Holds a nullable list of entries, each pairing a nullable list of pictures with a nullable store
 * record in meg.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

/**
 * 生产厂家
 */
class ManufacturerListBean : BaseBean() {
    var data: ArrayList<ManufacturerListModel>? = null

    class ManufacturerListModel {
        /**
         * A nullable list kept separate from the store's own img string.
         */
        var img: ArrayList<PicInfo>? = null
        var meg: StoreInfo? = null
    }

    class PicInfo {
        var more1: String = ""
        var id: String = ""
    }

    class StoreInfo {
        var id: String = ""
        var img: String = ""
        var name: String = ""
        var info: String = ""
    }
}
