/*
 * Receives Firebase Cloud Messaging callbacks and hands them to PushManager. Messages carrying a
 * non-empty data map go, together with their notification part, to handleReceivedPushMessage, and
 * every new registration token goes to registerToken.
 */
package com.tormelin.moboshort.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CDFirebaseMessagingService:FirebaseMessagingService() {

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val from = remoteMessage.from
        // Notification-only messages with an empty data map are not forwarded.
        if (!remoteMessage.data.isNullOrEmpty()){
            PushManager.handleReceivedPushMessage(remoteMessage.notification, remoteMessage.data)
        }
    }

    override fun onNewToken(token: String) {
        PushManager.registerToken(token)
    }
}
