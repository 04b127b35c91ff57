/*
 * Favourited shops response: each list entry pairs a nullable CollectStoreInfo, held in meg, with
 * a nullable list of image strings.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

/**
 * 收藏列表商家列表
 */
class CollectStoreListBean : BaseBean() {

    var data: ArrayList<CollectStoreListModel> ? = null

    class CollectStoreListModel {
        var meg: CollectStoreInfo ? = null
        var img: ArrayList<String> ? = null
    }

    /**
     * Shop details for one entry; every field defaults to an empty string.
     */
    class CollectStoreInfo {
        var id: String = ""
        var img: String = ""
        var name: String = ""
        var info: String = ""
    }
}
