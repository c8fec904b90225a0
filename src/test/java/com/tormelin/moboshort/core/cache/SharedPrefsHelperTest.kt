/*
 * Checks that SharedPrefsHelper instances opened on the same file name share their values, while a
 * helper on another name sees none of them.
 */
package com.tormelin.moboshort.core.cache

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SharedPrefsHelperTest {

    @Test
    fun valuesWrittenUnderOneNameAreReadBackByAnotherHelperOfThatName() {
        val context = RuntimeEnvironment.getApplication()
        val writer = SharedPrefsHelper(context, "settings")
        writer.putString("videoHttpServiceGatewayHost", "https://gw.example/")
        writer.putLong("installTime", 1700000000000L)
        writer.putBoolean("isFirstLaunch", false)

        // A second helper on "settings" must read what the first wrote, so the writes are visible
        // to a new instance of the same name.
        val reader = SharedPrefsHelper(context, "settings")
        assertEquals("https://gw.example/", reader.getString("videoHttpServiceGatewayHost"))
        assertEquals(1700000000000L, reader.getLong("installTime"))
        assertEquals(false, reader.getBoolean("isFirstLaunch", true))

        // Another file does not see them; missing keys give the defaults
        val other = SharedPrefsHelper(context, "payPrefs")
        // A missing string reads as an empty string and a missing long as -1, while a missing
        // boolean returns the default passed in.
        assertEquals("", other.getString("videoHttpServiceGatewayHost"))
        assertEquals(-1L, other.getLong("installTime"))
        assertTrue(other.getBoolean("isFirstLaunch", true))
    }
}
