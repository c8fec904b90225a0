/*
 * Opens the recharge centre for a new pay-test account while the billing responder pays every
 * purchase. It waits for the goods from the server and checks the counts of coin packs, cards and
 * payment methods, and the shown bonus. Tapping the second coin pack must raise the bonus shown on
 * screen, the coins shown on screen and the account's coins on the server. The responder goes back
 * to UNPAID after each test.
 */
package com.tormelin.moboshort.ui.pay

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.repository.PayTestEnv
import moboserver.core.Account
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The recharge centre shows the server's balance and goods, and a paid pack raises the balance. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RechargeCenterActivityTest {

    private lateinit var account: Account

    @Before
    fun setUp() {
        // Creates a new server account for each test, so balances start from the same known
        // values.
        account = PayTestEnv.newAccount()
    }

    @After
    fun tearDown() {
        // The billing responder is global; resetting it keeps later tests from getting purchases
        // paid for them.
        BillingStandIn.responder = BillingStandIn.UNPAID
    }

    @Test
    fun showsTheServersBalanceAndGoodsAndAPaidPackRaisesTheBalance() {
        BillingStandIn.responder = PayTestEnv.PaidStore()
        val activity = Robolectric.buildActivity(RechargeCenterActivity::class.java).setup().get()
        val coins = activity.findViewById<RecyclerView>(R.id.coinRecyclerView)
        val cards = activity.findViewById<RecyclerView>(R.id.cardRecyclerView)
        // Items appear only after the server answers, so every count is checked after this wait.
        PayTestEnv.waitFor { coins.adapter!!.itemCount > 0 }

        assertEquals(3, coins.adapter!!.itemCount)
        assertEquals(2, cards.adapter!!.itemCount)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.paymentRecyclerView).adapter!!.itemCount)
        val balance = activity.findViewById<TextView>(R.id.balanceBonusView)
        assertEquals("30", balance.text.toString())

        // The list has to be measured and laid out before the holder at position 1 exists for the
        // click.
        coins.measure(0, 0)
        coins.layout(0, 0, 1080, 2000)
        coins.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The purchase finishes asynchronously; the bonus text going from 30 to 80 marks that the
        // balance has been fetched again.
        PayTestEnv.waitFor { balance.text.toString() == "80" }

        assertEquals(500L, account.coins)
        assertEquals("500", activity.findViewById<TextView>(R.id.balanceCoinView).text.toString())
    }
}
