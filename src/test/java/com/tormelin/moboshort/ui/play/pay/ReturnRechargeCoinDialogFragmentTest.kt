/*
 * Checks the dialogs offered on leaving a locked episode, built from PayRepository's back
 * recommendation for series 1001322. In the first test the coin dialog shows the pack's coins and
 * bonus. Tapping recharge creates one order for coins_499 that stays unpaid, and the flow ends by
 * posting "rechargeFailed". Closing the dialog then finishes the activity, because
 * needFinishActivity is true. In the second test a VIP dialog built with an empty card is not
 * present after the activity is recreated.
 */
package com.tormelin.moboshort.ui.play.pay

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.moboshort.R
import com.tormelin.moboshort.model.LocalRechargeResult
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.repository.PayRepository
import com.tormelin.moboshort.repository.PayTestEnv
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The coin offer on leaving a locked episode, from the server's back recommendation: its pack and
 * price; buying it orders that pack at the pay server (unpaid without a paying store), and closing
 * it on the way out leaves the screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReturnRechargeCoinDialogFragmentTest {

    @Test
    fun theBackOfferOrdersItsPackAndClosingItLeavesTheScreen() {
        // Each call gives a fresh server account. The order lookup below filters by its id, so
        // orders left by other tests don't count.
        val account = PayTestEnv.newAccount()
        val offer = runBlocking { PayRepository.getInstance().getReturnRechargeRecommend(1001322) }.data!!
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val results = ArrayList<String>()
        // observeForever needs no lifecycle owner. Each "rechargeFailed" event adds one entry, and
        // the wait after the tap treats the first entry as the end of the pay attempt.
        LiveEventBus.get<LocalRechargeResult>("rechargeFailed").observeForever { results += "rechargeFailed" }

        // needFinishActivity = true is what makes the close button finish the activity at the end
        // of the test. fromVideoActivity is passed as the player would pass it.
        val dialog = ReturnRechargeCoinDialogFragment.newInstance(
            offer.coinShopItem!!, offer.paymentList, offer.title, offer.paySource, 1001322,
            offer.getOperationItem(), needFinishActivity = true, fromVideoActivity = true,
        )
        dialog.show(activity.supportFragmentManager, "returnRechargeDialogFragment")
        PayTestEnv.idle()
        val view = dialog.requireView()
        // The dialog fills these views from the coinShopItem of the server's recommendation, so
        // the texts show the server's pack values.
        assertEquals("500", view.findViewById<TextView>(R.id.coinValueView).text.toString())
        assertEquals("+50 bonus", view.findViewById<TextView>(R.id.bonusView).text.toString())

        view.findViewById<android.view.View>(R.id.rechargeBtn).performClick()
        PayTestEnv.waitFor { results.isNotEmpty() }
        // single() fails on zero or several matches, so exactly one tap must produce exactly one
        // order for this account.
        val order = PayTestEnv.server.state.pay.orders.values.single { it.accountId == account.id }
        assertEquals("coins_499", order.goods.productId)
        // The order exists but stays unpaid, since no store completes the purchase in this
        // environment.
        assertFalse(order.paid)

        view.findViewById<android.view.View>(R.id.closeBtn).performClick()
        PayTestEnv.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aVipOfferThatTheSystemRecreatesWithoutItsCardCloses() {
        PayTestEnv.newAccount()
        val offer = runBlocking { PayRepository.getInstance().getReturnRechargeRecommend(1001322) }.data!!
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        // RechargeCardItemEntity() is a default card with none of the server's values. The dialog
        // is shown with it, then the activity is recreated.
        ReturnRechargeVIPDialogFragment.newInstance(
            RechargeCardItemEntity(), offer.title, offer.paySource, 1001322, offer.getOperationItem(),
            needFinishActivity = false, paymentList = offer.paymentList, fromVideoActivity = true,
        ).show(controller.get().supportFragmentManager, "returnRechargeDialogFragment")
        PayTestEnv.idle()

        // recreate destroys the activity and builds a new one, and the fragment manager brings
        // back its fragments. The tag lookup on the new activity's manager returns null only if
        // the restored dialog removed itself.
        controller.recreate()
        PayTestEnv.idle()
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("returnRechargeDialogFragment"))
    }
}
