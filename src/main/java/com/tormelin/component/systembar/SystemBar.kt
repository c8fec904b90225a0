package com.tormelin.component.systembar

import android.app.Activity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Controls the status and navigation bars of one activity's window: their colours, dark or light
 * icons, drawing the content under them (immersive mode) and hiding them (fullscreen mode).
 */
class SystemBar(private val activity: Activity) {
    private val window get() = activity.window
    private val controller get() = WindowCompat.getInsetsController(window, window.decorView)

    var isFullscreenMode: Boolean = false
        set(value) {
            field = value
            controller.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (value) {
                controller.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars())
            }
        }

    fun setStatusBarColor(color: Int) {
        window.statusBarColor = color
    }

    fun setNavigationBarColor(color: Int) {
        window.navigationBarColor = color
    }

    fun setStatusBarTextColorDark(dark: Boolean) {
        controller.isAppearanceLightStatusBars = dark
    }

    fun setNavigationBarTextColorDark(dark: Boolean) {
        controller.isAppearanceLightNavigationBars = dark
    }

    /** The content draws under transparent bars; views keep clear of them through their insets. */
    fun startImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
    }

    fun stopImmersiveMode() {
        WindowCompat.setDecorFitsSystemWindows(window, true)
    }
}
