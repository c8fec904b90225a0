/*
 * Plays episodes through VideoFrameLayout against a locally started MoboServer, checking what
 * PlayCallback reports and what the menu bar changes. Before each test, setUp starts the server,
 * points the app at it and logs in a device account. startPlaying builds the layout from an
 * episode fetched through VideoRepository, then runs the main looper until onFirstFrame fires.
 * Progress values are collected in call order, so the last one is the latest position in
 * milliseconds. idleFor advances the simulated clock, so seconds of playback pass at once, and
 * clickSheetItem taps a row of the latest bottom sheet.
 */
package com.tormelin.moboshort.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.pointTheAppAt
import com.tormelin.moboshort.repository.VideoRepository
import kotlinx.coroutines.runBlocking
import moboserver.MoboServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The play page's video view with the stand-in player, on an episode the server stand-in serves. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VideoFrameLayoutTest {
    private val server = MoboServer()
    /**
     * Holds every onProgress position in call order; the tests read only the last entry.
     */
    private val progress = ArrayList<Int>()
    private var firstFrame = false
    private var ended = false
    private val callback = object : VideoFrameLayout.PlayCallback {
        override fun onProgress(progress: Int, duration: Int) {
            this@VideoFrameLayoutTest.progress += progress
        }

        override fun onPlayEnd() {
            ended = true
        }

        override fun onFirstFrame() {
            firstFrame = true
        }

        override fun onControlsVisibilityChanged(visible: Boolean) {}

        override fun onPlayResumed() {}
    }

    @Before
    fun setUp() {
        server.start()
        pointTheAppAt(server)
        CDAccountManager.loadUserInfo()
        // runBlocking makes setUp wait for the login coroutine, so no test starts before the
        // account exists.
        runBlocking { CDAccountManager.loginDeviceAccount() }
    }

    @After
    fun tearDown() {
        // Each test starts its own server, so it is stopped after each test.
        server.stop()
    }

    /** A free episode, as the play page gets it. */
    private fun freeEpisode(episId: Long): EpisDetailEntity = runBlocking {
        // generatePlayConfig is called on the fetched entity before the layout gets it. data!!
        // fails the test at once if the response carries no episode.
        VideoRepository.getInstance().getEpisDetail(episId).data!!.also { it.generatePlayConfig() }
    }

    /** By default the first episode of a 62 s series. */
    private fun startPlaying(startSeconds: Int, episId: Long = 1001322001): VideoFrameLayout {
        val layout = VideoFrameLayout(RuntimeEnvironment.getApplication(), freeEpisode(episId), true, startSeconds, callback)
        layout.layout(0, 0, 720, 1280)
        // Waits at most 60 s of wall time. Each round sleeps 20 ms, then runs whatever the main
        // looper has queued, since the first-frame callback is only seen once those tasks run.
        val deadline = System.currentTimeMillis() + 60_000
        while (!firstFrame && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("the stand-in player started the episode", firstFrame)
        return layout
    }

    @Test
    fun aFreeEpisodePlaysFromItsStartTimeToItsEnd() {
        val layout = startPlaying(startSeconds = 20)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Playback starts at 20 s, so five simulated seconds later the position should be about 25
        // 000 ms. The 500 ms window leaves room for progress reports that do not fall exactly on
        // the mark.
        assertTrue("progress ${progress.last()}", progress.last() in 25_000..25_500)
        assertEquals(62f, layout.player.duration)

        // Another 40 s takes the clock past the 62 s end (25 + 40 = 65 s). By then playback has
        // ended, and the last progress equals the full duration, 62 000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        assertTrue(ended)
        assertEquals(62_000, progress.last())
    }

    @Test
    fun theMenuBarStoresTheChosenResolutionAndSpeedAndTellsThePlayPages() {
        val layout = startPlaying(startSeconds = 0)
        val resolutions = ArrayList<Int>()
        var rateChanges = 0
        // observeForever needs no lifecycle owner, so these observers collect every value posted
        // to the keys for the rest of the test.
        LiveEventBus.get<Int>("playResolutionChange").observeForever { resolutions += it }
        LiveEventBus.get<Unit>("playRateChange").observeForever { rateChanges++ }

        layout.playMenuBar.showSelectResolutionDialog()
        clickSheetItem("480P")
        layout.playMenuBar.showSelectRateDialog()
        clickSheetItem("1.5X")

        assertEquals(480, AppPrefs.playResolution)
        assertEquals(listOf(480), resolutions)
        assertEquals(1.5f, PlayManager.playRate)
        assertEquals(1, rateChanges)
        val before = layout.player.currentPlaybackTime
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // At 1.5X, two simulated seconds advance the playback time by about 3 s; 0.1 s is the
        // allowed tolerance.
        assertEquals(3f, layout.player.currentPlaybackTime - before, 0.1f)
    }

    @Test
    fun onAStreamTheChosenResolutionSwitchesItsBitrate() {
        // the catalogue serves this series as an HLS master playlist
        val layout = startPlaying(startSeconds = 0, episId = 1007375001)
        // The playlist request shows the episode came as a stream. The count below checks that
        // switching adds no further request with this prefix.
        assertTrue("GET media/1007375001.m3u8" in server.requests)
        // as the play page does
        val switch = Observer<Int> { layout.switchResolution(it) }
        // Registered before the tap so the value the menu bar posts reaches switchResolution. It
        // is removed afterwards so later posts to this key do not reach this layout.
        LiveEventBus.get<Int>("playResolutionChange").observeForever(switch)

        layout.playMenuBar.showSelectResolutionDialog()
        clickSheetItem("1080P")
        LiveEventBus.get<Int>("playResolutionChange").removeObserver(switch)

        // A width of 1080 shows the player moved to the 1080P variant. The single request shows it
        // did so without fetching anything new under media/1007375001.
        assertEquals(1080, layout.player.width)
        assertEquals(1, server.requests.count { it.startsWith("GET media/1007375001") })
    }

    /** Taps the cell of the open bottom sheet that shows [label]. */
    private fun clickSheetItem(label: String) {
        // The cast fails the test if the latest dialog is not a bottom sheet, and the idle lets it
        // finish showing.
        val dialog = ShadowDialog.getLatestDialog() as BottomSheetDialog
        shadowOf(Looper.getMainLooper()).idle()
        val list = find(dialog.window!!.decorView) { it is RecyclerView } as RecyclerView
        // Nothing has measured the dialog, and a RecyclerView that is never laid out creates no
        // child cells, so it gets a size and layout here.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1000)
        // Only the attached children are searched, so the label must be in a cell that fits in the
        // 1000 px height; first() throws if no cell matches.
        val cell = (0 until list.childCount).map { list.getChildAt(it) }
            .first { cell -> find(cell) { it is TextView && it.text == label } != null }
        cell.performClick()
        // Runs the tasks the click posts, so the stored preference and event-bus values are in
        // place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        // Searches depth-first, parent before children, and returns the first match or null when
        // nothing in the subtree matches.
        if (match(view)) return view
        if (view !is ViewGroup) return null
        return (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
    }
}
