/*
 * Turns incoming push message data into system notifications and keeps a stored list of at most 45
 * received notifications. buildNotification first calls initializeVar to fill the shared context
 * and NotificationManager fields, then posts the notification and calls saveNotification.
 * saveNotification writes the list through StorageManager, raises a counter in SharedPreferences
 * and broadcasts a local NOTIFICATION_EVENT. decreaseNotifications reverses that counter and
 * cancels the system notification. Messages with a "family" key are shown at once; other messages
 * first load the "mediaUrl" image as a bitmap.
 */
package com.torvomex.nuevoyo.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.messaging.RemoteMessage
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.app.GlideApp
import com.torvomex.nuevoyo.data.network.models.Notifications
import com.torvomex.nuevoyo.data.storage.StorageManager
import com.torvomex.nuevoyo.models.Notification
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.utils.convertDate2String
import com.torvomex.nuevoyo.views.HomeActivity
import java.util.Calendar

/**
 * Null until initializeVar runs; each function here that reads this field or appContext calls
 * initializeVar first, or is called only after it.
 */
private var notificationManager: NotificationManager? = null
private val ADMIN_CHANNEL_ID = "NOVO"
private var appContext: Context? = null

/**
 * Adds the current epoch seconds, reduced modulo Int.MAX_VALUE, to the given id; for example, id 5
 * at 1000 seconds gives 1005, so two messages with the same id in the same second get the same
 * value.
 */
fun generateNotificationId(id: Int): Int {
    // Maximun int value
    val limit = Int.MAX_VALUE
    val cal = Calendar.getInstance()
    val now = cal.time
    val timeInterval = ((now.time / 1000) % limit).toInt()
    return id + timeInterval
}

