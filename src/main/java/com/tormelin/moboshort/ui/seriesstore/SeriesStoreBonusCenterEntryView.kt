/*
 * Builds a vertical, horizontally centred badge from three children made in code: a small hint
 * label, an arrow under it and a 29dp icon at the bottom. The constructor runs initViews, so the
 * lateinit view fields are set before any call to setHasCheckIn. setHasCheckIn changes only the
 * hint and arrow and leaves the icon as it is.
 */
package com.tormelin.moboshort.ui.seriesstore

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.util.dpToPxInt
import com.tormelin.moboshort.core.util.makeVisible
import com.tormelin.moboshort.core.util.setInvisible
import com.tormelin.moboshort.model.BonusApiEntity

class SeriesStoreBonusCenterEntryView(context: Context?, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    lateinit var iconView: ImageView
    lateinit var arrowView: ImageView

    lateinit var hintView: TextView

    init {
        initViews()
    }

    fun initViews() {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        val applyHint: TextView = TextView(context).apply {
            val pxInt = 3.dpToPxInt()
            setPadding(pxInt, 0, pxInt, 0)
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            textSize = 7f
            setBackgroundResource(R.drawable.series_store_bonus_center_entry_view_hint_bg)
            setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_bonus_10x10, 0, 0, 0)
            compoundDrawablePadding = 1.dpToPxInt()
        }

        hintView = applyHint

        // The hint is fixed at 13dp tall with wrap-content width, so its 3dp side padding, start
        // icon and 7sp text decide how wide it grows.
        addView(
            applyHint,
            LayoutParams.WRAP_CONTENT,
            13.dpToPxInt()
        )

        val arrowImg: ImageView = ImageView(context).apply {
            setImageResource(R.drawable.series_store_bonus_center_entry_view_arrow)
        }

        arrowView = arrowImg

        addView(arrowImg, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

        val iconImg: ImageView = ImageView(context).apply {
            setImageResource(R.drawable.series_store_bonus_center_entry_view_icon)
        }

        iconView = iconImg

        val iconSize = 29.dpToPxInt()
        addView(iconView, LayoutParams(iconSize, iconSize).apply {
            // The -2dp top margin pulls the icon up so it slightly overlaps the arrow above it.
            setMargins(0, -2.dpToPxInt(), 0, 0)
        })
    }

    /**
     * Hint and arrow appear together only for a non-null entity whose hasSignIn is false, with
     * bonusStr as the label. A null entity is treated like one that has already signed in.
     */
    fun setHasCheckIn(bonusApiEntity: BonusApiEntity?) {
        if (bonusApiEntity != null && !bonusApiEntity.hasSignIn) {
            hintView.makeVisible()
            hintView.text = bonusApiEntity.bonusStr
            arrowView.makeVisible()
        } else {
            hintView.setInvisible()
            arrowView.setInvisible()
        }
    }
}
