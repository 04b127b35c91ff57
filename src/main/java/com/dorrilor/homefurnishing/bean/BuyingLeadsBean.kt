/*
 * Purchase-request list response: BaseBean status and message plus a nullable list of entries.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

/**
 * 求购信息
 */
class BuyingLeadsBean : BaseBean() {

    var data: ArrayList<BuyingLeadsModel>? = null

    class BuyingLeadsModel {
        var id: String = ""
        var user: String = ""
        var info: String = ""
        /**
         * The only field in an entry that can be null; every other field defaults to an empty
         * string.
         */
        var img: ArrayList<String>? = null
        var nickname: String = ""
        var userImg: String = ""
        var phone: String = ""
        var build: String = ""
    }
}
