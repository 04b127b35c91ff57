/*
 * Address list response: BaseBean status and message, plus a nullable list whose strings default
 * to empty and whose integer isIndex defaults to 0.
 */
package com.dorrilor.homefurnishing.bean

import java.util.ArrayList

class AddressListBean : BaseBean() {

    var data: ArrayList<AddressListModel>? = null

    class AddressListModel {
        var name: String = ""
        var user: String = ""
        var id: String = ""
        var address: String = ""
        var phone: String =""
        var isIndex: Int = 0
    }
}
