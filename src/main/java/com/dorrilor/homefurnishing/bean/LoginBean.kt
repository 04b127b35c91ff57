/*
 * Holds one nullable user model with two Int fields, isUsed and type, and six String fields.
 */
package com.dorrilor.homefurnishing.bean

/**
 * 登录以后返回数据
 */
class LoginBean : BaseBean() {

    var data: LoginModel? = null

    class LoginModel {
        var isUsed: Int = 0
        var type: Int = 0
        var id: String = ""
        var nickname: String = ""
        var phone: String = ""
        /**
         * 联盟商户名称
         */
        var cpName: String = ""
        /**
         * 联盟商户地址
         */
        var cpAddress: String = ""
        /**
         * Kept as a String rather than a date type.
         */
        var createDate: String = ""
    }
}
