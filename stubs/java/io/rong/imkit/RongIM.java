// Stand-in for the chat SDK (IMKit), which no registry serves here: one user's private text chats kept in memory in this process.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RongIM {
    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    private static final RongIM INSTANCE = new RongIM();
    private static Context appContext;
    private static UserInfoProvider provider;
    private static boolean cacheProvided;
    private static RongIMClient.ConnectionStatusListener statusListener;
    private static RongIMClient.OnReceiveMessageWrapperListener receiveListener;
    private static String userId;
    private final Map<String, UserInfo> users = new HashMap<>();
    /**
     * Conversations live only in this map, keyed by user id, so they are lost when the process
     * ends, unlike the SDK, which keeps them in a local database.
     */
    private final Map<String, LinkedHashMap<String, Conversation>> stores = new HashMap<>();

    public static RongIM getInstance() {
        return INSTANCE;
    }

    /**
     * The app key is ignored here, unlike the SDK, which needs it to reach the app's service.
     */
    public static void init(Context context, String appKey) {
        appContext = context.getApplicationContext();
    }

    /** The token stands for the user: an empty one is refused, any other connects at once. */
    public static void connect(String token, RongIMClient.ConnectCallbackEx callback) {
        // The callbacks run inside this call on the caller's thread, unlike the SDK, which answers
        // later after reaching its server.
        if (token == null || token.isEmpty()) {
            callback.onTokenIncorrect();
            return;
        }
        userId = token;
        callback.OnDatabaseOpened(RongIMClient.DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
        callback.onSuccess(userId);
        if (statusListener != null) statusListener.onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
    }

    public static void setUserInfoProvider(UserInfoProvider userInfoProvider, Boolean isCacheUserInfo) {
        provider = userInfoProvider;
        cacheProvided = Boolean.TRUE.equals(isCacheUserInfo);
    }

    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener) {
        statusListener = listener;
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageWrapperListener listener) {
        receiveListener = listener;
    }

    public void refreshUserInfoCache(UserInfo info) {
        users.put(info.getUserId(), info);
    }

    public void logout() {
        userId = null;
    }

    public void getConversationList(RongIMClient.ResultCallback<List<Conversation>> callback) {
        if (userId == null) callback.onError(RongIMClient.ErrorCode.NOT_CONNECTED);
        else callback.onSuccess(conversations());
    }

    /** Stores the message in its conversation; one sent to the user's own id is also received. */
    public void sendMessage(Message message, String pushContent, String pushData, IRongCallback.ISendMessageCallback callback) {
        // Push content and push data are ignored here, unlike the SDK, which uses them for push
        // notices.
        if (userId == null) {
            callback.onError(message, RongIMClient.ErrorCode.NOT_CONNECTED);
            return;
        }
        message.setSenderUserId(userId);
        callback.onAttached(message);
        Conversation c = store().remove(message.getTargetId());
        if (c == null) c = new Conversation(message.getTargetId());
        c.getMessages().add(message);
        store().put(c.getTargetId(), c);
        callback.onSuccess(message);
        if (userId.equals(message.getTargetId()) && receiveListener != null) receiveListener.onReceived(message, 0, false, false);
    }

    /** Only private chats exist, so the types map is not read. */
    public void startConversationList(Context context, Map<String, Boolean> supportedConversation) {
        start(context, new Intent(appContext, ConversationListActivity.class));
    }

    /** Opens the app's activity that handles rong://{package}/conversation/private?targetId=..&title=.. */
    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title, Bundle bundle) {
        Uri uri = Uri.parse("rong://" + appContext.getPackageName() + "/conversation/" + type.name().toLowerCase())
                .buildUpon().appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build();
        start(context, new Intent(Intent.ACTION_VIEW, uri).setPackage(appContext.getPackageName()));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        (context == null ? appContext : context).startActivity(intent);
    }

    private LinkedHashMap<String, Conversation> store() {
        LinkedHashMap<String, Conversation> s = stores.get(userId);
        if (s == null) stores.put(userId, s = new LinkedHashMap<>());
        return s;
    }

    /** The connected user's conversations, latest first. */
    List<Conversation> conversations() {
        List<Conversation> list = new ArrayList<>(store().values());
        Collections.reverse(list);
        return list;
    }

    public List<Message> messages(String targetId) {
        Conversation c = store().get(targetId);
        return c == null ? Collections.<Message>emptyList() : c.getMessages();
    }

    /** The name from the cache or the app's provider, else the id. */
    public String nameOf(String id) {
        UserInfo u = users.get(id);
        if (u == null && provider != null && (u = provider.getUserInfo(id)) != null && cacheProvided) users.put(id, u);
        return u == null || u.getName() == null ? id : u.getName();
    }

    public String line(Message m) {
        return nameOf(m.getSenderUserId()) + ": " + (m.getContent() instanceof TextMessage ? ((TextMessage) m.getContent()).getContent() : "");
    }
}
