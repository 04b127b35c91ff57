/*
 * Handles the reply to the delete-favorite request that StoreAty sends. The body is parsed with
 * the shared Gson instance into a SingleDataBean, and the code checks for status 200 and a data
 * value of "true".
 */
package com.dorrilor.homefurnishing.activity

import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.zhy.http.okhttp.callback.StringCallback


import okhttp3.Call
import unnamed.GsonHelper

class DeleteCollectCallback : StringCallback() {
    override fun onResponse(response: String?, id: Int) {
        val response = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
        if (response.status == 200) {
            if (response.data == "true") {
            } else {
            }
        }
    }

    override fun onError(call: Call?, e: Exception?, id: Int) {
        e.toString()
    }
}
