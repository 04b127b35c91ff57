package com.dorrilor.homefurnishing.bean

/**
 * 导航页实体类
 */
class GuideBean {
    /**
     * 图片资源
     */
    var imageRes: Int = 0
    /**
     * 图片描述
     */
    var imageDescription: String = ""
}
