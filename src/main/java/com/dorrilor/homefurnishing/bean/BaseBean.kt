package com.dorrilor.homefurnishing.bean

import java.io.Serializable

/**
 * 基本Bean
 */
open class BaseBean : Serializable {
    /**
     * 状态
     */
    var status: Int = 0
    /**
     * 信息
     */
    var message: String = ""

}
