package com.tormelin.moboshort.ui.play.comment

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

/**
 * The comment input's root: with the window resizing above the soft keyboard, its height shrinks
 * when the keyboard shows and grows back when it hides, which it reports to
 * [onKeyBoardChangeListener] ([KEYBOARD_SHOW], [KEYBOARD_HIDE]).
 */
class KeyBoardLayout(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    var onKeyBoardChangeListener: OnKeyBoardChangeListener? = null

    private var keyboardShown = false

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (oldh == 0 || w != oldw) return
        // A change of more than a quarter of the height is the keyboard, not a line of text.
        val keyboardHeight = oldh - h
        if (keyboardHeight > oldh / 4 && !keyboardShown) {
            keyboardShown = true
            onKeyBoardChangeListener?.onKeyBoardChanged(KEYBOARD_SHOW)
        } else if (-keyboardHeight > h / 4 && keyboardShown) {
            keyboardShown = false
            onKeyBoardChangeListener?.onKeyBoardChanged(KEYBOARD_HIDE)
        }
    }

    interface OnKeyBoardChangeListener {
        fun onKeyBoardChanged(state: Int)
    }

    companion object {
        const val KEYBOARD_SHOW = -3
        const val KEYBOARD_HIDE = -2
    }
}
