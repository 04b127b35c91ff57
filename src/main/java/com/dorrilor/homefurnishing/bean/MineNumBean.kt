/*
 * Response extending BaseBean whose nullable data holds three string fields and one integer field,
 * each defaulting to empty or zero.
 */
package com.dorrilor.homefurnishing.bean

class MineNumBean : BaseBean() {

    var data: MineNumModel? = null

    class MineNumModel {

        var ll = ""
        var pt = 0
        var qg = ""
        var sc = ""
    }

}
