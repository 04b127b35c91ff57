/*
 * A StringCallback that does nothing with either the response body or a failure.
 */
package com.dorrilor.homefurnishing.activity

import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call

class NoOpStringCallback : StringCallback() {
    override fun onResponse(response: String?, id: Int) {

    }

    override fun onError(call: Call?, e: Exception?, id: Int) {

    }
}
