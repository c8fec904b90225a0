package com.tormelin.moboshort.ui.widget.likebotton

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * A like toggle: a tap asks the listener to like (when not liked) or to unlike; the listener sets
 * [isLiked], which the button then shows (filled red when liked, grey when not).
 */
class LikeButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private var onLikeListener: OnLikeListener? = null

    var isLiked: Boolean = false
        set(value) {
            field = value
            showState()
        }

    init {
        showState()
        setOnClickListener {
            if (isLiked) onLikeListener?.onLikeCancelled(this) else onLikeListener?.onLikeSelected(this)
        }
    }

    fun setOnLikeListener(listener: OnLikeListener?) {
        onLikeListener = listener
    }

    private fun showState() {
        setImageDrawable(GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(if (isLiked) Color.parseColor("#ef3555") else Color.parseColor("#80ffffff"))
        })
        isSelected = isLiked
    }
}
