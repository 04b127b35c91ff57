/*
 * Seckill time reply: a nullable list of time strings plus a next value.
 */
package com.dorrilor.homefurnishing.bean

/**
 * Function：秒杀时间
 */
class SecKillTimeBean : BaseBean() {
    var data: SecKillTimeModel? = null

    class SecKillTimeModel {
        var time: ArrayList<String>? = null
        var next = ""
    }
}
