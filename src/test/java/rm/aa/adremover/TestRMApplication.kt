package rm.aa.adremover

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.tormelin.moboshort.core.CDApplication
import com.tormelin.moboshort.core.biz.AppPrefs
import com.tormelin.moboshort.core.biz.CDConfigs
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The manifest's Application as tests and the start command run it. Robolectric takes a class
 * named "Test" + the manifest's application class from the test class path in its place; this one
 * is RMApplication itself, with the two things a phone has before the app starts and Robolectric
 * lacks, set in attachBaseContext, before RMApplication.onCreate runs the app's start-up:
 * - the device's ANDROID_ID (Robolectric has none; the server refuses a blank deviceId),
 *   [ANDROID_ID_PROPERTY] or "robolectric-device";
 * - the stored gateway host, the `settings` key that the app itself keeps after its gateway call,
 *   set to the backend stand-in on this machine when [GATEWAY_HOST_PROPERTY] names it; the pay
 *   module's server host (CDConfigs.mpayHost) is the same stand-in then;
 * - the manifest's network permissions, which a phone grants at install (Firebase Analytics
 *   collects nothing without them);
 * - an active network with internet access, as a phone's connected network has (Coil judges the
 *   device offline without it and fetches no picture);
 * - a default uncaught-exception handler, which Android always has: the Sensors SDK's crash
 *   handler hands an uncaught exception of a background thread (e.g. one of AppsFlyer's, left
 *   over from an earlier test of the same process) to it, and without one calls System.exit,
 *   which would end the whole test run; this one prints it, as the JVM does.
 */
class TestRMApplication : RMApplication() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                System.err.println("Uncaught exception in thread ${thread.name}")
                e.printStackTrace()
            }
        }
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val connectivity = base.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
        if (Settings.Secure.getString(base.contentResolver, Settings.Secure.ANDROID_ID).isNullOrBlank()) {
            Settings.Secure.putString(
                base.contentResolver,
                Settings.Secure.ANDROID_ID,
                System.getProperty(ANDROID_ID_PROPERTY, "robolectric-device"),
            )
        }
        System.getProperty(GATEWAY_HOST_PROPERTY)?.let {
            // AppPrefs opens its file through appContext, which CDApplication sets only in onCreate
            CDApplication.appContext = base
            AppPrefs.videoHttpServiceGatewayHost = it
            CDConfigs.mpayHost = it
        }
    }

    companion object {
        const val ANDROID_ID_PROPERTY = "moboshort.androidId"
        const val GATEWAY_HOST_PROPERTY = "moboshort.gatewayHost"
    }
}
