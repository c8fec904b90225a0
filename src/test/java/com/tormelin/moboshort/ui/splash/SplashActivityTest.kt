package com.tormelin.moboshort.ui.splash

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.gson.JsonParser
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.R
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.account.UserInfoEntity
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.ui.main.MainActivity
import com.tormelin.moboshort.ui.play.PlayVideoActivity
import kotlinx.coroutines.runBlocking
import moboserver.core.Catalogue
import moboserver.core.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.InputStreamReader
import java.time.Duration

/** The app's start from its launcher, through the splash's open-screen advert, to the main screen. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
        private val server = standIn.server

        private const val DEVICE_LOGIN = "POST account/app/account/getByDeviceId"
        private const val ACCOUNT_REFRESH = "POST account/app/account/getInfo"
        private const val OPEN_SCREEN = "POST pay/app/activity/getOpenScreen"
        private const val POP_UP = "POST pay/app/activity/getPopUpWin"
        private const val POSITION_COUNT = "POST pay/app/activity/positionCount"

        /** Real time for the network threads, the same simulated time for the splash's delays and timers. */
        fun waitUntil(timeoutMs: Long = 60_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!condition() && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
        }

        /** The screens a test opened; closed after it, so their late answers don't reach the next test. */
        private val opened = ArrayList<ActivityController<*>>()

        fun closeScreens() {
            opened.forEach { it.close() }
            opened.clear()
        }

        fun open(activity: Class<out Activity>, intent: Intent): Activity =
            Robolectric.buildActivity(activity, intent).setup().also { opened += it }.get()

        /** Opens the activity that the launcher opens. */
        fun launch(app: Application): SplashActivity {
            val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            assertEquals(SplashActivity::class.java.name, intent.component?.className)
            return open(SplashActivity::class.java, intent) as SplashActivity
        }

        fun assertMainStarted(app: Application): Intent {
            val next = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, next?.component?.className)
            return next
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun closeScreens() = SplashActivityTest.closeScreens()

    /** A returning user: not the first launch, and the device's account is stored with a live token. */
    private fun returningUser() {
        AppPrefs.isFirstLaunch = false
        runBlocking { CDAccountManager.loginDeviceAccount() }
    }

    @Test
    fun theLauncherReachesMainWithTheDevicesAccountWhenTheAdvertsCountdownEnds() {
        // a fresh install: first launch, no account
        AppPrefs.isFirstLaunch = true
        CDAccountManager.userInfo = UserInfoEntity()

        val splash = launch(app)
        val countDown = splash.findViewById<TextView>(R.id.countDownTextView)
        waitUntil { countDown.visibility == View.VISIBLE }
        // the install time is stored at the first launch
        assertTrue(AppPrefs.installTime > 0)

        // the first launch waited for the device login before the advert
        val account = server.state.account(CDAccountManager.userInfo.id)!!
        assertEquals("robolectric-device", account.deviceId)
        assertFalse(AppPrefs.isFirstLaunch)
        assertTrue(countDown.text.startsWith(splash.getString(R.string.open_screen_skip)))
        assertNull(shadowOf(app).peekNextStartedActivity())

        // the catalogue's advert lasts 3 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val main = open(MainActivity::class.java, assertMainStarted(app))
        assertTrue(splash.isFinishing)
        assertTrue(main.findViewById<View>(R.id.tabHomeView).isSelected)
        assertEquals(account.id, CDAccountManager.userInfo.id)
    }

    @Test
    fun aReturningUserWaitsForItsAccountOnlyWhenItsTokenHasRunOut() {
        // the stored token runs out as it is issued
        server.state.tokenTtlSeconds = 0
        returningUser()
        server.state.tokenTtlSeconds = server.state.catalogue.tokenTtlSeconds
        val stored = CDAccountManager.userInfo

        var before = server.requests.size
        // the router serves each call under the state's lock: while the test holds it, no call is answered
        val expired = synchronized(server.state) {
            launch(app).also {
                waitUntil { server.requests.drop(before).contains(ACCOUNT_REFRESH) }
                // longer than the pause that a live token's start takes before the advert
                waitUntil(1_000) { false }
            }
        }
        assertFalse(server.requests.drop(before).contains(OPEN_SCREEN))
        val countDown = expired.findViewById<TextView>(R.id.countDownTextView)
        waitUntil { countDown.visibility == View.VISIBLE }
        assertEquals(stored.id, CDAccountManager.userInfo.id)
        assertNotEquals(stored.token, CDAccountManager.userInfo.token)
        // the advert's skip label opens the main screen at once
        countDown.performClick()
        assertMainStarted(app)
        assertTrue(expired.isFinishing)

        // now the token is live: the splash goes on to the advert while the account's refresh is unanswered
        before = server.requests.size
        synchronized(server.state) {
            launch(app)
            waitUntil { server.requests.drop(before).contains(OPEN_SCREEN) }
        }
        assertTrue(server.requests.drop(before).contains(ACCOUNT_REFRESH))
        assertTrue(server.requests.drop(before).contains(OPEN_SCREEN))
        assertFalse(server.requests.drop(before).contains(DEVICE_LOGIN))
        assertFalse(AppPrefs.isFirstLaunch)
    }

    @Test
    fun tappingTheAdvertOpensMainAndThenTheAdvertsSeries() {
        returningUser()
        val splash = launch(app)
        val countDown = splash.findViewById<TextView>(R.id.countDownTextView)
        waitUntil { countDown.visibility == View.VISIBLE }

        splash.findViewById<View>(R.id.imgView).performClick()
        open(MainActivity::class.java, assertMainStarted(app))

        val play = shadowOf(app).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, play?.component?.className)
        // the catalogue's advert: ndaction:playvideo(seriesId=1003322)
        assertEquals(1003322L, play.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0L))
    }

    @Test
    fun aLinkInTheLaunchIntentOpensOnceMainIsInFront() {
        returningUser()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .setData(Uri.parse("ndaction:playvideo(seriesId=1006322)"))
        val countDown = open(SplashActivity::class.java, intent).findViewById<TextView>(R.id.countDownTextView)
        waitUntil { countDown.visibility == View.VISIBLE }

        countDown.performClick()
        open(MainActivity::class.java, assertMainStarted(app))

        val play = shadowOf(app).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, play?.component?.className)
        assertEquals(1006322L, play.getLongExtra(PlayVideoActivity.KEY_SERIES_ID, 0L))
    }

    @Test
    fun theMainScreensOfferPopsUpOnceADay() {
        // a day after the other tests' starts, which may have shown it
        server.state.clockOffsetSeconds += 86_400
        returningUser()
        val before = server.requests.size
        // a new process: the main screen's first start checks the notifications, then asks for the pop-up
        CDConfigs.setInitDone(false)
        val splash = launch(app)
        val countDown = splash.findViewById<TextView>(R.id.countDownTextView)
        waitUntil { countDown.visibility == View.VISIBLE }
        countDown.performClick()
        val main = open(MainActivity::class.java, assertMainStarted(app)) as MainActivity
        val controller = opened.last()
        fun offers() = main.supportFragmentManager.fragments.count { it.tag == "returnRechargeDialogFragment" }
        waitUntil { offers() == 1 && server.requests.drop(before).contains(POSITION_COUNT) }
        assertEquals(1, offers())

        // back on the main screen (from the player) twice: asked again, no second offer today
        repeat(2) {
            val asked = server.requests.count { it == POP_UP }
            controller.pause().resume()
            waitUntil { server.requests.count { it == POP_UP } > asked }
        }
        waitUntil(2_000) { offers() > 1 }
        assertEquals(1, offers())

        // the next day it is offered again
        server.state.clockOffsetSeconds += 86_400
        controller.pause().resume()
        waitUntil { offers() > 1 }
        server.state.clockOffsetSeconds -= 2 * 86_400
        assertEquals(2, offers())
    }
}

/** The same start against a server that has no open-screen advert. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityWithoutAdvertTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn(
            InputStreamReader(Catalogue::class.java.getResourceAsStream(Catalogue.RESOURCE)!!).use {
                val json = JsonParser.parseReader(it).asJsonObject.apply { remove("openScreen") }
                Json.gson.fromJson(json, Catalogue::class.java)
            },
        )
        private val server = standIn.server
    }

    @After
    fun closeScreens() = SplashActivityTest.closeScreens()

    @Test
    fun withoutAnAdvertTheSplashOpensMainAsSoonAsTheStartIsDone() {
        val app: Application = RuntimeEnvironment.getApplication()
        AppPrefs.isFirstLaunch = false
        runBlocking { CDAccountManager.loginDeviceAccount() }

        val splash = SplashActivityTest.launch(app)
        SplashActivityTest.waitUntil { splash.isFinishing }

        SplashActivityTest.assertMainStarted(app)
        assertTrue(server.requests.contains("POST pay/app/activity/getOpenScreen"))
        assertEquals(View.GONE, splash.findViewById<View>(R.id.countDownTextView).visibility)
    }
}
