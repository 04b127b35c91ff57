/*
 * Store details reply: a nullable banner list, integer fields ll, sc and zx, and string fields
 * including log and lat.
 */
package com.dorrilor.homefurnishing.bean

/**
 * Function：商铺详情
 */
class StoreDetailsBean : BaseBean() {
    var data: StoreDetailsModel? = null

    class StoreDetailsModel {
        var banner: ArrayList<String>? = null
        var headImg = ""
        var phone = ""
        var ll = 0
        var sc = 0
        var zx = 0
        var name = ""
        var info = ""
        var log = ""
        var lat = ""
    }
}
