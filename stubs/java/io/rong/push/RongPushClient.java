// Stand-in for the chat SDK's push client: there is no push service here, it only keeps the config.
package io.rong.push;

import io.rong.push.pushconfig.PushConfig;

public class RongPushClient {
    static PushConfig config;

    public static void setPushConfig(PushConfig pushConfig) {
        config = pushConfig;
    }
}
