package com.tormelin.moboshort.core.util

import android.content.Context
import android.content.Intent

/**
 * The unread count on the launcher icon. Android has no common call for it: the launchers that
 * show counts listen for the BADGE_COUNT_UPDATE broadcast, which names the app and its launcher
 * activity.
 */
object BadgeUtil {

    fun setCount(context: Context, count: Int) {
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.component ?: return
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
            .putExtra("badge_count", count.coerceAtLeast(0))
            .putExtra("badge_count_package_name", context.packageName)
            .putExtra("badge_count_class_name", launcher.className)
        try {
            context.sendBroadcast(intent)
        } catch (e: Exception) {
        }
    }
}
