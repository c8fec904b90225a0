/*
 * Checks that ReportManager.rechargeSuccess reaches the three report services the app registers,
 * while the Kochava slot stays null. For each SDK, its offline storage is read before and after
 * the call. These are Firebase Analytics' local SQLite messages table, the Facebook events file
 * written after a flush, and AppsFlyer's debug log lines captured by ShadowLog. Each count must
 * rise above its earlier value. waitFor polls for up to 60 s, running the main looper between
 * checks.
 */
package com.tormelin.moboshort.report

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.appsflyer.AppsFlyerLib
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.FirebaseApp
import com.tormelin.moboshort.BackendStandIn
import com.tormelin.moboshort.report.appsflyer.ReportAppsflyerService
import com.tormelin.moboshort.report.base.ReportManager
import com.tormelin.moboshort.report.facebook.ReportFacebookService
import com.tormelin.moboshort.report.firebase.ReportFirebaseService
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The report services that the app's start-up finds through DRouter, each a real SDK offline:
 * an event shows where the SDK keeps it (Firebase Analytics' local store, the Facebook events it
 * persists when a flush can't be sent, AppsFlyer's event log).
 */
@RunWith(RobolectricTestRunner::class)
class ReportManagerTest {

    companion object {
        @JvmField @ClassRule val standIn = BackendStandIn()
    }

    /**
     * Sleeps 100 ms and drains the main looper between checks. After 60 s of wall time it fails,
     * naming the event it did not see.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("not seen: $what")
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Firebase Analytics' stored events named [name] (earlier tests of this process may have stored some) */
    private fun firebaseAnalyticsCount(name: String): Int {
        val db = FirebaseApp.getInstance().applicationContext.getDatabasePath("google_app_measurement_local.db")
        if (!db.exists()) return 0
        var count = 0
        // Opened read-only, and closed by use() along with the cursor, so the check never writes
        // to the SDK's database.
        SQLiteDatabase.openDatabase(db.path, null, SQLiteDatabase.OPEN_READONLY).use {
            it.rawQuery("select entry from messages", null).use { c ->
                while (c.moveToNext()) {
                    val entry = c.getBlob(0)
                    // The blob's text encoding is not known here, so the name is searched as both
                    // UTF-16LE and ISO-8859-1 text. A row matching either counts once.
                    if (String(entry, Charsets.UTF_16LE).contains(name) || String(entry, Charsets.ISO_8859_1).contains(name)) count++
                }
            }
        }
        return count
    }

    private fun facebookPersistedCount(file: File, name: String) =
        if (file.exists()) String(file.readBytes(), Charsets.ISO_8859_1).windowed(name.length).count { it == name } else 0

    @Test
    fun aPurchaseReachesEachRegisteredServiceAndTheMissingOneIsSkipped() {
        RuntimeEnvironment.getApplication()
        assertTrue(ReportManager.facebookService is ReportFacebookService)
        assertTrue(ReportManager.firebaseService is ReportFirebaseService)
        assertTrue(ReportManager.appsflyerService is ReportAppsflyerService)
        // No module provides a Kochava service
        assertNull(ReportManager.kochavaService)
        // Debug logging makes AppsFlyer write event names to the log that ShadowLog captures,
        // which is how the last wait finds af_purchase.
        AppsFlyerLib.getInstance().setDebugLog(true)
        val facebookStore = File(FacebookSdk.getApplicationContext().filesDir, "AppEventsLogger.persistedevents")
        // The counts are taken before the call because earlier tests may have stored purchases
        // already; each wait then needs a strict increase.
        val firebaseBefore = firebaseAnalyticsCount("purchase")
        val facebookBefore = facebookPersistedCount(facebookStore, "fb_mobile_purchase")

        ReportManager.rechargeSuccess("4.99", 42)

        waitFor("Firebase Analytics' purchase") { firebaseAnalyticsCount("purchase") > firebaseBefore }
        // The flush pushes the pending events out of memory. With no connection, they land in the
        // persisted events file polled next.
        AppEventsLogger.newLogger(FacebookSdk.getApplicationContext()).flush()
        waitFor("Facebook's purchase") { facebookPersistedCount(facebookStore, "fb_mobile_purchase") > facebookBefore }
        waitFor("AppsFlyer's af_purchase") {
            ShadowLog.getLogs().any { it.tag.startsWith("AppsFlyer") && it.msg.contains("af_purchase") }
        }
    }
}
