/*
 * Binds a list of top-level comments where each row holds a nested vertical RecyclerView of
 * replies driven by its own SeriesCommentSecondAdapter. A full bind fills author, time, text, like
 * state and the reply block. A payload bind reads a CommentAdapterPayload and refreshes only the
 * like state or the reply block. Reply clicks are passed out through OnCommentOrReplyListener with
 * both the comment position and the reply position, except content expansion, which is flagged on
 * the reply entity and redrawn in place. A null listener silently drops those clicks.
 */
package com.tormelin.moboshort.ui.play.comment

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.imageloader.loadImage
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setGone
import com.tormelin.moboshort.model.CommentAdapterPayload
import com.tormelin.moboshort.model.CommentDataEntity
import com.tormelin.moboshort.model.CommentReplyDataEntity
import com.tormelin.moboshort.model.SeriesCommentType
import com.tormelin.moboshort.ui.play.widget.CommentTextView
import com.tormelin.moboshort.util.AppBizUtil

/**
 * 剧评适配器，展示主评论列表及每条评论下展开的回复列表
 */
class SeriesCommentAdapter : BaseQuickAdapter<CommentDataEntity, QuickViewHolder>() {

    /**
     * Shared by every nested reply RecyclerView, so reply item views can be reused across comment
     * rows instead of each row keeping its own pool.
     */
    private val recycledViewPool = RecyclerView.RecycledViewPool()
    /**
     * Receives reply, reply-like and delete/report events; stays null until
     * setOnCommentOrReplyListener is called.
     */
    private var onCommentOrReplyListener: OnCommentOrReplyListener? = null

    /** 评论或主评论下回复的回调 */
    interface OnCommentOrReplyListener {
        /**
         * position is the outer comment index; secondPosition is the index inside that comment's
         * reply list.
         */
        fun onReply(position: Int, secondPosition: Int, replyEntity: CommentReplyDataEntity)
        fun onReplyLike(position: Int, secondPosition: Int, replyEntity: CommentReplyDataEntity)
        fun onDeleteOrReportReply(position: Int, secondPosition: Int, replyEntity: CommentReplyDataEntity)
    }

