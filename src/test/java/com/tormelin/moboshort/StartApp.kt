package com.tormelin.moboshort

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import moboserver.MoboServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import rm.aa.adremover.TestRMApplication
import java.time.Duration

/**
 * The start command, not a test (README "Start the app"): `mvn -Pstart test -Dstart.seconds=8`.
 * Starts the backend stand-in on this machine, lets Robolectric create the manifest's Application
 * (TestRMApplication, i.e. RMApplication with the device id and the stored gateway host), opens
 * the launcher activity and lets simulated time pass, printing each activity it reaches and
 * writing a PNG of each into target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class StartApp {

    companion object {
        private val server = MoboServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start(System.getProperty("start.port", "0").toInt())
            System.setProperty(TestRMApplication.GATEWAY_HOST_PROPERTY, server.baseUrl)
            println("SERVER ${server.baseUrl}")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty(TestRMApplication.GATEWAY_HOST_PROPERTY)
            server.stop()
        }
    }

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "8").toDouble()
        val stepMs = System.getProperty("start.stepMs", "100").toLong()
        val app = RuntimeEnvironment.getApplication()
        println("APP ${app.javaClass.name} (extends ${app.javaClass.superclass.name})")
        val looper = shadowOf(Looper.getMainLooper())
        val running = mutableListOf<ActivityController<out Activity>>()
        val t0 = SystemClock.uptimeMillis()

        fun launch(intent: Intent) {
            val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
            if (info == null || info.packageName != app.packageName) {
                println("INTENT $intent (not one of the app's activities, not opened)")
                return
            }
            val cls = runCatching { Class.forName(info.name).asSubclass(Activity::class.java) }.getOrNull()
            if (cls == null) {
                println("NOT BUILT ${info.name} (still on the pending list of pom.xml)")
                return
            }
            val prev = running.lastOrNull()?.apply { pause() }
            val controller = Robolectric.buildActivity(cls, intent).setup()
            prev?.stop()
            running += controller
            looper.idle()
            val activity = controller.get()
            println("ACTIVITY ${info.name} @${SystemClock.uptimeMillis() - t0}ms -> ${Screens.save(activity, activity.javaClass.simpleName)}")
        }

        launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val end = SystemClock.uptimeMillis() + (seconds * 1000).toLong()
        while (SystemClock.uptimeMillis() < end) {
            Thread.sleep(stepMs) // real time for the network and IO threads
            looper.idleFor(Duration.ofMillis(stepMs)) // simulated time: delays and timers fire
            running.filter { it.get().isFinishing }.forEach {
                it.close()
                running -= it
                println("FINISHED ${it.get().javaClass.name}")
            }
            generateSequence { shadowOf(app).nextStartedActivity }.forEach(::launch)
        }
        running.lastOrNull()?.get()?.let {
            println("END ${it.javaClass.name} -> ${Screens.save(it, it.javaClass.simpleName + "-end")}")
        }
        println("REQUESTS ${server.requests}")
    }
}
