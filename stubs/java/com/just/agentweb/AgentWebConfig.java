// Stand-in for AgentWeb's AgentWebConfig (com.just.agentweb, which no registry serves).
package com.just.agentweb;

import android.content.Context;
import android.webkit.WebView;

public final class AgentWebConfig {
    /** Clears the app's WebView disk cache. */
    public static void clearDiskCache(Context context) {
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.destroy();
    }
}
