package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.widget.TextView
import com.gongwen.marqueen.MarqueeFactory

/**
 * The store's search bar: one line of grey text per hint, flipped through by its MarqueeView.
 */
class SeriesStoreSearchMarqueeFactory(context: Context) : MarqueeFactory<TextView, String>(context) {

    override fun generateMarqueeItemView(data: String): TextView {
        return TextView(mContext).apply {
            text = data
            textSize = 14f
            setTextColor(Color.parseColor("#999999"))
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
    }
}
