/*
 * Parses the answer to the cart deletion request as SingleDataBean and checks for status 200 with
 * data true, taking no further action in either case.
 */
package com.dorrilor.homefurnishing.activity

import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.zhy.http.okhttp.callback.StringCallback


import okhttp3.Call
import unnamed.GsonHelper

class DeleteCartCallback : StringCallback() {
    override fun onResponse(response: String?, id: Int) {
        val bean = GsonHelper.instance.gson.fromJson<SingleDataBean>(response, SingleDataBean::class.java)
        if (bean.status == 200) {
            if (bean.data == "true") {
                //购物车中的商品删除成功
            }
        }
    }

    override fun onError(call: Call?, e: Exception?, id: Int) {
        e.toString()
    }
}
