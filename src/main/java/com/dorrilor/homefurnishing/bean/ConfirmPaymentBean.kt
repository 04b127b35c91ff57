/*
 * Carries one nullable confirmation model that holds two Boolean flags, both false by default, and
 * lotteryId.
 */
package com.dorrilor.homefurnishing.bean

class ConfirmPaymentBean : BaseBean() {
    var data: ConfirmPaymentModel? = null

    class ConfirmPaymentModel {
        var lottery: Boolean = false
        var msg: Boolean = false
        var lotteryId: String = ""
    }
}
