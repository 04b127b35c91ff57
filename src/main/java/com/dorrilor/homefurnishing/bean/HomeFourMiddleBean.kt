/*
 * Holds one nullable model made of an image list and four nullable sections, and each section
 * class keeps only String slots named top, bottom and, in three of them, right.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

/**
 *  首页轮播下的IV
 */
class HomeFourMiddleBean : BaseBean() {
    var data: HomeFourMiddleModel? = null

    class HomeFourMiddleModel {
        var fxhh: FindGoodsModel? = null
        var images: ArrayList<String>? = null
        var mrtj: SpecialOfferModel? = null
        var xpfb: Release? = null
        /**
         * 秒杀
         */
        var zdms: SecKillModel? = null
    }

    /**
     * This is the only section class without a right slot.
     */
    class SecKillModel {
        var top: String = ""
        var bottom: String = ""
    }

    /**
     * 发现好货
     */
    class FindGoodsModel {
        var top: String = ""
        var bottom: String = ""
        var right: String = ""
    }

    /**
     * 每日特价
     */
    class SpecialOfferModel {
        var top: String = ""
        var bottom: String = ""
        var right: String = ""
    }

    /**
     * It has the same three slots as the two classes above, but shares no common type with them.
     */
    class Release {
        var top: String = ""
        var bottom: String = ""
        var right: String = ""
    }
}
