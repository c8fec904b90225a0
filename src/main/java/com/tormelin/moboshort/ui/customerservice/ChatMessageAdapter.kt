/*
 * Turns stored chat messages into rows of a customer-service conversation list, all built from one
 * layout whose child views are shown or hidden per message. Binding compares each message's sender
 * with the signed-in account to choose the avatar, text colour and bubble. It then toggles the
 * time header, the failed and sending markers, and either an image thumbnail or link-aware text.
 * Link taps are forwarded through the optional listener, which callers set after construction.
 */
package com.tormelin.moboshort.ui.customerservice

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter4.BaseQuickAdapter
import com.chad.library.adapter4.viewholder.QuickViewHolder
import com.tormelin.component.core.CDComponent
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.imageloader.loadImage
import com.tormelin.moboshort.core.util.dpToPx
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.ImageUtil
import com.tormelin.moboshort.ui.customerservice.db.ChatMessageDb
import com.tormelin.moboshort.ui.customerservice.util.Util
import com.tormelin.moboshort.util.AppBizUtil
import com.tormelin.moboshort.util.DateTimeUtil

class ChatMessageAdapter(threadId:String) : BaseQuickAdapter<ChatMessageDb, QuickViewHolder>() {

    /**
     * Receives the link string tapped inside a text message; the adapter holds at most one
     * listener, and taps are dropped while it is null.
     */
    interface Listener{
        fun onLinkClick(link:String)
    }

    var listener:Listener? = null

    val threadId = threadId
    val selfTextColor = Color.WHITE
    val otherTextColor = Color.parseColor("#222222")

    override fun onCreateViewHolder(
        context: Context,
        parent: ViewGroup,
        viewType: Int
    ): QuickViewHolder {
        // Every view type gets the same root layout, so all variation between messages happens in
        // onBindViewHolder by toggling visibility.
        return QuickViewHolder(R.layout.cdc_cs_conv_list_item_type_common_root, parent)
    }

    override fun onBindViewHolder(
        holder: QuickViewHolder,
        position: Int,
        item: ChatMessageDb?
    ) {
        if (item == null) return
        // Both bubbles are lazy so that only the one read by the sender branch below is built;
        // each bind creates a fresh drawable, told whether the row currently lays out right to
        // left.
        val accentBubble = lazy {
            ImageUtil.roundedShapeCorners(
                Color.parseColor("#ef3555"),
                13.dpToPx(),
                13.dpToPx(),
                13.dpToPx(),
                isRtl = holder.itemView.layoutDirection == View.LAYOUT_DIRECTION_RTL
            )
        }
        val lightBubble = lazy {
            ImageUtil.roundedShapeCorners(
                Color.parseColor("#f5f5f5"),
                13.dpToPx(),
                13.dpToPx(),
                bottomLeftRadius = 13.dpToPx(),
                isRtl = holder.itemView.layoutDirection == View.LAYOUT_DIRECTION_RTL
            )
        }
        // Messages from today get both hour parts and the minute. Other days add the date too,
        // all in twelve-hour form without AM/PM.
        if (item.showChatTime) {
            val today = DateTimeUtil.isSameDayByMillis(item.time, System.currentTimeMillis())
            if (today) {
                holder.getView<TextView>(R.id.timeView).text =
                    AppBizUtil.formatChatTime(
                        timeMillis = item.time,
                        showDate = false,
                        showFirstHour = true,
                        showSecondHour = true,
                        showMinute = true,
                        twelveHourFormat = true,
                        showAmPm = false
                    )
            } else {
                holder.getView<TextView>(R.id.timeView).text =
                    AppBizUtil.formatChatTime(
                        timeMillis = item.time,
                        showDate = true,
                        showFirstHour = true,
                        showSecondHour = true,
                        showMinute = true,
                        twelveHourFormat = true,
                        showAmPm = false
                    )
            }
            holder.setGone(R.id.timeView, false)
        } else {
            holder.setGone(R.id.timeView, true)
        }
        // Each branch sets every sender-specific view both ways, because recycled holders keep
        // whatever the previous message left visible. Messages from the current account show that
        // account's head image; all others show the fixed customer-service icon.
        if (item.sendUid == CDAccountManager.userInfo.id) {
            holder.setGone(R.id.toUserSpace, false)
            holder.setGone(R.id.formUserSpace, true)
            holder.setGone(R.id.toUserHeadView, true)
            holder.getView<ImageView>(R.id.formUserHeadView).run {
                makeVisible()
                loadImage(CDComponent.getInstance().getUserHeadUrl())
            }
            holder.getView<TextView>(R.id.contentView).run {
                text = item.content
                setTextColor(selfTextColor)
                background = accentBubble.value.mutate()
            }
        } else {
            holder.setGone(R.id.toUserSpace, true)
            holder.setGone(R.id.formUserSpace, false)
            holder.getView<ImageView>(R.id.toUserHeadView).run {
                makeVisible()
                setImageResource(R.drawable.ic_customer_service)
            }
            holder.setGone(R.id.formUserHeadView, true)
            holder.getView<TextView>(R.id.contentView).run {
                text = item.content
                setTextColor(otherTextColor)
                background = lightBubble.value.mutate()
            }
        }
        // The failed button shows only when sendStateValue is -1 and the sending view only when it
        // is 0; any other value, such as 1, hides both.
        holder.setGone(R.id.failedBtn, item.sendStateValue != -1)
        holder.setGone(R.id.sendingView, item.sendStateValue != 0)
        // Type 2 rows hide the text and show the thumbnail instead; a blank thumbnail clears the
        // image so a recycled row does not keep an earlier picture.
        if (item.chatTypeNum == 2) {
            holder.setGone(R.id.contentView, true)
            holder.getView<ImageView>(R.id.imageView).run {
                makeVisible()
                if (item.thumbnail.isNullOrBlank()) {
                    setImageDrawable(null)
                } else {
                    loadImage(item.thumbnail)
                }
            }
        } else {
            holder.setGone(R.id.imageView, true)
            holder.getView<TextView>(R.id.contentView).run {
                makeVisible()
                // Text rows go through Util.setLinkText with the link colour matching the sender's
                // text colour, white for the current account and dark grey otherwise, and each
                // tapped link is passed to the listener.
                Util.setLinkText(
                    textView = this,
                    content = item.content,
                    linkForegroundColorInt = if (item.sendUid == CDAccountManager.userInfo.id) selfTextColor else otherTextColor,
                    needClick = true
                ){_, s ->
                    listener?.onLinkClick(s)
                    true
                }
            }
        }
    }
}
