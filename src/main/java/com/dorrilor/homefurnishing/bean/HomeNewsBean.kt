/*
 * Holds a nullable list of message records that mix Int fields, deal and infoType, with String
 * fields.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

/**
 * 首页消息实体类
 */
class HomeNewsBean : BaseBean() {
    var data: ArrayList<HomeNewsModel>? = null

    class HomeNewsModel {
        /**
         * Like infoType, it defaults to 0 when not set.
         */
        var deal: Int = 0
        /**
         * 消息类型
         */
        var infoType: Int = 0
        /**
         * 信息id
         */
        var id: String = ""
        /**
         * 消息内容
         */
        var message: String = ""
        var build: String = ""
        /**
         * top文字
         */
        var top: String = ""
    }
}
