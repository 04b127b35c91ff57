/*
 * Shows a heart glyph whose colour follows the liked flag. A tap flips the flag first, then calls
 * liked or unLiked on the listener according to the new state. setLiked only recolours and does
 * not notify, so code can set a starting state silently.
 */
package com.dorrilor.homefurnishing.view.likebutton;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A heart that a tap turns on (red) or off (grey), telling the listener which.
 */
public class LikeButton extends TextView {
    private boolean liked;
    private OnLikeListener listener;

    public LikeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("\u2665");
        setTextSize(22);
        setGravity(Gravity.CENTER);
        // Gives the unliked colour from the start; the listener is still null here.
        setLiked(false);
        setOnClickListener(v -> {
            setLiked(!liked);
            if (listener != null) {
                if (liked) listener.liked(this);
                else listener.unLiked(this);
            }
        });
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
        setTextColor(liked ? Color.parseColor("#F23030") : Color.parseColor("#BBBBBB"));
    }

    public void setOnLikeListener(OnLikeListener listener) {
        this.listener = listener;
    }
}
