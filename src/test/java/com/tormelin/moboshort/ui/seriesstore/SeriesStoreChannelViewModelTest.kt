package com.tormelin.moboshort.ui.seriesstore

import android.os.Looper
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.SeriesStoreChannelPage
import moboserver.MoboServer
import moboserver.api.StoreApi
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rm.aa.adremover.TestRMApplication

/** A store channel's page as its view-model loads it from the server stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
class SeriesStoreChannelViewModelTest {

    companion object {
        private val server = MoboServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
            System.setProperty(TestRMApplication.GATEWAY_HOST_PROPERTY, server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty(TestRMApplication.GATEWAY_HOST_PROPERTY)
            server.stop()
        }
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun aChannelComesPageByPageUntilSkipSeriesEndsItAndAPagesD10ListsMakeOneRow() {
        val viewModel = SeriesStoreChannelViewModel()
        val pages = ArrayList<SeriesStoreChannelPage>()
        viewModel.pageResult.observeForever { result -> (result as? ViewResult.Success)?.data?.let { pages.add(it) } }

        viewModel.loadChannel(1, StoreApi.SCHEME_ID, 0, false)
        waitUntil("the first page") { pages.size == 1 }
        assertEquals(listOf("D1", "H14", "D4", "D10"), pages[0].itemList.map { it.header.style })

        viewModel.loadChannel(1, StoreApi.SCHEME_ID, pages[0].skipSeries, false)
        waitUntil("the second page") { pages.size == 2 }
        assertEquals(-1, pages[1].skipSeries)
        assertEquals(listOf("D10", "D9", "H4"), pages[1].itemList.map { it.header.style })
        val d10 = pages[1].itemList[0]
        assertEquals(listOf(202L, 203L), d10.typeD10HeaderMap.keys.toList())
        assertEquals(listOf(5, 3), d10.typeD10ContentMap.values.map { it.size })
    }
}
