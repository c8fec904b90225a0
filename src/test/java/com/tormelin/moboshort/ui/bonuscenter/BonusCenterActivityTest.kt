package com.tormelin.moboshort.ui.bonuscenter

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import kotlinx.coroutines.runBlocking
import moboserver.MoboServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rm.aa.adremover.TestRMApplication
import java.time.Duration

/** The bonus centre as the home tab's entry opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class BonusCenterActivityTest {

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

    private val account get() = server.state.account(CDAccountManager.userInfo.id)!!

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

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
}
