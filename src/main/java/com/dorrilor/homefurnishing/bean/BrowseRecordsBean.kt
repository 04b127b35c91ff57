/*
 * Browse history response whose data is a nullable list of lists, so records arrive in groups;
 * each record holds only strings, empty by default.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

/**
 * 浏览记录
 */
class BrowseRecordsBean : BaseBean() {

    var data: ArrayList<ArrayList<BrowseRecordsModel>> ? = null

    class BrowseRecordsModel{
        var time: String = ""
        var goodsId: String = ""
        var goodsImg: String = ""
        var name: String = ""
        var price: String = ""
        var jlId: String = ""
    }
}
