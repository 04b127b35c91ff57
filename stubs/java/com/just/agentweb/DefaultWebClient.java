// Stand-in for AgentWeb's DefaultWebClient (com.just.agentweb, which no registry serves): only its setting; AgentWeb never opens other apps.
package com.just.agentweb;

public class DefaultWebClient {
    public enum OpenOtherPageWays { DISALLOW }
}
