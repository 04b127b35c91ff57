// Stand-in for the chat SDK's user info: id and name (the portrait is not shown).
package io.rong.imlib.model;

import android.net.Uri;

public class UserInfo {
    private final String userId, name;

    public UserInfo(String userId, String name, Uri portraitUri) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
