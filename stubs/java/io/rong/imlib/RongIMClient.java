// Stand-in for the chat SDK's IMLib client types (callbacks, codes, statuses); no registry serves the SDK here.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {
    /**
     * One code only, unlike the SDK's ErrorCode, which lists many failures.
     */
    public enum ErrorCode { NOT_CONNECTED }

    public enum DatabaseOpenStatus { DATABASE_OPEN_SUCCESS }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallbackEx extends ResultCallback<String> {
        public abstract void onTokenIncorrect();

        public abstract void OnDatabaseOpened(DatabaseOpenStatus status);
    }

    public interface ConnectionStatusListener {
        enum ConnectionStatus { CONNECTED, KICKED_OFFLINE_BY_OTHER_CLIENT }

        void onChanged(ConnectionStatus status);
    }

    public abstract static class OnReceiveMessageWrapperListener {
        public abstract boolean onReceived(Message message, int left, boolean hasPackage, boolean offline);
    }
}
