/*
 * Models an order-detail response: a BaseBean wrapper whose nullable data groups a top entry, a
 * delivery address, a goods list, order info, a price and a bottom phone. Each goods entry can
 * carry a RongCloud record with an id, an image and a nickname. The nested classes are mutable
 * holders with empty-string or zero defaults. The nullable fields stay null until assigned, so
 * readers must check them before use.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class OrderDetailsBean : BaseBean() {

    var data: OrderDetailsModel? = null

    class OrderDetailsModel {

        var address: OrderDetailsAddress? = null
        var bottom_phone = ""
        var goods: ArrayList<OrderDetailsGoods>? = null
        var info: OrderDetailsInfo? = null
        var price = ""
        var top: OrderDetailsTop? = null
    }

    class OrderDetailsTop {

        var key = ""
        var type = 0
        var value = ""
    }

    class OrderDetailsAddress {

        var address = ""
        var addressId = ""
        var peopleName = ""
        var phone = ""
    }

    class OrderDetailsGoods {

        var goodsId = ""
        var goodsimg = ""
        var goodsname = ""
        var goodsNumber = ""
        var money = ""
        var shopid = ""
        var shopimg = ""
        var shopname = ""
        var ry: RongCloud? = null
    }

    class OrderDetailsInfo {

        var creatTime = ""
        var endTime = ""
        var orderCode = ""
        var payTime = ""
        /**
         * payType is an Int here, while OrderListBean keeps its payType as a String.
         */
        var payType = 0
    }

    class RongCloud {

        var id = ""
        var img = ""
        var nickname = ""
    }
}
