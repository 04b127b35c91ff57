/*
 * Commission response with two Float totals, total and MTotal, each 0 by default.
 */
package com.dorrilor.homefurnishing.bean

class CommissionBean : BaseBean() {

    var data: CommissionModel? = null

    class CommissionModel {
        var total: Float = 0f
        var MTotal: Float = 0f
    }
}
