/*
 * Holds one subtitle style keyed by id; every other property defaults to null, so a style can
 * leave any attribute unset.
 */
package com.tormelin.moboshort.player.subtitle.srt

import android.util.Size
import androidx.annotation.Keep
import java.io.Serializable

/**
 * Keep stops code shrinking from removing or renaming this class and its fields, which
 * Serializable depends on.
 */
@Keep
data class ExtSubtitleStyle(
    var id: String,//样式id
    var textSize: Float? = null,//字体大小
    var textColor: Int? = null,//字体颜色
    var storkColor: Int? = null,//描边颜色
    var storkWidth: Double? = null,//描边宽度
    var region: Size? = null,//区域，所在区域的宽高，w,h
    var isBold: Boolean? = null,//是否为粗体
    var isItalics: Boolean? = null,//是否为斜体
    var gravity: String? = null,//渲染区域对齐方式
) : Serializable
