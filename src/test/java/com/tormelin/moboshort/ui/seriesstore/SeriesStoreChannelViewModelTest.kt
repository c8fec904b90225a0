/*
 * Checks that SeriesStoreChannelViewModel pages a store channel. The test keeps every successful
 * page posted to pageResult, asks loadChannel for the first page, then asks again from that page's
 * skipSeries, and compares each page's block header styles with the server's catalogue.
 */
package com.tormelin.moboshort.ui.seriesstore

import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.core.base.ViewResult
import com.tormelin.moboshort.model.SeriesStoreChannelPage
import com.tormelin.moboshort.waitUntil
import moboserver.api.StoreApi
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A store channel's page as its view-model loads it from the server stand-in's catalogue. */
@RunWith(RobolectricTestRunner::class)
class SeriesStoreChannelViewModelTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    @Test
    fun aChannelComesPageByPageUntilSkipSeriesEndsItAndAPagesD10ListsMakeOneRow() {
        val viewModel = SeriesStoreChannelViewModel()
        val pages = ArrayList<SeriesStoreChannelPage>()
        // Loading and failed results are dropped, so pages grows by one for each answered page and
        // the waits can count it.
        viewModel.pageResult.observeForever { result -> (result as? ViewResult.Success)?.data?.let { pages.add(it) } }

        viewModel.loadChannel(1, StoreApi.SCHEME_ID, 0, false)
        waitUntil("the first page") { pages.size == 1 }
        assertEquals(listOf("D1", "H14", "D4", "D10"), pages[0].itemList.map { it.header.style })

        // The third argument carries on from where the first page ended.
        viewModel.loadChannel(1, StoreApi.SCHEME_ID, pages[0].skipSeries, false)
        waitUntil("the second page") { pages.size == 2 }
        // -1 marks the channel's last page.
        assertEquals(-1, pages[1].skipSeries)
        assertEquals(listOf("D10", "D9", "H4"), pages[1].itemList.map { it.header.style })
        val d10 = pages[1].itemList[0]
        // Both D10 lists on this page end up in one item, keyed by ids 202 and 203 and holding 5
        // and 3 series.
        assertEquals(listOf(202L, 203L), d10.typeD10HeaderMap.keys.toList())
        assertEquals(listOf(5, 3), d10.typeD10ContentMap.values.map { it.size })
    }
}
