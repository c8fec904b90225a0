/*
 * Hands every intent this receiver gets, unchanged, to
 * GooglePlayInstallReferrerManager.handleBroadcast; all handling happens there.
 */
package com.tormelin.moboshort.deeplink.googleplayinstallreferrer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 *
 * @Description  使用广播监听Google Play安装过程时广播时触发

 */
class GooglePlayInstallReferrerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        GooglePlayInstallReferrerManager.handleBroadcast(intent)
    }
}
