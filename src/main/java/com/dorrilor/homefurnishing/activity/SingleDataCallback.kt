/*
 * Parses the response body as a SingleDataBean and tests whether status is 200 and data is exactly
 * the string "true"; neither outcome changes any state.
 */
package com.dorrilor.homefurnishing.activity

import com.dorrilor.homefurnishing.bean.SingleDataBean
import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call
import unnamed.GsonHelper

class SingleDataCallback : StringCallback() {
    override fun onResponse(response: String?, id: Int) {
        val bean  = GsonHelper.instance.gson.fromJson(response, SingleDataBean::class.java)
        if(bean.status==200){
            if(bean.data=="true"){
            }
        }
    }

    override fun onError(call: Call?, e: Exception?, id: Int) {
        e.toString()
    }
}
