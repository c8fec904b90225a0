package com.tormelin.moboshort.ui.usercenter

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.widget.TextView
import com.gongwen.marqueen.MarqueeFactory
import com.tormelin.moboshort.R
import com.tormelin.moboshort.model.UserCenterMarqueeMsg
import com.tormelin.moboshort.model.UserCenterMarqueeType
import com.tormelin.moboshort.util.AppBizUtil

/**
 * The wallet's card line: one line per active card, VIP and sign-in cards with their expiry time,
 * the limited card with the server's own description of its validity.
 */
class UserCenterMarqueeFactory(context: Context) : MarqueeFactory<TextView, UserCenterMarqueeMsg>(context) {

    override fun generateMarqueeItemView(data: UserCenterMarqueeMsg): TextView {
        return TextView(mContext).apply {
            text = when (data.type) {
                UserCenterMarqueeType.VIP -> AppBizUtil.getFormattedString(mContext, R.string.user_center_vip_expire, data.content)
                UserCenterMarqueeType.SIGN_IN_CARD -> AppBizUtil.getFormattedString(mContext, R.string.user_center_sign_in_card_expire, data.content)
                else -> data.content
            }
            textSize = 12f
            setTextColor(Color.parseColor("#8a5a00"))
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
    }
}
