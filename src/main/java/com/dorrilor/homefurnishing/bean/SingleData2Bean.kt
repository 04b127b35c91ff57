/*
 * Reply whose data is one Serializable DataBean of integer fields, all zero by default, and a
 * header string.
 */
package com.dorrilor.homefurnishing.bean

import java.io.Serializable

/**
 * Function：单个数据
 */
class SingleData2Bean : BaseBean() {
    var data: DataBean? = null

    class DataBean : Serializable {
        var sz = 0
        var fjtyd = 0
        var txcodem = 0
        var yjfk = 0
        var wdyj = 0
        var jjdhhr = 0
        var shdz = 0
        var header = ""
    }
}
