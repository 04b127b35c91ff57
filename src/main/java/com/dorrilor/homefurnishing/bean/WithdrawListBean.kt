/*
 * Withdrawal list reply; each Serializable entry carries type, price, time and value as strings.
 */
package com.dorrilor.homefurnishing.bean

import java.io.Serializable

/**
 * Function：提现列表
 */
class WithdrawListBean : BaseBean() {
    var data: ArrayList<WithdrawListModel>? = null

    class WithdrawListModel : Serializable {
        var type = ""
        var price = ""
        var time = ""
        var value = ""
    }
}
