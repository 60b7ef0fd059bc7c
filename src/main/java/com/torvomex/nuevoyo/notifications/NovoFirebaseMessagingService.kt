/*
 * Receives Firebase Cloud Messaging callbacks: a new token is only logged, and each data message
 * is logged and then passed to buildNotification with this service as the context, which shows and
 * saves it.
 */
package com.torvomex.nuevoyo.notifications

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NovoFirebaseMessagingService : FirebaseMessagingService() {

    private val TAG: String = "MyFirebaseToken"
    private val ADMIN_CHANNEL_ID: String = "NOVO"

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.i(TAG, "New registration token received")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.i(TAG, "title: ${remoteMessage.data["title"]}" + "body: ${remoteMessage.data["body"]}"
            + "mediaUrl: ${remoteMessage.data["mediaUrl"]}" + "iconUrl: ${remoteMessage.data["iconUrl"]}")

        buildNotification(this, remoteMessage)
    }
}
