// Stand-in for okhttputils' StringCallback (com.zhy.http.okhttp, which no registry serves): called on the main thread.
package com.zhy.http.okhttp.callback;

public abstract class StringCallback {
    public abstract void onResponse(String response, int id);

    public abstract void onError(okhttp3.Call call, Exception e, int id);
}
