// Stand-in for the chat SDK's conversation screen: the messages with the target from the activity's data uri, an input and a send button.
package io.rong.imkit.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import io.rong.imkit.RongIM;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

public class ConversationFragment extends Fragment {
    private TextView list;
    private String targetId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Uri data = requireActivity().getIntent().getData();
        targetId = data == null ? null : data.getQueryParameter("targetId");
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(root.getContext());
        list = new TextView(root.getContext());
        list.setPadding(32, 24, 32, 24);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(root.getContext());
        EditText input = new EditText(root.getContext());
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(root.getContext());
        send.setText("发送");
        bar.addView(send);
        root.addView(bar);
        send.setOnClickListener(v -> {
            if (input.getText().length() == 0) return;
            Message m = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, TextMessage.obtain(input.getText().toString()));
            RongIM.getInstance().sendMessage(m, null, null, new IRongCallback.ISendMessageCallback() {
                public void onAttached(Message message) {}

                public void onSuccess(Message message) {
                    input.setText("");
                    show();
                }

                public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                    input.setError(errorCode.name());
                }
            });
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        show();
    }

    /**
     * The text is rebuilt only on resume and after a send, so messages that arrive meanwhile do
     * not appear, unlike the SDK's screen, which updates as they come.
     */
    private void show() {
        StringBuilder text = new StringBuilder();
        for (Message m : RongIM.getInstance().messages(targetId)) text.append(RongIM.getInstance().line(m)).append('\n');
        list.setText(text);
    }
}
