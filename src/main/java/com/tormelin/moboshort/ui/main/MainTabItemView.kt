/*
 * Inflates a tab layout into this FrameLayout and exposes its title, icon and tip views.
 * updateItem sets the title and icon from a LocalMainBottomTabItem. The tip's text and visibility
 * are set separately, so a caller can change them without rebuilding the tab.
 */
package com.tormelin.moboshort.ui.main

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.tormelin.moboshort.R
import com.tormelin.moboshort.model.LocalMainBottomTabItem
import com.tormelin.moboshort.ui.widget.RoundTextView

class MainTabItemView constructor(context: Context) : FrameLayout(context) {

    lateinit var titleView: TextView
    lateinit var iconView: ImageView
    lateinit var tipView: RoundTextView

    init {
        // Passing this as root attaches the inflated layout, so the lookups below search the
        // attached children.
        val view: View = inflate(context, R.layout.main_tab_item_view, this)
        titleView = view.findViewById(R.id.titleView)
        iconView = view.findViewById(R.id.iconView)
        tipView = view.findViewById(R.id.tipView)
    }

    fun updateItem(localMainBottomTabItem: LocalMainBottomTabItem, isChecked: Boolean) {
        titleView.text = localMainBottomTabItem.titleStr
        titleView.setTextColor(localMainBottomTabItem.titleColorList)
        // The checked state only decides which drawable to show. The text colour always comes from
        // the colour list.
        if (isChecked) {
            iconView.setImageDrawable(localMainBottomTabItem.selectedIconDrawable)
        } else {
            iconView.setImageDrawable(localMainBottomTabItem.normalIconDrawable)
        }
    }

    fun setTipViewText(tipTextStr: String) {
        tipView.text = tipTextStr
    }

    /**
     * GONE rather than INVISIBLE, so a hidden tip takes no layout space.
     */
    fun setTipViewVisible(isVisibile: Boolean) {
        if (isVisibile) {
            tipView.visibility = VISIBLE
        } else {
            tipView.visibility = GONE
        }
    }
}
