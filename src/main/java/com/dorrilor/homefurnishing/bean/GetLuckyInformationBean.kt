/*
 * Holds one nullable model that groups two nullable lists, goods entries and prize id/value pairs,
 * plus the winning string.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class GetLuckyInformationBean : BaseBean() {
    var data: GetLuckyInformationModel? = null

    class GetLuckyInformationModel {
        /**
         * Either list may be null independently of the other, so each one needs its own check.
         */
        var goods: ArrayList<GetLuckyInformationEntry>? = null
        var prize: ArrayList<PrizeModel>? = null
        var winning: String = ""
    }

    class GetLuckyInformationEntry {
        var img: String = ""
        var TeDian: String = ""
        var city: String = ""
        var price: String = ""
        var name: String = ""
        var id: String = ""
    }

    class PrizeModel {
        var id: String = ""
        var value: String = ""
    }
}