fun buildNotification(context: Context, remoteMessage: RemoteMessage) {
    initializeVar(context)
    var id: Int = 0
    // A non-numeric "id" value makes toInt throw; a missing key leaves 0 before the time offset is
    // added.
    if (remoteMessage.data["id"] !== null) {
        id = remoteMessage.data["id"]!!.toInt()
    }
    id = generateNotificationId(id)

    val title: String? = remoteMessage.data["title"]
    val body: String? = remoteMessage.data["body"]

    val intent = Intent(appContext, HomeActivity::class.java)
    intent.putExtra("NOTIFICATION_ID" , id)
    intent.putExtra("TITLE" , title)
    // The request code is the millisecond clock truncated to Int, and FLAG_CANCEL_CURRENT cancels
    // any existing matching PendingIntent, so each tap opens HomeActivity with this message's
    // extras.
    val pendingIntent = PendingIntent.getActivity(
        context,
        System.currentTimeMillis().toInt(),
        intent,
        PendingIntent.FLAG_CANCEL_CURRENT
    )

    val defaultSoundUri =
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

    // Family messages get a text-only notification at once; all other messages post nothing until
    // Glide delivers the bitmap, so a failed image load shows nothing and saves nothing.
    if (remoteMessage.data["family"] != null) {
        val notificationBuilder = NotificationCompat.Builder(appContext!!, ADMIN_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_nuevoyo)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setDefaults(-1) // lights, sound and vibrate if the user's device settings have those features enabled.
            .setContentIntent(pendingIntent)
            .setTicker(title)
            .setWhen(0)

        // Notification channels exist only from Android O on, and recreating a channel with an
        // existing id does not reset it, so calling this on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            setupNotificationChannels()
        notificationManager!!.notify(id, notificationBuilder.build())
        saveNotification(remoteMessage, id, context)
    } else {
        var imageUrl = remoteMessage.data["mediaUrl"]
        GlideApp.with(context)
            .asBitmap()
            .load(imageUrl)
            .into(object : CustomTarget<Bitmap?>() {
                // Runs when the bitmap is ready and uses it both as the expanded big picture and
                // as the large icon.
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    val notificationBuilder = NotificationCompat.Builder(appContext!!, ADMIN_CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_nuevoyo)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setDefaults(-1) // lights, sound and vibrate if the user's device settings have those features enabled.
                        .setContentIntent(pendingIntent)
                        .setTicker(title)
                        .setWhen(0)
                        .setStyle(
                            NotificationCompat.BigPictureStyle().bigPicture(resource)
                        ) // Include a large icon in the notification
                        .setLargeIcon(resource)

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        setupNotificationChannels()
                    notificationManager!!.notify(id, notificationBuilder.build())
                    saveNotification(remoteMessage, id, context)
                }

                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }


}

/**
 * Family messages get type 0 and their "html" value, and they raise the fixed count; other
 * messages get type 3 and store "mediaUrl" in the same mediaUrl field.
 */
fun saveNotification(remoteMessage: RemoteMessage, id: Int, context: Context) {
    val mSharedPref = SharedPreferences(context)
    // Read before this call's increment, so the new entry goes to this index: with 2 family
    // entries saved, a new family or plain entry goes to index 2, ahead of older plain entries.
    val fixedNotifCount: Int = mSharedPref.getFixedNotifCount()

    // get current time
    val cal = Calendar.getInstance()
    val currentTime = cal.time
    val time = convertDate2String(currentTime, true) ?: ""

    var html: String? = ""
    var family: String? = ""
    var typeOfNotif = 3

    if (remoteMessage.data["family"] !== null) {
        html = remoteMessage.data["html"]
        family = remoteMessage.data["family"] ?: ""
        typeOfNotif = 0
        mSharedPref.setFixedNotifCount(fixedNotifCount + 1)
    } else {
        html = remoteMessage.data["mediaUrl"]
        typeOfNotif = 3
    }

    val newNotif = Notification(
        id = id,
        title = remoteMessage.data["title"],
        description = remoteMessage.data["body"],
        mediaUrl = html,
        isReaded = false,
        createdAt = time,
        notificationType = typeOfNotif,
        family = family
    )
    val MAX_AMOUNT_NOTIFS = 45

    val notificationsObject = StorageManager.getInstance().getNotifications() ?: Notifications()
    // With 45 entries, index 44 is the last one, so it is dropped and the add below brings the
    // size back to 45.
    if (notificationsObject.notificationList.size > (MAX_AMOUNT_NOTIFS - 1)) {
        try {
            val notif = notificationsObject.notificationList[(MAX_AMOUNT_NOTIFS - 1)]
            Log.d("-->", "enter try, notification 2 remove--> "+ notif.title )
            // An unread entry that is dropped still counts toward notificationCount, so it is
            // decreased and its system notification is removed; a null id throws inside the try
            // and is only printed.
            if (notif.isReaded == false) {
                Log.d("-->", "has NOT readed")
                decreaseNotifications(context, notif.id!!)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        notificationsObject.notificationList.removeAt(MAX_AMOUNT_NOTIFS - 1)
    }
    // The count of family notifications ever saved can pass the list's size once older entries
    // are dropped, so the position stops at the end of the list.
    notificationsObject.notificationList.add(minOf(fixedNotifCount, notificationsObject.notificationList.size), newNotif)
    // Overwrites the whole list stored under this key with the updated list.
    StorageManager.getInstance().storageJsonString(
        "GET_NOTIFICATIONS",
        notificationsObject.toString()
    )
    Log.d("-->" , "SavednotificationsObject.toString() "+notificationsObject)
    val intent = Intent("NOTIFICATION_EVENT")

    // The counter moves together with the broadcast: true here for an addition, and false in
    // decreaseNotifications for a removal.
    mSharedPref.notificationCount = mSharedPref.notificationCount + 1
    intent.putExtra("NOTIFICATION_ADD", true)

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
}

/**
 * Replaces the stored list with an empty one; notificationCount and the fixed count stay
 * unchanged.
 */
fun clearNotifications() {
    val notificationsObject = Notifications()
    StorageManager.getInstance().storageJsonString(
        "GET_NOTIFICATIONS",
        notificationsObject.toString()
    )
}

fun decreaseNotifications(context: Context, id: Int) {
    // Needed because notificationManager is null if no notification was built earlier in this
    // process.
    initializeVar(context)
    val mSharedPref = SharedPreferences(context)

    mSharedPref.notificationCount = mSharedPref.notificationCount - 1
    val intent = Intent("NOTIFICATION_EVENT")

    intent.putExtra("NOTIFICATION_ADD", false)

    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    notificationManager!!.cancel(id)
}

/**
 * Creates the "NOVO" channel at default importance with red lights, vibration and a badge; it
 * expects initializeVar to have set appContext.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
private fun setupNotificationChannels() {
    val adminChannelName: CharSequence =
        appContext!!.getString(R.string.notification_channel)
    val adminChannelDescription = appContext!!.getString(R.string.notification_description)
    val adminChannel: NotificationChannel
    adminChannel = NotificationChannel(
        ADMIN_CHANNEL_ID,
        adminChannelName,
        NotificationManager.IMPORTANCE_DEFAULT
    )
    adminChannel.description = adminChannelDescription
    adminChannel.enableLights(true)
    adminChannel.lightColor = Color.RED
    adminChannel.enableVibration(true)
    adminChannel.setShowBadge(true)
    notificationManager!!.createNotificationChannel(adminChannel)
}

private fun initializeVar(context: Context) {
    // Keeps the application context and not the caller's, so the stored field does not hold a
    // service or activity.
    appContext = context.applicationContext
    notificationManager =
        appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
