package com.tormelin.moboshort.ui.widget.likebotton

interface OnLikeListener {
    fun onLikeSelected(likeButton: LikeButton)
    fun onLikeCancelled(likeButton: LikeButton)
}
