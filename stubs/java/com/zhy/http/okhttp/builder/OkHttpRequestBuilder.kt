// Stand-in for okhttputils' request builders and RequestCall (com.zhy.http.okhttp, which no registry serves), sent through okhttp3.
package com.zhy.http.okhttp.builder

import android.os.Handler
import android.os.Looper
import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.StringCallback
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

typealias GetBuilder = OkHttpRequestBuilder

class OkHttpRequestBuilder(private val method: String) {
    private var url = ""
    private val params = LinkedHashMap<String, String>()
    private var content: String? = null
    private var mediaType: MediaType? = null
    private var body: RequestBody? = null

    fun url(url: String) = apply { this.url = url }
    fun addParams(key: String, value: String?) = apply { params[key] = value.toString() }
    fun content(content: String) = apply { this.content = content }
    fun mediaType(mediaType: MediaType?) = apply { this.mediaType = mediaType }
    fun requestBody(body: RequestBody) = apply { this.body = body }

    fun build(): RequestCall {
        val request = Request.Builder()
        if (method == "GET") {
            // GET params go in the query, the others' in a form body
            request.url(url.toHttpUrl().newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build())
        } else {
            val form = FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()
            request.url(url).method(method, body ?: content?.toRequestBody(mediaType) ?: form.takeIf { method != "DELETE" || params.isNotEmpty() })
        }
        return RequestCall(request.build())
    }
}

/**
 * Callbacks always get 0 as the id, unlike the library, whose builders take an id() call and pass
 * that value on.
 */
class RequestCall(private val request: Request) {
    /** Sends the request; the callback runs on the main thread with the body text, or the failure. */
    fun execute(callback: StringCallback) {
        val main = Handler(Looper.getMainLooper())
        OkHttpUtils.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { callback.onError(call, e, 0) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    val text = response.use { it.body!!.string() }
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}: $text")
                    main.post { callback.onResponse(text, 0) }
                } catch (e: IOException) {
                    onFailure(call, e)
                }
            }
        })
    }
}
