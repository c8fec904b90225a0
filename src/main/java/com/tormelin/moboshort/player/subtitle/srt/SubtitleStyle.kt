/*
 * Stores subtitle rendering settings: text size, a text color and an outline color, an outline
 * width, an optional region and extra styles looked up by string key. Every field is mutable and
 * has a default, so an empty constructor call yields white 18f text with a black 1.5-wide outline.
 */
package com.tormelin.moboshort.player.subtitle.srt

import android.graphics.Color
import android.util.Size
import androidx.annotation.ColorInt
import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class SubtitleStyle(
    var textSize: Float = 18f,
    @ColorInt var textColor: Int = Color.WHITE,
    //stork是描边
    @ColorInt var storkColor: Int = Color.BLACK,
    //字幕区域
    var region: Size? = null,
    //stork宽度
    var storkWidth: Double = 1.5,
    //额外的配置
    var extStyle: Map<String, ExtSubtitleStyle> = mutableMapOf()
) : Serializable
