package com.tormelin.moboshort.player.subtitle.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import com.tormelin.moboshort.pointTheAppAt
import moboserver.MoboServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An episode's subtitle file from the server: downloaded, decoded, parsed, and the cue of the playback time drawn. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SubtitleViewTest {
    private val server = MoboServer()

    @Before
    fun setUp() {
        server.start()
        pointTheAppAt(server)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun theCueOfThePlaybackTimeIsDrawn() {
        // 62 s and four lines: cues of 15.5 s each, with 200 ms between them
        val episode = server.state.catalogue.series(1001322)!!.episodeList[0]
        val view = SubtitleView(RuntimeEnvironment.getApplication(), server.baseUrl + "subtitle/${episode.episId}.srt", episode.episId)
        view.layout(0, 0, 720, 1280)
        val deadline = System.currentTimeMillis() + 60_000
        while (drawnAt(view, 20_000).isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)

        assertEquals(listOf("It is my street too."), drawnAt(view, 20_000))
        assertEquals(emptyList<String>(), drawnAt(view, 15_400))
        assertEquals(listOf("The letter was never meant for me."), drawnAt(view, 61_800))
    }

    /** The texts the view draws at playback time [ms] (stroke and fill draw each line once: one kept). */
    private fun drawnAt(view: SubtitleView, ms: Long): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        view.updateSubtitles(ms)
        val texts = ArrayList<String>()
        val canvas = object : Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: CharSequence, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
                texts += text.subSequence(start, end).toString()
            }
        }
        view.draw(canvas)
        return texts.distinct()
    }
}
