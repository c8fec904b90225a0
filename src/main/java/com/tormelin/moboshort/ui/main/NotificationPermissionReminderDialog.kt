/*
 * Inflates the reminder layout in a window with no background of its own and wires its two
 * buttons. The confirm button tries to open the system notification settings for this package,
 * then closes the dialog.
 */
package com.tormelin.moboshort.ui.main

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.tormelin.component.architecture.BaseDialog
import com.tormelin.moboshort.R

/**
 * Asks the user to turn the app's notifications back on: "Turn on" opens the app's notification
 * settings, "Not now" only closes.
 */
class NotificationPermissionReminderDialog(private val activity: FragmentActivity) : BaseDialog(activity) {

    override fun beforeOnCreateView() {
        // The window's default background is cleared, so only the layout's own background draws
        // around the content.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun getContentViewResId(): Int = R.layout.dialog_notification_permission_reminder

    override fun onViewCreated(savedInstanceState: Bundle?) {
        findViewById<View>(R.id.cancelBtn).setOnClickListener { dismiss() }
        findViewById<View>(R.id.confirmBtn).setOnClickListener {
            // Starting the settings screen can throw, for example when no activity handles the
            // action. runCatching drops that failure, so the dialog still closes.
            runCatching {
                activity.startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                )
            }
            dismiss()
        }
    }
}
