/*
 * On each incoming Firebase message, posts a notification built from the "title" and "message"
 * data fields. Tapping it opens Welcome as a fresh task with the extra "notified" set to true. It
 * then sends a local "MYPSH" broadcast carrying the badge value.
 */
package com.jalvevan.amplia

import android.app.PendingIntent
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlin.random.Random

class MyFBMessaging : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        var intent = Intent(this, Welcome::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra("notified", true)

        var pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        var builder = NotificationCompat.Builder(this, "amplia4u")
            .setContentTitle(remoteMessage.data["title"])
            .setContentText(remoteMessage.data["message"])
            .setSmallIcon(R.drawable.ic_stat_amplia)
            .setContentIntent(pendingIntent)
            .setNumber(Integer.parseInt(remoteMessage.data["badge"] ?: "0"))

        with(NotificationManagerCompat.from(this)) {
            // A random ID, so a new notification rarely replaces an earlier one.
            notify(Random.nextInt(), builder.build())
        }

        val data = if (remoteMessage.data.containsKey("badge")) {
            remoteMessage.data["badge"].toString()
        } else {
            143.toString()
        }

        val broadcastIntent = Intent("MYPSH")
        broadcastIntent.putExtra("DATA", "body")
        broadcastIntent.putExtra("badge", data)

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent)
    }
}
