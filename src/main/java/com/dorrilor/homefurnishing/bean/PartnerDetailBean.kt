/*
 * BaseBean response whose nullable data holds a partner summary with Float commission and price
 * totals, a month count, a people flag, a people list and payment records. The nested classes
 * implement Serializable so they can go through Java serialization, but the outer bean does not.
 */
package com.dorrilor.homefurnishing.bean

import java.io.Serializable
import java.util.ArrayList

class PartnerDetailBean : BaseBean() {

    var data: DetailModel? = null

    class DetailModel : Serializable {

        var commissionTotal = 0f
        var month = 0
        var payMsg: ArrayList<PayMsgBean>? = null
        var people = false
        var peopleList: ArrayList<PeopleList>? = null
        var totalPrice = 0f
    }

    class PeopleList : Serializable {

        var img = ""
        var name = ""
        var user = 0
    }

    class PayMsgBean : Serializable {

        var commission = 0f
        var goodsImg = ""
        var goodsName = ""
        var nickname = ""
        var name = ""
        var shopImg = ""
        var paytime = ""
        var price = 0f
        var size = ""
        var id = 0
    }
}
