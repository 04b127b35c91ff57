/*
 * Banner list response: BaseBean status and message plus a nullable list of banners, each holding
 * five strings that are empty by default.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class BannerBean : BaseBean() {

    var data: ArrayList<BannerModel>? = null

    class BannerModel {
        var id: String = ""
        var type: String = ""
        var img: String = ""
        var urlCode: String = ""
        var urlType: String = ""
    }
}
