package com.tormelin.moboshort.core.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.tormelin.moboshort.R

/**
 * Posts the app's push notifications on one "push" channel.
 */
object NotificationUtil {

    private const val CHANNEL_ID = "push"

    /**
     * Tapping the notification, or its button when [button] is not blank, starts [intent]. The
     * cover image (the first one given) is shown as the large icon and [label] as the sub text.
     * [pushStyle] names a server-side layout variant; the notification here is the standard one
     * for every style.
     */
    fun showNotification(
        context: Context,
        notifyId: Int,
        smallIcon: Int,
        title: String?,
        subTitle: String?,
        label: String?,
        button: String?,
        intent: Intent,
        image: Bitmap?,
        image2: Bitmap?,
        pushStyle: String?
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(NotificationManager::class.java)
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        context.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }
        }
        val pendingIntent = PendingIntent.getActivity(
            context, notifyId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(subTitle)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
        if (!label.isNullOrBlank()) builder.setSubText(label)
        (image ?: image2)?.let { builder.setLargeIcon(it) }
        if (!button.isNullOrBlank()) builder.addAction(0, button, pendingIntent)
        try {
            NotificationManagerCompat.from(context).notify(notifyId, builder.build())
        } catch (e: SecurityException) {
            // Without the notification permission the push is dropped.
        }
    }
}
