/*
 * Holds one parsed cue: its index, the raw start and end time strings, their millisecond values
 * timeIn and timeOut, its text and an optional region size.
 */
package com.tormelin.moboshort.player.subtitle.srt

import android.util.Size
import androidx.annotation.Keep
import java.io.Serializable
import java.util.Objects

/**
 * 字幕
 */
@Keep
data class Subtitle (
    var id: Int = 0,
    var startTime: String? = null,
    var endTime: String? = null,
    var text: String? = null,
    var timeIn: Long = 0,
    var timeOut: Long = 0,
    var region: Size? = null
) : Serializable {
    /**
     * Region is left out of the comparison, so cues that differ only in region are equal; hashCode
     * leaves it out the same way, keeping the two consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val subtitle = other as Subtitle
        return id == subtitle.id && timeIn == subtitle.timeIn && timeOut == subtitle.timeOut && startTime == subtitle.startTime && endTime == subtitle.endTime && text == subtitle.text
    }

    override fun hashCode(): Int {
        return Objects.hash(id, startTime, endTime, text, timeIn, timeOut)
    }

    /**
     * Region is also left out of the string form.
     */
    override fun toString(): String {
        return "Subtitle [id=$id, startTime=$startTime, endTime=$endTime, text=$text, timeIn=$timeIn, timeOut=$timeOut]"
    }
}
