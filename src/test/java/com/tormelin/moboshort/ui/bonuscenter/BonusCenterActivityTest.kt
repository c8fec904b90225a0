package com.tormelin.moboshort.ui.bonuscenter

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.applovin.sdk.AppLovinStandIn
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.ad.ADManager
import com.tormelin.moboshort.core.account.CDAccountManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The bonus centre as the home tab's entry opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class BonusCenterActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server
    }

    private val account get() = server.state.account(CDAccountManager.userInfo.id)!!

    private fun waitUntil(what: String, condition: () -> Boolean) = com.tormelin.moboshort.waitUntil(what, 20, condition)

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun openingTheBonusCentreSignsInTheDayAndATaskDoneIsClaimedOnce() {
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val before = account.bonus
        val dayOne = server.state.catalogue.signIn.days.first { it.index == 1 }.bonus
        val controller = Robolectric.buildActivity(BonusCenterActivity::class.java).setup()
        val activity = controller.get()

        // the page loads and signs the day in by itself; the server credits it and the page shows it
        waitUntil("the day's sign-in") { account.signedInDay == server.state.today() }
        assertEquals(before + dayOne, account.bonus)
        val tip = activity.findViewById<TextView>(R.id.signInTipView)
        waitUntil("the signed day on the page") { tip.text.toString() == "1 days" }

        // a series followed (as the player does) makes the follow task's reward claimable
        synchronized(server.state) { account.followedSeries.add(1001322L) }
        controller.pause().resume()
        val tasks = activity.findViewById<RecyclerView>(R.id.recyclerView)
        fun followRow() = (0 until tasks.childCount).map { tasks.getChildAt(it) }.first { texts(it).contains("Follow a series") }
        val claim = activity.getString(R.string.task_get_reward)
        waitUntil("the claim button") { followRow().findViewById<TextView>(R.id.goBtn).text == claim }

        followRow().findViewById<TextView>(R.id.goBtn).performClick()
        val done = activity.getString(R.string.task_get_reward_complete)
        waitUntil("the claimed task") { followRow().findViewById<TextView>(R.id.goBtn).text == done }
        assertEquals(before + dayOne + 5, account.bonus)

        // a claimed task's button claims nothing more
        followRow().findViewById<TextView>(R.id.goBtn).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(before + dayOne + 5, account.bonus)
    }

    @Test
    fun aRewardedAdWatchedInTheBonusCentrePaysTheAdTaskUpToItsTimesADay() {
        // a day after the other test's, so that each signs its own day in
        server.state.clockOffsetSeconds += 86_400
        runBlocking { CDAccountManager.loginDeviceAccount() }
        val task = server.state.catalogue.signIn.tasks.first { it.type == 1 }
        val controller = Robolectric.buildActivity(BonusCenterActivity::class.java).setup()
        val activity = controller.get()
        waitUntil("the day's sign-in") { account.signedInDay == server.state.today() }
        // all but one of the task's claims made today
        synchronized(server.state) {
            account.taskClaimsDay = server.state.today()
            account.taskClaims[task.taskId] = task.times - 1
        }
        // the ad SDK starts as the main screen starts it, and the page's ad loads
        var started = false
        LiveEventBus.get<Unit>("requestUMPInit").observe(activity) {
            ADManager.init(activity)
            started = true
        }
        ADManager.loadAds()
        waitUntil("the ad SDK") { started }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppLovinStandIn.loadMillis + 100))
        controller.pause().resume()
        val tasks = activity.findViewById<RecyclerView>(R.id.recyclerView)
        fun adRow() = (0 until tasks.childCount).map { tasks.getChildAt(it) }.first { texts(it).contains(task.title) }
        waitUntil("the task's count") { texts(adRow()).contains("${task.times - 1}/${task.times} today") }
        val before = account.bonus

        // the ad plays to its end; its reward is the task's bonus
        adRow().findViewById<View>(R.id.watchRewardADBtn).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppLovinStandIn.watchMillis))
        waitUntil("the ad's reward") { account.bonus == before + task.bonus }
        // that was the day's last: the task is done for today
        val done = activity.getString(R.string.task_get_reward_complete)
        waitUntil("the task done") { texts(adRow()).contains(done) }
        controller.pause().stop().destroy()
        server.state.clockOffsetSeconds -= 86_400
    }
}
