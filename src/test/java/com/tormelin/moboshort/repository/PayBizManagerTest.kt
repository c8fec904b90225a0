/*
 * Runs PayBizManager purchases against the shared pay server from PayTestEnv and the billing
 * client's configurable responder. Each test gets a new device account and activity. The recharge
 * result keys rechargeSuccess, rechargeFailed and rechargeCancel are observed on LiveEventBus, and
 * their names are recorded in order. The tests then read the server's orders and the account's
 * coins and bonus to see which outcomes pay out. tearDown resets the responder to UNPAID so a paid
 * store does not carry into the next test.
 */
package com.tormelin.moboshort.repository

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingStandIn
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.component.pay.base.model.PayRequestItem
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.model.LocalRechargeResult
import com.tormelin.moboshort.model.PaymentTypeInfo
import kotlinx.coroutines.runBlocking
import moboserver.core.Account
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Buying coins through PayBizManager: the pay module creates the order at the pay server, the
 * store (the billing stand-in) takes the purchase, and only the pay server's check of it gives
 * coins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PayBizManagerTest {

    private lateinit var account: Account
    private lateinit var activity: Activity
    /**
     * Names of the result events in arrival order; they are used to wait for a payment to end and
     * to check which single result came.
     */
    private val results = ArrayList<String>()

    @Before
    fun setUp() {
        account = PayTestEnv.newAccount()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // observeForever needs no lifecycle owner, and these observers are never removed, so each
        // one adds only to the list of the test instance that registered it.
        listOf("rechargeSuccess", "rechargeFailed", "rechargeCancel").forEach { key ->
            LiveEventBus.get<LocalRechargeResult>(key).observeForever { results += key }
        }
    }

    @After
    fun tearDown() {
        BillingStandIn.responder = BillingStandIn.UNPAID
    }

    @Test
    fun aPurchaseFromAStartEndsUnpaidWithTheAppsMessage() {
        // The looper is drained after checkPayStatus so whatever it posts has run before pay
        // starts.
        PayBizManager.checkPayStatus()
        idle()

        PayBizManager.pay(activity, coins499(), payType = 1)
        // The payment ends on other threads, so the test waits for the first result event.
        waitFor { results.isNotEmpty() }

        assertEquals(listOf("rechargeFailed"), results)
        assertEquals(activity.getString(R.string.recharge_fail), ShadowToast.getTextOfLatestToast())
        // single() fails if this account has anything but one order. The account keeps no coins
        // and only its starting 30 bonus.
        val order = server.state.pay.orders.values.single { it.accountId == account.id }
        assertFalse(order.paid)
        assertEquals(0L, account.coins)
        assertEquals(30L, account.bonus)
    }

    @Test
    fun withAPaidStoreTheOrderReportReachesTheServerAndCoinsArrive() {
        BillingStandIn.responder = PayTestEnv.PaidStore()
        PayBizManager.checkPayStatus()
        idle()

        PayBizManager.pay(activity, coins499(), payType = 1)
        waitFor { results.isNotEmpty() }

        assertEquals(listOf("rechargeSuccess"), results)
        val order = server.state.pay.orders.values.single { it.accountId == account.id }
        assertTrue(order.paid)
        waitFor { order.infoReported }
        // coins_499 gives 500 coins, plus 50 bonus on top of the starting 30. The test checks
        // these only after infoReported is true.
        assertEquals(500L, account.coins)
        assertEquals(30L + 50L, account.bonus)
        // The wallet is fetched again so the app's own value is compared with the server's 500.
        runBlocking { CDAccountManager.getWalletInfo() }
        assertEquals(500L, CDAccountManager.walletInfo.coin)
    }

    @Test
    fun aStoreCodeOrdersAtThePayServerAndAnyOtherCodeOpensTheWebPayment() {
        val item = coins499()
        // Code 14 takes the pay-server path: one order with payType 14 is created and no activity
        // is started.
        PayBizManager.dispatchPay(activity, 398765, 14, item, PaymentTypeInfo(), channelExtInfo = null)
        waitFor { results.isNotEmpty() }
        assertEquals(14, server.state.pay.orders.values.single { it.accountId == account.id }.payType)
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        // Code 30 with an href goes to the web page. The started URL carries the item id and the
        // price in cents, so 19.99 gives Amount=1999.
        val web = PaymentTypeInfo(code = 30, href = server.baseUrl + "page/pay.html", pmId = "card", payId = 2)
        PayBizManager.dispatchPay(activity, 398765, 30, item.copy(orderPrice = "19.99"), web, channelExtInfo = null)
        var started: Intent? = null
        waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        val url = started!!.data.toString()
        assertTrue(url, url.startsWith(server.baseUrl + "page/pay.html?"))
        assertTrue(url, url.contains("ItemId=coins_499"))
        assertTrue(url, url.contains("Amount=1999&"))
        // Still one order, so the web path placed no order at the pay server.
        assertEquals(1, server.state.pay.orders.values.count { it.accountId == account.id })
    }

    /**
     * PayRequestItem is built from positional arguments; the asserts look for the product id
     * coins_499 and the price 4.99.
     */
    private fun coins499() = PayRequestItem(2, "coins_499", "2", "4.99", "", "0", "test", "goods=2")

    /**
     * A getter rather than a field, so every test reads the same lazily started server.
     */
    private val server get() = PayTestEnv.server

    private fun idle() = PayTestEnv.idle()

    private fun waitFor(condition: () -> Boolean) = PayTestEnv.waitFor(condition)
}
