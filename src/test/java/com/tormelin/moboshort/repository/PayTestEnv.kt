package com.tormelin.moboshort.repository

import android.os.Looper
import android.provider.Settings
import com.tormelin.component.core.CDComponent
import com.tormelin.component.pay.base.service.PayHttpRequest
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.account.CDAccountManager
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.CDConfigs
import com.tormelin.moboshort.core.http.VideoHttpRequest
import kotlinx.coroutines.runBlocking
import moboserver.MoboServer
import moboserver.core.Account
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What the pay tests share: one backend stand-in for all of them, and the app's wiring to it for a
 * new device account each time. The pay module takes its server host once per process (an earlier
 * test's app may have started it when it came to the foreground), so the host is set here too.
 */
object PayTestEnv {
    val server: MoboServer by lazy { MoboServer().also { it.start() } }
    private var devices = 0

    /** Points the app (API and pay server) at the stand-in and logs in a new device's account. */
    fun newAccount(): Account {
        val app = RuntimeEnvironment.getApplication()
        CDApplication.appContext = app
        CDApplication.baseContext = app
        val deviceId = "pay-device-${++devices}"
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        CDComponent.getInstance().init(app, CDConfigs.appId, CDConfigs.clientTag, "6833", "6833", "", 531)
        AppPrefs.videoHttpServiceGatewayHost = server.baseUrl
        CDConfigs.mpayHost = server.baseUrl
        PayHttpRequest.setBaseUrl(server.baseUrl)
        VideoHttpRequest.init(false)
        runBlocking { assertTrue(CDAccountManager.loginDeviceAccount()) }
        return server.state.deviceAccount(deviceId)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds (the app's calls run on other threads). */
    fun waitFor(condition: () -> Boolean) {
        repeat(400) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }
}
