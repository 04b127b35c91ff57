/*
 * A StringCallback that ignores the response body and, on failure, only converts the exception to
 * a string.
 */
package com.dorrilor.homefurnishing.activity

import com.zhy.http.okhttp.callback.StringCallback
import okhttp3.Call

class SilentStringCallback : StringCallback() {
    override fun onError(call: Call?, e: Exception?, id: Int) {
        e.toString()
    }

    override fun onResponse(response: String?, id: Int) {
    }
}
