package com.tormelin.moboshort.ui.play

import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.pointTheAppAt
import com.tormelin.moboshort.repository.VideoRepository
import com.tormelin.moboshort.waitUntil
import kotlinx.coroutines.runBlocking
import moboserver.MoboServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The play screen's view-model against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlayVideoViewModelTest {
    private val server = MoboServer()
    private val seriesId = 1001322L

    @Before
    fun setUp() {
        server.start()
        pointTheAppAt(server)
        CDAccountManager.loadUserInfo()
        runBlocking { CDAccountManager.loginDeviceAccount() }
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun await(what: String, done: () -> Boolean) = waitUntil(what, done = done)

    /** Opens the series as PlayVideoActivity does and waits for the list. */
    private fun open(viewModel: PlayVideoViewModel, startIndex: Int = -1) {
        var loaded = false
        viewModel.getEpisListResult().observeForever { loaded = it is ViewResult.Success }
        viewModel.loadEpisList(seriesId, startIndex, -1L, null, false, null, null)
        await("the episode list") { loaded }
        // the recommendations, offers and welfare guide follow the list; the guide comes last
        await("the welfare guide") { viewModel.welfareGuideLiveData.value != null }
    }

    @Test
    fun theSeriesOpensAgainAtTheEpisodeWatchedLastWhereItStopped() {
        // watched: the second episode up to 20 s of its 62 s, as the page reports it
        val watched = PlayVideoViewModel()
        open(watched)
        val second = runBlocking { VideoRepository.getInstance().getEpisDetail(watched.getPlayItems()[1].episId).data!! }
        watched.reportPlay(seriesId, second, 20_000, 62_000)
        await("the history on the server") { server.state.deviceAccount("device-1").episHistory.containsKey(second.episId) }

        val reopened = PlayVideoViewModel()
        open(reopened)
        assertEquals(1, reopened.getStartIndexLiveData().value)
        assertEquals(second.episId, reopened.pendingWatchRecord!!.episId)
        assertEquals(20, reopened.pendingWatchRecord!!.watchStamp)

        // an episode asked for by index wins over the record, which stays for its own episode
        val asked = PlayVideoViewModel()
        open(asked, startIndex = 4)
        assertEquals(4, asked.getStartIndexLiveData().value)
        assertEquals(second.episId, asked.pendingWatchRecord!!.episId)
    }
}
