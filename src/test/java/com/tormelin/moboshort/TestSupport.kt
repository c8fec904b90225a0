package com.tormelin.moboshort

import android.os.Looper
import android.provider.Settings
import com.tormelin.component.core.CDComponent
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.http.VideoHttpRequest
import moboserver.MoboServer
import moboserver.core.Catalogue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rm.aa.adremover.TestRMApplication
import java.time.Duration

/** A test class's backend stand-in (a class rule): started and named the app's gateway host before its tests, stopped after. */
class BackendStandIn(catalogue: Catalogue = Catalogue.load()) : ExternalResource() {
    val server = MoboServer(catalogue)

    override fun before() {
        server.start()
        System.setProperty(TestRMApplication.GATEWAY_HOST_PROPERTY, server.baseUrl)
    }

    override fun after() {
        System.clearProperty(TestRMApplication.GATEWAY_HOST_PROPERTY)
        server.stop()
    }
}

/** Lets the main looper run, its clock moving [stepMs] a turn (0: only what is due), and the network threads real time, until [done]; fails after a minute of real time. */
fun waitUntil(what: String, stepMs: Long = 0, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(20)
        val looper = shadowOf(Looper.getMainLooper())
        if (stepMs == 0L) looper.idle() else looper.idleFor(Duration.ofMillis(stepMs))
    }
}

/**
 * For a test on a bare Application: what the app's start-up sets before its first call, with the
 * device [deviceId] and [server] as the stored gateway host.
 */
fun pointTheAppAt(server: MoboServer, deviceId: String = "device-1") {
    val app = RuntimeEnvironment.getApplication()
    CDApplication.appContext = app
    CDApplication.baseContext = app
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
    CDComponent.getInstance().init(app, CDConfigs.appId, CDConfigs.clientTag, "6833", "6833", "", 531)
    AppPrefs.videoHttpServiceGatewayHost = server.baseUrl
    VideoHttpRequest.init(false)
}
