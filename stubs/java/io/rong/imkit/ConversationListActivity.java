// Stand-in for the chat SDK's conversation list screen: one row per conversation (name and last message); a tap opens it.
package io.rong.imkit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import java.util.List;

public class ConversationListActivity extends Activity {
    private LinearLayout rows;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rows are rebuilt only on resume, unlike the SDK's list, which refreshes as messages
        // arrive.
        rows.removeAllViews();
        RongIM im = RongIM.getInstance();
        for (Conversation c : im.conversations()) {
            String name = im.nameOf(c.getTargetId());
            List<Message> m = c.getMessages();
            TextView row = new TextView(this);
            row.setPadding(32, 24, 32, 24);
            row.setText(name + "\n" + im.line(m.get(m.size() - 1)));
            row.setOnClickListener(v -> im.startConversation(this, Conversation.ConversationType.PRIVATE, c.getTargetId(), name, null));
            rows.addView(row);
        }
    }
}
