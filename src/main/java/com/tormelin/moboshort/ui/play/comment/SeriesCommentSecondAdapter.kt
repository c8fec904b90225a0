/*
 * Binds the replies under a series comment into list rows, drawing avatar, name, time, text, the
 * owner and reply-target tags, and like state from each CommentReplyDataEntity. The expand state
 * of long reply text lives on the entity rather than the holder. Each bind attaches a listener to
 * the content view that stores isReplyContentExpendable on the item and then calls
 * updateContentExpand. updateContentExpand reads that flag together with isReplyContentExpended to
 * choose how the text and its expand icon are shown.
 */
package com.tormelin.moboshort.ui.play.comment

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.imageloader.loadImage
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.CommentReplyDataEntity
import com.tormelin.moboshort.ui.play.widget.CommentTextView
import com.tormelin.moboshort.util.AppBizUtil

class SeriesCommentSecondAdapter : BaseQuickAdapter<CommentReplyDataEntity, QuickViewHolder>() {
    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.play_page_series_comment_second_list_item, parent)
    }

    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        item: CommentReplyDataEntity?
    ) {
        // A null item returns early, so the recycled row keeps whatever the previous bind left in
        // its views.
        val data = item ?: return

        val avatarView = holder.getView<ImageView>(R.id.avatarView)
        val accountNameView = holder.getView<TextView>(R.id.accountNameView)
        val commentContentView = holder.getView<CommentTextView>(R.id.commentContentView)
        val createTimeView = holder.getView<TextView>(R.id.createTimeView)
        val disLikeOrDeleteView = holder.getView<ImageView>(R.id.disLikeOrDeleteView)
        val meTextView = holder.getView<TextView>(R.id.meTextView)
        val replyToView = holder.getView<ImageView>(R.id.replyToView)
        val accountNameToView = holder.getView<TextView>(R.id.accountNameToView)
        val meToTextView = holder.getView<TextView>(R.id.meToTextView)
        val likeCountTextView = holder.getView<TextView>(R.id.likeCountTextView)
        val likeCountImageView = holder.getView<ImageView>(R.id.likeCountImageView)

        avatarView.loadImage(data.avatar, R.drawable.ic_default_user_header)
        accountNameView.text = data.accountName
        createTimeView.text = AppBizUtil.formatTime(data.createTimestamp)
        commentContentView.text = data.content
        // The line limit is set before the listener is attached; the listener is what later
        // reports whether the text can expand.
        commentContentView.setOriginMaxLines(3)
        // A new listener replaces the old one on every bind, so callbacks always write to the item
        // currently shown in this row rather than to a recycled one.
        commentContentView.setOnExpandableListener(object :
            CommentTextView.OnExpandableListener {
            override fun onExpandableChanged(isExpandable: Boolean) {
                // Storing the flag on the item lets the expand icon be restored when the row is
                // rebound after scrolling.
                data.isReplyContentExpendable = isExpandable
                updateContentExpand(holder, data)
            }
        })
        // Replies from the signed-in account get the "me" tag and a delete icon; all others hide
        // the tag and show a dislike icon.
        if (data.me) {
            meTextView.makeVisible()
            disLikeOrDeleteView.setImageResource(R.drawable.ic_play_comment_dialog_delete)
        } else {
            meTextView.setGone()
            disLikeOrDeleteView.setImageResource(R.drawable.ic_play_comment_dialog_dislike)
        }

        // A null or empty target name means the reply has no target, so the arrow, target name and
        // target "me" tag are all hidden together.
        if (data.toAccountName.isNullOrEmpty()) {
            replyToView.setGone()
            accountNameToView.setGone()
            meToTextView.setGone()
        } else {
            replyToView.makeVisible()
            replyToView.setImageResource(R.drawable.ic_play_comment_dialog_reply_to)
            accountNameToView.makeVisible()
            accountNameToView.text = data.toAccountName
            // The "me" tag beside the target shows when the reply answers the signed-in account.
            if (CDAccountManager.userInfo.id == data.toAccountId
            ) {
                meToTextView.makeVisible()
            } else {
                meToTextView.setGone()
            }
        }
        if (data.like) {
            likeCountImageView.setImageResource(R.drawable.ic_play_comment_dialog_like_selected)
        } else {
            likeCountImageView.setImageResource(R.drawable.ic_play_comment_dialog_like_normal)
        }
        // The count is passed through AppBizUtil.formatCount rather than shown raw.
        likeCountTextView.text = AppBizUtil.formatCount(data.likeCount)
    }

    /**
     * Picks one of three states from the item's two flags: expandable and expanded shows the full
     * text and hides the icon; expandable but not expanded collapses the text and shows the expand
     * icon; not expandable hides the icon. It only reads isReplyContentExpended and never changes
     * it.
     */
    fun updateContentExpand(holder: QuickViewHolder, item: CommentReplyDataEntity?) {
        item?.also { data ->
            val commentContentView = holder.getView<CommentTextView>(R.id.commentContentView)
            val commentContentExpandView =
                holder.getView<ImageView>(R.id.commentContentExpandView)
            if (data.isReplyContentExpendable) {
                if (data.isReplyContentExpended) {
                    commentContentView.expand()
                    commentContentExpandView.setGone()
                } else {
                    commentContentView.collapse()
                    commentContentExpandView.setImageResource(R.drawable.ic_play_comment_dialog_expended_content)
                    commentContentExpandView.makeVisible()
                }
            } else {
                commentContentExpandView.setGone()
            }
        }
    }
}
