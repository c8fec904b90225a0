/*
 * Checks RechargeDialog, the half page shown for a locked episode that the balance doesn't cover.
 * The first test loads the page config from the server and checks the balance text and the sizes
 * of the three lists. It then taps the first coin pack and forwards the resulting request to
 * PayBizManager.dispatchPay, as the play screen does. The pay attempt ends with "rechargeFailed",
 * one unpaid order and no coins. The second test gives ActivityPayAdapter a mixed run of items and
 * checks the localStyle it writes onto each one.
 */
package com.tormelin.moboshort.ui.play.pay.halfpage

import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.moboshort.R
import com.tormelin.moboshort.model.ADItemEntity
import com.tormelin.moboshort.model.CoinShopItemEntity
import com.tormelin.moboshort.model.EpisDetailEntity
import com.tormelin.moboshort.model.LocalADEventModel
import com.tormelin.moboshort.model.LocalRechargeResult
import com.tormelin.moboshort.model.MixPayItemEntity
import com.tormelin.moboshort.model.MixPayLocalStyle
import com.tormelin.moboshort.model.PaymentTypeInfo
import com.tormelin.moboshort.model.RechargeCardItemEntity
import com.tormelin.moboshort.model.VideoPagePayRequestItem
import com.tormelin.moboshort.repository.PayBizManager
import com.tormelin.moboshort.repository.PayRepository
import com.tormelin.moboshort.repository.PayTestEnv
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The player's half page for a locked episode the balance doesn't cover: the server's coin packs,
 * cards and payment methods; a pack tapped is paid through PayBizManager, as the play screen
 * hands it on, and without a paying store it ends unpaid.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RechargeDialogTest {

    @Test
    fun offersTheServersPacksCardsAndMethodsAndAPackPaysThroughPayBizManager() {
        val account = PayTestEnv.newAccount()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The config is fetched before the dialog exists and handed to it whole. Every count
        // checked below comes from this response.
        val payApi = runBlocking { PayRepository.getInstance().getHalfPayConfig(1001322, 30, 4, false) }.data!!
        val requests = ArrayList<VideoPagePayRequestItem>()
        val results = ArrayList<String>()
        LiveEventBus.get<LocalRechargeResult>("rechargeFailed").observeForever { results += "rechargeFailed" }

        // The episode's price of 30 is set here. The balance view later reads "30 Bonus", which is
        // the new account's bonus.
        val dialog = RechargeDialog(activity, 1001322, EpisDetailEntity(episId = 1001322004, price = 30), payApi, false)
        dialog.setListener(object : RechargeDialog.Listener {
            override fun onWelfareGuideClick() {}
            override fun onRechargeMoreClick() {}
            override fun onClose() {}
            // Only this listener method does anything. It records the request, so the test can
            // check which pack the tap asked for, and passes each field on to dispatchPay
            // unchanged.
            override fun onPayRequest(requestItem: VideoPagePayRequestItem) {
                requests += requestItem
                PayBizManager.dispatchPay(
                    activity, 398765, requestItem.payCodeServer, requestItem.payRequestItem,
                    requestItem.paymentTypeInfo, requestItem.rechargeTarget, requestItem.rechargeExtParam,
                    requestItem.localRechargeEventModel, 1001322, requestItem.channelExtInfo,
                )
            }
            override fun onRechargeCardsExposed(cardItems: Set<RechargeCardItemEntity>) {}
            override fun onLinkUnlock(href: String, taskSeconds: Int) {}
            override fun onAdUnlockRequest(platformADConfig: ArrayList<ADItemEntity>?, localADEventModel: LocalADEventModel) {}
        })
        // Giving the view a fixed 1080×2000 frame lets the RecyclerViews lay out rows, so
        // findViewHolderForAdapterPosition finds a holder for the first pack.
        activity.setContentView(dialog, FrameLayout.LayoutParams(1080, 2000))
        PayTestEnv.idle()

        assertEquals("30 Bonus", dialog.findViewById<TextView>(R.id.balanceBonusView).text.toString())
        // The expected counts are 2 payment methods, 3 coin packs and 2 cards, all as the server's
        // half-page config defines them.
        assertEquals(2, dialog.findViewById<RecyclerView>(R.id.paymentRecyclerView).adapter!!.itemCount)
        val coinGroup = dialog.findViewById<RecyclerView>(R.id.coinRecycleView)
        assertEquals(3, coinGroup.adapter!!.itemCount)
        assertEquals(2, dialog.findViewById<RecyclerView>(R.id.cardRecycleView).adapter!!.itemCount)

        coinGroup.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The tap is asynchronous. The first "rechargeFailed" marks that the pay attempt reached
        // its end.
        PayTestEnv.waitFor { results.isNotEmpty() }

        // The first pack maps to item "coins_099" and pay code 12. single() also proves that one
        // tap produced exactly one request.
        assertEquals("coins_099", requests.single().payRequestItem.itemId)
        assertEquals(12, requests.single().payCodeServer)
        assertFalse(PayTestEnv.server.state.pay.orders.values.single { it.accountId == account.id }.paid)
        // The order was created but never paid, so the server credited no coins.
        assertEquals(0L, account.coins)
    }

    @Test
    fun anOddRunOfPacksOpensWithAFullRowAndALimitedCardKeepsItsOwn() {
        // A lambda gives a new entity on each call. submitData writes localStyle onto the items
        // themselves, so reused instances would all end with the last style written.
        val pack = { MixPayItemEntity(payItem = CoinShopItemEntity()) }
        val card = MixPayItemEntity(cardItem = RechargeCardItemEntity())
        val limited = MixPayItemEntity(payItem = CoinShopItemEntity(propType = 1))
        val items = arrayListOf(pack(), pack(), card, pack(), limited, pack(), pack())
        // submitData sets each item's localStyle in place, which is why the list can be checked
        // straight after this call.
        ActivityPayAdapter(false).submitData(items, PaymentTypeInfo(isDefault = true))

        // Expected trace across seven items: the first two packs are half rows and the card gets
        // SIGN_IN_CARD. The lone pack after the card, a run of one, gets a full row. The limited
        // pack (propType = 1) gets LIMITED_CARD and doesn't join the packs' rows. The last two
        // packs are half rows again.
        val full = MixPayLocalStyle.RECHARGE_FULL
        val half = MixPayLocalStyle.RECHARGE_65
        assertEquals(
            listOf(half, half, MixPayLocalStyle.SIGN_IN_CARD, full, MixPayLocalStyle.LIMITED_CARD, half, half),
            items.map { it.localStyle },
        )
    }
}
