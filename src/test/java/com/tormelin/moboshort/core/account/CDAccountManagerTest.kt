/*
 * Tests CDAccountManager's device login and wallet calls through the app's HTTP layer. Each test
 * gets a fresh MoboServer, which pointTheAppAt sets up as the gateway for device-1. The second
 * test moves the server clock forward by one token lifetime, so the stored token has expired. It
 * then expects exactly one refresh, followed by a single repeat of the wallet call.
 */
package com.tormelin.moboshort.core.account

import com.tormelin.moboshort.pointTheAppAt
import kotlinx.coroutines.runBlocking
import moboserver.MoboServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The device account session against the backend stand-in, through the app's own http layer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CDAccountManagerTest {

    private val server = MoboServer()

    @Before
    fun setUp() {
        server.start()
        pointTheAppAt(server)
        CDAccountManager.loadUserInfo()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun aDeviceLogsInToItsAccountAndReadsItsWallet() = runBlocking {
        assertTrue(CDAccountManager.loginDeviceAccount())

        val account = server.state.deviceAccount("device-1")
        assertEquals(account.id, CDAccountManager.userInfo.id)
        assertEquals(account.refreshToken, CDAccountManager.userInfo.refreshToken)
        assertTrue(CDAccountManager.getWalletInfo().isSuccess)
        assertEquals(account.bonus, CDAccountManager.walletInfo.bonus)
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheCallRepeated() = runBlocking {
        CDAccountManager.loginDeviceAccount()
        val oldToken = CDAccountManager.userInfo.token
        // Shifting the server's clock by the full lifetime makes a token issued just now count as
        // expired on the next call.
        server.state.clockOffsetSeconds = server.state.tokenTtlSeconds
        // Counting the requests first lets the assertion below look only at the calls made by
        // getWalletInfo.
        val before = server.requests.size

        assertTrue(CDAccountManager.getWalletInfo().isSuccess)

        assertEquals(
            listOf("POST account/app/wallet/getById", "POST account/app/account/refreshTokenForNew", "POST account/app/wallet/getById"),
            server.requests.drop(before),
        )
        assertNotEquals(oldToken, CDAccountManager.userInfo.token)
        assertTrue(CDAccountManager.userInfo.tokenExpireTs > server.state.now())
    }
}
