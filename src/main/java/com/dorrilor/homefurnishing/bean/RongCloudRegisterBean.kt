/*
 * Reply of the chat registration request; LoginReceiver reads data.token from it to connect.
 */
package com.dorrilor.homefurnishing.bean

/**
 * Function：融云服务器注册
 */
class RongCloudRegisterBean : BaseBean() {
    var data: RongCloudRegisterModel? = null

    class RongCloudRegisterModel {
        var code = ""
        var token = ""
        var userId = ""
    }
}
