/*
 * Converts dimensions to pixels and reads screen size, status bar, navigation bar and display
 * cutout information from display metrics and framework resources.
 */
package com.tormelin.moboshort.core.util

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

object DisplayUtil {

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives
     * 27.5 + 0.5 = 28.
     */
    fun dpToPx(context: Context, dpValue: Float): Int {
        val scale: Float = context.getResources().getDisplayMetrics().density
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * Scales by the physical screen width over a design width rather than by density, using system
     * resources instead of a context, e.g. on a 1080 px wide screen with design width 360 the
     * scale is 3 and 16 becomes 48. A zero design width returns 0 so the division never runs.
     */
    fun designDpToPx(dpValue: Float, designWidth: Float = 360f): Int {
        if (designWidth == 0f) return 0
        val displayMetrics = Resources.getSystem().displayMetrics
        val screenWidth = displayMetrics.widthPixels
        val scale = screenWidth / designWidth
        return (dpValue * scale + 0.5f).toInt()
    }

    fun spToPx(context: Context, sp: Float): Float {
        // Uses the sp unit, so the result follows the user's font scale as well as density.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics())
    }

    fun toPixels(context: Context, unit: Int, value: Float): Float {
        return TypedValue.applyDimension(unit, value, context.resources.displayMetrics)
    }

    fun statusBarHeight(context: Context): Int {
        // getIdentifier returns 0 when the framework has no such resource, which leads to a height
        // of 0.
        val id: Int = context.getResources().getIdentifier("status_bar_height", "dimen", "android")
        if (id > 0) {
            return context.getResources().getDimensionPixelSize(id)
        } else {
            return 0
        }
    }

    fun navigationBarHeight(context: Context): Int {
        val id: Int = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android")

        // The height is reported only when the bar is considered visible, so a device that defines
        // the dimension but hides the bar gets 0.
        return if (id > 0 && isNavigationBarShown(context)) {
            context.getResources().getDimensionPixelSize(id)
        } else {
            0
        }
    }

    fun isNavigationBarShown(context: Context): Boolean {
        val resourceId: Int = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android")
        var hasNavigation: Boolean = false
        if (resourceId > 0) {
            // 检测虚拟导航键
            hasNavigation = context.getResources().getBoolean(resourceId)
        }

        // The system property, read through reflection, overrides the resource flag: "1" means no
        // on-screen bar and "0" forces one. Any other value, or a failed lookup, keeps the
        // resource's answer.
        try {
            // 检查是否有物理导航键
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java)
            val navBarOverride = getMethod.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String

            if ("1" == navBarOverride) {
                hasNavigation = false
            } else if ("0" == navBarOverride) {
                hasNavigation = true
            }
        } catch (e: Exception) {
        }

        return hasNavigation
    }

    /** Whether the device's main display has a cutout (a notch), as its configuration declares. */
    fun hasDisplayCutout(context: Context): Boolean {
        val id: Int = context.resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android")
        return id > 0 && context.resources.getString(id).isNotBlank()
    }

    fun screenWidth(context: Context): Int {
        val displayMetrics = context.getResources().getDisplayMetrics()
        return displayMetrics.widthPixels
    }

    fun screenHeight(context: Context): Int {
        val displayMetrics = context.getResources().getDisplayMetrics()
        return displayMetrics.heightPixels
    }
}
