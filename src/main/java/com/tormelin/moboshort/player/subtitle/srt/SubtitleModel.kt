/*
 * Holds a mutable list of subtitles together with one style that applies to all of them,
 * serializable as one object.
 */
package com.tormelin.moboshort.player.subtitle.srt

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class SubtitleModel(var subtitles: ArrayList<Subtitle>, var subtitleStyle: SubtitleStyle) : Serializable
