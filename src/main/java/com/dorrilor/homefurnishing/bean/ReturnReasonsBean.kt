/*
 * BaseBean response whose nullable data holds two reason lists: wsdh of NotReceiveGoods and ysdh
 * of HaveReceivedGoods, each entry a value and an id string.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class ReturnReasonsBean : BaseBean() {


    var data: ReturnReasonsModel? = null

    class ReturnReasonsModel {

        var wsdh: ArrayList<NotReceiveGoods>? = null
        var ysdh: ArrayList<HaveReceivedGoods>? = null
    }

    class NotReceiveGoods {

        var value = ""
        var id = ""
    }

    /**
     * This class has the same shape as NotReceiveGoods, and the separate types only tell the two
     * lists apart.
     */
    class HaveReceivedGoods {

        var value = ""
        var id = ""
    }
}
