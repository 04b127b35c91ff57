/*
 * BaseBean response whose nullable data holds an integer code, a user name, a portrait string and
 * a creation time string.
 */
package com.dorrilor.homefurnishing.bean

class RCUserInfoBean : BaseBean() {

    var data: RCUserInfoModel? = null

    class RCUserInfoModel {

        var code = 0
        var userName = ""
        var userPortrait = ""
        var createTime = ""
    }

}
