package com.tormelin.moboshort.ui.wallet

import android.view.View
import android.widget.TextView
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.ui.pay.RechargeCenterActivity
import com.tormelin.moboshort.ui.purchaserecord.BonusRecordActivity
import com.tormelin.moboshort.ui.unlockrecord.UnlockRecordActivity
import com.tormelin.moboshort.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The wallet shows the account's balances as the server keeps them, through the app's Application. */
@RunWith(RobolectricTestRunner::class)
class WalletActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    @Test
    fun showsTheServersBalancesAgainOnEachReturnAndOpensRechargeAndTheRecords() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        // Both balances are set before the screen is built, so its first request already returns
        // 120 and 45.
        account.coins = 120
        account.bonus = 45
        val controller = Robolectric.buildActivity(WalletActivity::class.java).setup()
        val activity = controller.get()
        val coins = activity.findViewById<TextView>(R.id.coinValueView)
        val bonus = activity.findViewById<TextView>(R.id.bonusValueView)
        // The texts fill only after the server answers, so the test polls until both match.
        waitUntil("the server's balances") { coins.text.toString() == "120" && bonus.text.toString() == "45" }

        activity.findViewById<View>(R.id.rechargeBtn).performClick()
        // Robolectric records the start instead of running the recharge centre, so the wallet
        // stays the current activity.
        assertEquals(RechargeCenterActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // back from the recharge centre with coins bought
        account.coins = 620
        // Pausing and resuming acts out the return; the new balance shows only if the wallet
        // fetches again on resume.
        controller.pause().resume()
        waitUntil("the new balance") { coins.text.toString() == "620" }

        activity.findViewById<View>(R.id.unlockRecordBtn).performClick()
        assertEquals(UnlockRecordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The bonus-record button has the id boundsRecordBtn and opens BonusRecordActivity.
        activity.findViewById<View>(R.id.boundsRecordBtn).performClick()
        assertEquals(BonusRecordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
