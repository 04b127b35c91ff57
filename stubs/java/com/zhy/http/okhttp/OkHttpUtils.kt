// Stand-in for okhttputils' OkHttpUtils (com.zhy.http.okhttp, which no registry serves): request builders over okhttp3.
package com.zhy.http.okhttp

import com.zhy.http.okhttp.builder.OkHttpRequestBuilder
import okhttp3.OkHttpClient

object OkHttpUtils {
    var client = OkHttpClient()
        private set

    @JvmStatic fun initClient(client: OkHttpClient) { this.client = client }
    @JvmStatic fun get() = OkHttpRequestBuilder("GET")
    @JvmStatic fun post() = OkHttpRequestBuilder("POST")
    @JvmStatic fun postString() = OkHttpRequestBuilder("POST")
    @JvmStatic fun put() = OkHttpRequestBuilder("PUT")
    @JvmStatic fun delete() = OkHttpRequestBuilder("DELETE")
}
