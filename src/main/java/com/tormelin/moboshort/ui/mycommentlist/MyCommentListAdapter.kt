/*
 * Binds the user's comment summaries into list rows showing the series cover, comment text,
 * episode number and series name, time, reply count, and like state and count. A full bind fills
 * every view and then calls bindLikeCount, while a bind with the COMMENT_OR_REPLY_LIKE payload
 * calls only bindLikeCount, so a like change redraws just the icon and count. Entries of type 2
 * take their text, time, counts and like state from the first element of replyList. When that list
 * is null or empty, they show empty or zero values instead.
 */
package com.tormelin.moboshort.ui.mycommentlist

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.loadImage
import com.tormelin.moboshort.model.CommentSummaryDataEntity
import com.tormelin.moboshort.model.SeriesCommentType
import com.tormelin.moboshort.ui.widget.RoundCornerImageView
import com.tormelin.moboshort.util.AppBizUtil

class MyCommentListAdapter : BaseQuickAdapter<CommentSummaryDataEntity, QuickViewHolder>() {

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        return QuickViewHolder(
            R.layout.my_comment_list_item,
            parent
        )
    }

    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        item: CommentSummaryDataEntity?,
        payloads: List<Any>
    ) {
        // Only the first payload is checked, by identity against the enum constant, so any other
        // payload leaves the row as it was.
        if (payloads.isNotEmpty()) {
            val type = payloads[0]
            if (type === SeriesCommentType.COMMENT_OR_REPLY_LIKE) {
                bindLikeCount(holder, position, item)
            }
        }
    }

    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        item: CommentSummaryDataEntity?
    ) {
        // A null item returns before any view is set, so a recycled row keeps whatever it showed
        // before.
        item ?: return
        val commentContentView: TextView = holder.getView(R.id.commentContentView)
        val seriesCoverView: RoundCornerImageView =
            holder.getView(R.id.seriesCoverView)
        val seriesAndEpisNameView: TextView = holder.getView(R.id.seriesAndEpisNameView)
        val createTimeView: TextView = holder.getView(R.id.createTimeView)
        val commentCountTextView: TextView = holder.getView(R.id.commentCountTextView)

        // The cover always comes from the entry itself, even when the text and counts come from a
        // reply.
        var coverUrl = item.coverUrl
        var content = item.content
        var createTimestamp = item.createTimestamp
        var replyCount = item.replyCount
        // Reply entries show the first reply's content instead of the comment's own
        if (item.type == 2) {
            val repliesList = item.replyList
            if (!repliesList.isNullOrEmpty()) {
                val reply = repliesList[0]
                content = reply.content
                createTimestamp = reply.createTimestamp
                replyCount = reply.replyCount
            } else {
                // These reset the values so a reply entry with no replies shows blank text, a zero
                // timestamp and a zero count.
                createTimestamp = 0L
                content = ""
                replyCount = 0L
            }
        }
        seriesCoverView.loadImage(coverUrl)
        commentContentView.text = content
        val context = CDApplication.appContext
        val episNumText = AppBizUtil.getFormattedString(context, R.string.drama_number_suffix, item.episNum.toString())
        // For example, the formatted episode text and a series name are joined as "<episode text>
        // · <name>".
        val nameText = episNumText + " · " + item.name
        seriesAndEpisNameView.text = nameText
        val createTimeText = AppBizUtil.formatTime(createTimestamp)
        createTimeView.text = createTimeText
        commentCountTextView.text = AppBizUtil.formatCount(replyCount)

        // The full bind reuses the payload routine so both paths show the same like state.
        bindLikeCount(holder, position, item)
    }

    /**
     * Sets the like icon and formatted like count for a row, and is called from both bind paths.
     */
    fun bindLikeCount(
        holder: QuickViewHolder,
        position: Int,
        item: CommentSummaryDataEntity?
    ) {
        item ?: return
        val likeCountTextView: TextView = holder.getView(R.id.likeCountTextView)
        val likeCountImageView: ImageView = holder.getView(R.id.likeCountImageView)
        var isLike = item.like
        var likeCount = item.likeCount
        // This repeats the reply choice made in the full bind, so both must pick the same source
        // or the like count will not match the row's content.
        if (item.type == 2) {
            if (item.replyList != null && item.replyList!!.isNotEmpty()) {
                val reply = item.replyList!![0]
                isLike = reply.like
                likeCount = reply.likeCount
            } else {
                isLike = false
                likeCount = 0L
            }
        }
        if (isLike) {
            likeCountImageView.setImageResource(R.drawable.ic_play_comment_dialog_like_selected)
        } else {
            likeCountImageView.setImageResource(R.drawable.ic_my_comment_like_normal)
        }
        val likeCountText = AppBizUtil.formatCount(likeCount)
        likeCountTextView.text = likeCountText
    }

}