    fun setOnCommentOrReplyListener(listener: OnCommentOrReplyListener) {
        onCommentOrReplyListener = listener
    }

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(R.layout.play_page_series_comment_list_item, parent)
    }

    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        item: CommentDataEntity?,
        payloads: List<Any>
    ) {
        // Only partial updates are handled here; a missing item or an empty payload list leaves
        // the views as they are.
        if (item == null || payloads.isEmpty()) {
            return
        }
        // Only the first payload is read, and anything that is not a CommentAdapterPayload is
        // ignored.
        val payload = payloads[0] as? CommentAdapterPayload<*> ?: return
        when (payload.type) {
            SeriesCommentType.COMMENT_OR_REPLY_LIKE -> {
                // Redraws the comment's own like icon and count before the tapped reply row.
                bindCommentLikeState(holder, item)
                // With no click item in the payload, no reply row is refreshed.
                payload.clickItem?.let { click ->
                    refreshReplyLikeState(holder, position, click.secondPosition, item)
                }
            }
            // Expanding, deleting/reporting and adding replies all rebind the whole reply block,
            // including the expand-replies label under it.
            SeriesCommentType.EXPANDED_REPLY_LIST -> {
                bindReplyList(holder, position, item)
            }

            SeriesCommentType.DELETE_OR_REPORT_REPLY -> {
                bindReplyList(holder, position, item)
            }

            SeriesCommentType.ADD_REPLY -> {
                bindReplyList(holder, position, item)
            }
        }
    }

    override fun onBindViewHolder(holder: QuickViewHolder, @SuppressLint("RecyclerView") position: Int, item: CommentDataEntity?) {
        item ?: return
        val topLineView = holder.getView<View>(R.id.topLineView)
        val avatarView = holder.getView<ImageView>(R.id.avatarView)
        val accountNameView = holder.getView<TextView>(R.id.accountNameView)
        val commentContentView = holder.getView<CommentTextView>(R.id.commentContentView)
        val createTimeView = holder.getView<TextView>(R.id.createTimeView)
        val disLikeOrDeleteView = holder.getView<ImageView>(R.id.disLikeOrDeleteView)
        val meTextView = holder.getView<TextView>(R.id.meTextView)
        // The divider above a row is hidden only for the first comment.
        if (position == 0) {
            topLineView.setGone()
        } else {
            topLineView.makeVisible()
        }
        avatarView.loadImage(item.avatar, R.drawable.ic_default_user_header)
        accountNameView.text = item.accountName
        createTimeView.text = AppBizUtil.formatTime(item.createTimestamp)
        commentContentView.text = item.content
        commentContentView.setOriginMaxLines(3)
        // The text view reports whether its text can expand; the flag is stored on the item and
        // the expand icon is redrawn from it.
        commentContentView.setOnExpandableListener(object : CommentTextView.OnExpandableListener {
            override fun onExpandableChanged(expandable: Boolean) {
                item.isReplyContentExpendable = expandable
                bindCommentContent(holder, item)
            }

        })
        // The same icon means delete on the user's own comments and dislike on other people's,
        // switched by item.me.
        if (item.me) {
            meTextView.makeVisible()
            disLikeOrDeleteView.setImageResource(R.drawable.ic_play_comment_dialog_delete)
        } else {
            meTextView.setGone()
            disLikeOrDeleteView.setImageResource(R.drawable.ic_play_comment_dialog_dislike)
        }
        bindCommentLikeState(holder, item)
        // The reply list is bound last because it also sets the expand-replies label.
        bindReplyList(holder, position, item)
    }

    private fun bindCommentContent(holder: QuickViewHolder, item: CommentDataEntity) {
        val contentView = holder.getView<CommentTextView>(R.id.commentContentView)
        val expandView = holder.getView<ImageView>(R.id.commentContentExpandView)
        // Content that cannot expand gets no icon; expandable content shows the icon while
        // collapsed and hides it once isReplyContentExpended is true.
        if (item.isReplyContentExpendable) {
            if (item.isReplyContentExpended) {
                contentView.expand()
                expandView.setGone()
            } else {
                contentView.collapse()
                expandView.setImageResource(R.drawable.ic_play_comment_dialog_expended_content)
                expandView.makeVisible()
            }
        } else {
            expandView.setGone()
        }
    }

    private fun bindReplyList(holder: QuickViewHolder, position: Int, item: CommentDataEntity) {
        val replyRecyclerView = holder.getView<RecyclerView>(R.id.commentReplyRecyclerView)
        if (!item.replyList.isNullOrEmpty()) {
            replyRecyclerView.makeVisible()
            // Attaching the shared pool on every bind lets this row's reply views come from, and
            // return to, the pool used by all rows.
            replyRecyclerView.setRecycledViewPool(recycledViewPool)
            val replyAdapter = replyRecyclerView.adapter as? SeriesCommentSecondAdapter
            // The reply adapter and its click listeners are created only when the row view has
            // none, then reused on later binds.
            if (replyAdapter == null) {
                val adapter = SeriesCommentSecondAdapter()
                // Listeners read holder.bindingAdapterPosition at click time rather than capturing
                // position, so the outer index stays right after rows above are inserted or
                // removed. A tap on the row and a tap on replyView both report onReply.
                adapter.setOnItemClickListener { _, _, secondPosition ->
                    adapter.getItem(secondPosition)?.let { replyEntity ->
                        onCommentOrReplyListener?.onReply(holder.bindingAdapterPosition, secondPosition, replyEntity)
                    }
                }
                adapter.addOnItemChildClickListener(R.id.replyView) { _, _, secondPosition ->
                    adapter.getItem(secondPosition)?.let { replyEntity ->
                        onCommentOrReplyListener?.onReply(holder.bindingAdapterPosition, secondPosition, replyEntity)
                    }
                }
                // Expanding a reply's text is handled locally: the entity is flagged and only that
                // reply row is redrawn, with no callback to the listener.
                adapter.addOnItemChildClickListener(R.id.commentContentExpandView) { clickedAdapter, _, secondPosition ->
                    adapter.getItem(secondPosition)?.let { replyEntity ->
                        replyEntity.isReplyContentExpended = true
                        clickedAdapter.notifyItemChanged(secondPosition)
                    }
                }
                adapter.addOnItemChildClickListener(R.id.likeCountImageView) { _, _, secondPosition ->
                    adapter.getItem(secondPosition)?.let { replyEntity ->
                        onCommentOrReplyListener?.onReplyLike(holder.bindingAdapterPosition, secondPosition, replyEntity)
                    }
                }
                adapter.addOnItemChildClickListener(R.id.disLikeOrDeleteView) { _, _, secondPosition ->
                    adapter.getItem(secondPosition)?.let { replyEntity ->
                        onCommentOrReplyListener?.onDeleteOrReportReply(holder.bindingAdapterPosition, secondPosition, replyEntity)
                    }
                }
                replyRecyclerView.layoutManager = LinearLayoutManager(replyRecyclerView.context, RecyclerView.VERTICAL, false)
                replyRecyclerView.adapter = adapter
                // With no item animator, notifyItemChanged on a reply redraws it without a change
                // animation.
                replyRecyclerView.itemAnimator = null
                adapter.submitList(item.replyList)
            } else {
                // A reused adapter gets the new list and a full redraw, and the reply list scrolls
                // back to its first entry.
                replyAdapter.submitList(item.replyList)
                replyAdapter.notifyDataSetChanged()
                replyRecyclerView.smoothScrollToPosition(0)
            }
        } else {
            // Detaching the adapter means the next bind that has replies builds a fresh adapter
            // and a fresh set of listeners.
            replyRecyclerView.setGone()
            replyRecyclerView.adapter = null
        }
        bindExpandedReplyText(holder, position, item)
    }

    private fun bindExpandedReplyText(holder: QuickViewHolder, position: Int, item: CommentDataEntity) {
        val expandedView = holder.getView<TextView>(R.id.commentReplyListExpandedView)
        // The label shows when replies exist, either loaded or counted, and fewer are loaded than
        // replyCount. For example, replyCount 5 with 2 loaded on page 0 shows the expand-replies
        // string with "3". Once currentReplyListPage is above 0 it switches to the "more" text,
        // and with 5 of 5 loaded it is cleared and hidden.
        if ((!item.replyList.isNullOrEmpty() || item.replyCount > 0) && (item.replyList.isNullOrEmpty() || item.replyList.size < item.replyCount)) {
            if (item.currentReplyListPage <= 0) {
                expandedView.text = AppBizUtil.getFormattedString(context, R.string.comment_expand_replies, (item.replyCount - item.replyList.size).toString())
            } else {
                expandedView.setText(R.string.comment_expand_more)
            }

            expandedView.makeVisible()
        } else {
            expandedView.text = ""
            expandedView.setGone()
        }
    }


    /**
     * Used by both full and payload binds, so a like toggle updates the icon and the formatted
     * count without rebinding the whole row.
     */
    private fun bindCommentLikeState(holder: QuickViewHolder, item: CommentDataEntity) {
        val likeCountImageView = holder.getView<ImageView>(R.id.likeCountImageView)
        if (item.like) {
            likeCountImageView.setImageResource(R.drawable.ic_play_comment_dialog_like_selected)
        } else {
            likeCountImageView.setImageResource(R.drawable.ic_play_comment_dialog_like_normal)
        }
        holder.getView<TextView>(R.id.likeCountTextView).text = AppBizUtil.formatCount(item.likeCount)
    }

    /** 刷新某条回复的点赞状态（payload 模式下仅更新指定项） */
    private fun refreshReplyLikeState(holder: QuickViewHolder, position: Int, secondPosition: Int, item: CommentDataEntity) {
        val replyRecyclerView = holder.getView<RecyclerView>(R.id.commentReplyRecyclerView)
        val replyAdapter = replyRecyclerView.adapter as? SeriesCommentSecondAdapter
        // Only the reply at secondPosition is redrawn; if the row has no reply adapter attached,
        // nothing happens.
        replyAdapter?.notifyItemChanged(secondPosition)
    }
}
