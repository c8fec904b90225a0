/*
 * Describes one bottom tab: its index, title, text colour list, and the normal and selected icons
 * that MainTabItemView.updateItem picks between.
 */
package com.tormelin.moboshort.model

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class LocalMainBottomTabItem(
    val index: Int, var titleStr: String, var titleColorList: ColorStateList?,
    var normalIconDrawable: Drawable?, var selectedIconDrawable: Drawable?,
) : Serializable
