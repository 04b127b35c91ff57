/*
 * WeChat Pay reply: data.parameterMap holds the nonce, app id, timestamp, sign, prepay id and
 * partner id strings.
 */
package com.dorrilor.homefurnishing.bean

/**
 * Function：微信支付
 */
class WXPayBean : BaseBean() {
    var data: WXPayModel? = null

    class WXPayModel {
        var parameterMap: WXPayInfo? = null
    }

    class WXPayInfo {
        var noncestr = ""
        var appid = ""
        var timestamp = ""
        var sign = ""
        var prepayid = ""
        var partnerid = ""
    }
}
