/*
 * Callbacks that LikeButton makes after a tap has already flipped its state.
 */
package com.dorrilor.homefurnishing.view.likebutton;

public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
