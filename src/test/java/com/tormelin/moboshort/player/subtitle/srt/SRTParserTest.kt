/*
 * Feeds SRTParser one SRT string and checks each field of the parsed result. The string has two
 * style header lines and two cues. It covers a leading byte-order mark, both a comma and a dot
 * before the milliseconds, a two-line cue, and a cue prefixed with a region block. The asserts
 * show how each of these comes out in the model.
 */
package com.tormelin.moboshort.player.subtitle.srt

import android.graphics.Color
import android.util.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SRT text as SubtitleView receives it once decoded: cues with their times, text, region and styles. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SRTParserTest {

    @Test
    fun cuesComeOutWithTheirTimesTextRegionAndStyles() {
        val srt = "\uFEFF#font-color=#FF0000\n" +
            "#attrs=[id=2][font-bold=1][font-size=20]\n" +
            "1\n00:00:01,000 --> 00:00:02,500\nYou parked in front\nof my shop again.\n\n" +
            "2\n01:02:03.045 --> 01:02:04,000\n{region=600,120,60,1000}It is my street too.\n"

        val model = SRTParser.parseSubtitles(srt, true)

        assertEquals(2, model.subtitles.size)
        val first = model.subtitles[0]
        assertEquals(1, first.id)
        assertEquals(1000L, first.timeIn)
        assertEquals(2500L, first.timeOut)
        assertEquals("You parked in front\nof my shop again.", first.text)
        assertNull(first.region)
        val second = model.subtitles[1]
        // 01:02:03.045 is 1×3 600 000 + 2×60 000 + 3×1000 + 45 = 3 723 045 ms, read with a dot
        // where the first cue uses a comma.
        assertEquals(3_723_045L, second.timeIn)
        assertEquals(3_724_000L, second.timeOut)
        assertEquals("It is my street too.", second.text)
        // Only the first two numbers of the region block end up in the Size.
        assertEquals(Size(600, 120), second.region)
        assertEquals(Color.RED, model.subtitleStyle.textColor)
        assertEquals(true, model.subtitleStyle.extStyle["2"]?.isBold)
        assertEquals(20f, model.subtitleStyle.extStyle["2"]?.textSize)
    }
}
