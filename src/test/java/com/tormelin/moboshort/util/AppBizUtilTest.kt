/*
 * Tests AppBizUtil's number, time and link helpers with a plain Application. setUp sets
 * CDApplication's contexts by hand, fixes the default time zone at UTC and applies saved language
 * 3 through CDLanguageBizManager and syncLocal. tearDown restores the JVM-wide time zone. The last
 * test starts a real MoboServer, points the gateway host preference at it and fetches the
 * agreement pages over HTTP.
 */
package com.tormelin.moboshort.util

import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.langresource.CDLanguageBizManager
import moboserver.MoboServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppBizUtilTest {

    /**
     * The zone in force before the test, kept so tearDown can restore it, since
     * TimeZone.setDefault affects the whole JVM.
     */
    private val timeZone = TimeZone.getDefault()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // With a plain Application the app's onCreate never sets these, and the helpers read them.
        CDApplication.appContext = app
        CDApplication.baseContext = app
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        AppPrefs.currentLangId = 3
        CDLanguageBizManager.loadSavedLangId()
        // syncLocal has to follow loadSavedLangId for the language to reach AppBizUtil's
        // formatting.
        AppBizUtil.syncLocal()
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(timeZone)
    }

    @Test
    fun countsAreCompactFromAThousandWithOneDecimalCutOff() {
        assertEquals("999", AppBizUtil.formatCount(999))
        assertEquals("1K", AppBizUtil.formatCount(1000))
        // The decimal is cut, not rounded: 1299 is 1.299K and shows as 1.2K.
        assertEquals("1.2K", AppBizUtil.formatCount(1299))
        // For the same reason 999_999 stays 999.9K instead of becoming 1000K or 1M.
        assertEquals("999.9K", AppBizUtil.formatCount(999_999))
        assertEquals("1M", AppBizUtil.formatCount(1_000_000))
        // 12_590_000 is 12.59M, cut to 12.5M.
        assertEquals("12.5M", AppBizUtil.formatCount(12_590_000))
    }

    @Test
    fun numbersFollowTheAppLanguageOnceSynced() {
        assertEquals("1,234,567", AppBizUtil.typeSeparator(1_234_567))
        AppPrefs.currentLangId = 16 // German
        CDLanguageBizManager.loadSavedLangId()
        AppBizUtil.syncLocal()
        assertEquals("1.234.567", AppBizUtil.typeSeparator(1_234_567))
    }

    @Test
    fun chatAndExpiryTimesShowTheFlaggedParts() {
        // 13:05 on a fixed day in UTC; clear() zeroes the seconds and milliseconds.
        val time = Calendar.getInstance().apply { clear(); set(2024, Calendar.MARCH, 9, 13, 5) }.timeInMillis
        // Today's messages: minutes only; other days: date and both hour digits, 12-hour clock
        assertEquals("05", AppBizUtil.formatChatTime(time, false, false, false, true, true, false))
        // On the 12-hour clock, hour 13 shows as "01".
        assertEquals("2024-03-09 01:05", AppBizUtil.formatChatTime(time, true, true, true, true, true, false))
        // The last flag appends the AM/PM marker, here PM.
        assertEquals("2024-03-09 01:05 PM", AppBizUtil.formatChatTime(time, true, true, true, true, true, true))
        // The user centre's expiry (epoch seconds): date and the 24-hour hour
        assertEquals("2024-03-09 13", AppBizUtil.formatExpireTime(time / 1000, true, true, true, false, false, false))
    }

    @Test
    fun agreementPagesComeFromTheServerTheAppIsPointedAt() {
        val server = MoboServer()
        server.start()
        try {
            // The helpers build their URLs from this preference.
            AppPrefs.videoHttpServiceGatewayHost = server.baseUrl
            for ((url, title) in listOf(
                AppBizUtil.serviceAgreementUrl() to "Terms of Service",
                AppBizUtil.privacyPolicyUrl() to "Privacy Policy",
            )) {
                // The URL is the assert's message, so a failure shows the address built.
                assertTrue(url, url.startsWith(server.baseUrl))
                val connection = URL(url).openConnection() as HttpURLConnection
                assertEquals(200, connection.responseCode)
                // Each page must load with status 200 and contain its title.
                assertTrue(connection.inputStream.bufferedReader().readText().contains(title))
            }
        } finally {
            // Clearing the preference and stopping the server keeps later tests from reaching a
            // server that is gone.
            AppPrefs.videoHttpServiceGatewayHost = ""
            server.stop()
        }
    }
}
