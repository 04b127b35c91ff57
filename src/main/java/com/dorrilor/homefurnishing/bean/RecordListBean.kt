/*
 * BaseBean response whose nullable data lists Serializable records. Each record has avatar
 * strings, a Long id, a progress flag with its message, and a goods id, image, price and name.
 */
package com.dorrilor.homefurnishing.bean

import java.io.Serializable
import java.util.ArrayList

class RecordListBean : BaseBean() {

    var data: ArrayList<RecordListModel>? = null

    class RecordListModel : Serializable {

        var avatars: ArrayList<String>? = null
        var id: Long = 0
        var isPtIng = false
        var isPtIngMsg = ""
        var goodsId = 0
        var goodsImg = ""
        var goodsPrice = 0.toDouble()
        var goodsName = ""
    }
}
