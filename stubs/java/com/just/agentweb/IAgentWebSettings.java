// Stand-in for AgentWeb's IAgentWebSettings (com.just.agentweb, which no registry serves).
package com.just.agentweb;

import android.webkit.WebSettings;

public interface IAgentWebSettings<T extends WebSettings> {
    T getWebSettings();
}
