/*
 * Asks the user to confirm deleting a comment or reply. On confirm it passes the id given to
 * newInstance to the registered OnCommentListener and then dismisses. newInstance sets the id and
 * theme flag directly on fields. onViewCreated wires both buttons to onClick and applies the light
 * palette when requested.
 */
package com.tormelin.moboshort.ui.play.comment

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.tormelin.component.architecture.BaseDialogFragment
import com.tormelin.moboshort.R
import com.tormelin.moboshort.ui.widget.RoundConstraintLayout

/**
 * 剧评/回复删除二次确认弹窗
 */
class SeriesCommentDeleteConfirmDialog : BaseDialogFragment(), View.OnClickListener {

    companion object {
        /**
         * lightTheme defaults to false, which keeps the layout's own colors.
         */
        fun newInstance(commentOrReplyId: Long, lightTheme: Boolean = false): SeriesCommentDeleteConfirmDialog {
            return SeriesCommentDeleteConfirmDialog().apply {
                commentId = commentOrReplyId
                this.lightTheme = lightTheme
            }
        }
    }

    /** 确认删除时通知宿主 */
    interface OnCommentListener {

        fun onConfirm(commentId: Long)
    }

    /**
     * Stays 0 unless newInstance sets it, and it is the value passed to onConfirm.
     */
    private var commentId: Long = 0
    private var listener: OnCommentListener? = null
    private var lightTheme: Boolean = false

    fun setListener(listener: OnCommentListener?) {
        this.listener = listener
    }

    override fun getLayoutResId(): Int {
        return R.layout.dialog_play_page_series_comment_delete
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val contentRootView = view.findViewById<RoundConstraintLayout>(R.id.contentRootView)
        val hintView = view.findViewById<TextView>(R.id.hintView)
        val cancelView = view.findViewById<TextView>(R.id.cancelView)
        val confirmView = view.findViewById<TextView>(R.id.confirmView)
        cancelView.setOnClickListener(this)
        confirmView.setOnClickListener(this)
        // The light theme overrides the background, hint text and button colors in code; otherwise
        // the layout's colors are used.
        if (lightTheme) {
            contentRootView.setBackgroundColor(Color.WHITE)
            hintView.setTextColor(Color.parseColor("#222222"))
            cancelView.setBackgroundColor(Color.parseColor("#bbbbbb"))
            confirmView.setBackgroundColor(Color.parseColor("#ef3555"))
        }
    }

    override fun onClick(v: View?) {
        // Cancel only dismisses. Confirm notifies the listener first and then dismisses, and with
        // no listener set it just dismisses.
        when(v?.id) {
            R.id.cancelView ->  dismiss()
            R.id.confirmView ->  {
                listener?.onConfirm(commentId)
                dismiss()
            }
        }
    }
}
