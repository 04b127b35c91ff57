/*
 * Response holding one nullable model with a logo string and a flg boolean, false by default.
 */
package com.dorrilor.homefurnishing.bean

/**
 * 品牌闪购
 */
class BrandSpecialBean : BaseBean() {

    var data: BrandSpecialModel? = null

    class BrandSpecialModel {
        var logo: String = ""
        var flg: Boolean = false
    }

}
