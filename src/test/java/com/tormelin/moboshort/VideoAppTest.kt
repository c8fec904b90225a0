/*
 * Checks that the Application built from the manifest is RMApplication and that its start-up
 * fetches this device's server config into ServerConfigManager.
 */
package com.tormelin.moboshort

import android.os.Looper
import com.tormelin.moboshort.core.serverconfig.ServerConfigManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rm.aa.adremover.RMApplication

/** The manifest's Application as Android creates it, before any screen opens. */
@RunWith(RobolectricTestRunner::class)
class VideoAppTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
    }

    @Test
    fun theApplicationFetchesTheServerConfigForThisDevice() {
        assertTrue(RuntimeEnvironment.getApplication() is RMApplication)

        val end = System.currentTimeMillis() + 60_000
        // Polls for up to a minute of real time. Sleeping gives the network threads time to run,
        // and idling the main looper applies posted results. The loop stops once bubbleTimes reads
        // 3; if it never does, the assertions below fail.
        while (ServerConfigManager.backgroundConfig.bubbleTimes != 3L && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(3, ServerConfigManager.serverConfig.vipTipTimeConfig.playCount)
        assertEquals(3L, ServerConfigManager.backgroundConfig.bubbleTimes)
    }
}
