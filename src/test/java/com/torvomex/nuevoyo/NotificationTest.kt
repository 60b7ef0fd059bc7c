/*
 * Follows a push message from arrival to reading. NovoFirebaseMessagingService.onMessageReceived
 * is expected to post a system notification, store a Notification through StorageManager, raise
 * prefs.notificationCount and send one local NOTIFICATION_EVENT broadcast. HomeActivity's notif
 * fragment then lists what is stored, and opening an item marks it read and clears the count and
 * the system notifications. saveNotification is also checked directly for its order and its cap of
 * 45 entries, and Notifications for reading back its own text form.
 */
package com.torvomex.nuevoyo

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.torvomex.nuevoyo.data.network.models.Notifications
import com.torvomex.nuevoyo.data.storage.StorageManager
import com.torvomex.nuevoyo.models.Notification
import com.torvomex.nuevoyo.notifications.NovoFirebaseMessagingService
import com.torvomex.nuevoyo.notifications.saveNotification
import com.torvomex.nuevoyo.views.HomeActivity
import com.torvomex.nuevoyo.views.base.BaseInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationTest : AppTest() {
    /**
     * A getter, so every use fetches the shadow of the current NotificationManager.
     */
    private val manager get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Only family messages also carry family and html entries; the rest are plain, like the
     * "imagen" titles used below.
     */
    private fun message(id: Int, title: String, family: String? = null) = RemoteMessage.Builder("m$id")
        .addData("id", id.toString()).addData("title", title).addData("body", "Cuerpo $id")
        .apply { if (family != null) addData("family", family).addData("html", "https://example.invalid/$id") }
        .build()

    /**
     * Always reads the list afresh from the StorageManager singleton, so each call sees the latest
     * saves.
     */
    private fun stored(): MutableList<Notification> = StorageManager.getInstance().getNotifications()!!.notificationList

    @Test
    fun pushMessageIsPostedStoredAndCounted() {
        var badgeEvents = 0
        // Counts local broadcasts with this action; exactly one is expected per message.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { badgeEvents++ }
        }, IntentFilter("NOTIFICATION_EVENT"))
        Robolectric.buildService(NovoFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(message(3, "Hola", family = "Diabetes"))
        // LocalBroadcastManager delivers through the main looper, so the looper is idled before
        // the badge count and stored list are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Hola", shadowOf(manager.allNotifications.single()).contentTitle)
        assertEquals("Hola", stored()[0].title)
        assertEquals(false, stored()[0].isReaded)
        assertEquals(1, prefs.notificationCount)
        assertEquals(1, badgeEvents)
    }

    @Test
    fun notificationListOpensTheDetailAndMarksItRead() {
        prefs.families = true
        Robolectric.buildService(NovoFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(message(3, "Hola", family = "Diabetes"))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.notif_image).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val notif = home.supportFragmentManager.findFragmentByTag("notif")!!
        val list = notif.childFragmentManager.findFragmentByTag("notif_list")!!.requireView().findViewById<RecyclerView>(R.id.rv_purchase)
        // An explicit measure and layout gives the list a size, so its first row has a bound view
        // holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val detail = notif.childFragmentManager.findFragmentByTag("notif_detail")!!.requireView()
        assertEquals("Cuerpo 3", detail.findViewById<TextView>(R.id.description_tv).text.toString())
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.more_btn).visibility)
        // Opening the detail marks the entry read, brings the unread count from 1 to 0 and removes
        // the posted notification.
        assertEquals(true, stored()[0].isReaded)
        assertEquals(0, prefs.notificationCount)
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun familiesGoFirstAndTheListKeeps45() {
        saveNotification(message(1, "imagen 1"), 1, app)
        saveNotification(message(2, "familia 2", family = "Diabetes"), 2, app)
        saveNotification(message(3, "imagen 3"), 3, app)
        // Families go first and the rest newest first: saves of 1 (plain), 2 (family), 3 (plain)
        // give familia 2, imagen 3, imagen 1.
        assertEquals(listOf("familia 2", "imagen 3", "imagen 1"), stored().map { it.title })
        for (i in 4..47) saveNotification(message(i, "imagen $i"), i, app)
        // 47 saves in all, yet the list holds 45 and the family entry keeps the head.
        assertEquals(45, stored().size)
        assertEquals("familia 2", stored()[0].title)
        // Each save past 45 dropped an unread one, so the unread count stays at the list's size.
        assertEquals(45, prefs.notificationCount)
        // Families past the list's length still go in, after the families already kept.
        for (i in 48..92) saveNotification(message(i, "familia $i", family = "Diabetes"), i, app)
        assertEquals(45, stored().size)
        // 46 family messages compete for 45 slots, and the newest family takes the last one.
        assertEquals("familia 92", stored()[44].title)
    }

    @Test
    fun openListFollowsArrivingMessages() {
        prefs.families = true
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.notif_image).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val notif = home.supportFragmentManager.findFragmentByTag("notif")!!
        // A lambda, so each call finds the list fragment's current view, which can differ after
        // going to the detail and back.
        val list = { notif.childFragmentManager.findFragmentByTag("notif_list")!!.requireView().findViewById<RecyclerView>(R.id.rv_purchase) }
        // With nothing stored the list is hidden; one save while the screen is open shows it with
        // one row without reopening.
        assertEquals(View.GONE, list().visibility)
        saveNotification(message(1, "Hola"), 1, app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, list().visibility)
        assertEquals(1, list().adapter!!.itemCount)

        // Opens the first row's detail through the adapter callback; a message saved while the
        // detail is showing must be in the list after going back, making 2 rows.
        notif.childFragmentManager.findFragmentByTag("notif_list")!!.let { (it as BaseInterface.BaseInterfaceAdapter).onItemClick(0, null) }
        shadowOf(Looper.getMainLooper()).idle()
        saveNotification(message(2, "Otra"), 2, app)
        shadowOf(Looper.getMainLooper()).idle()
        home.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, list().adapter!!.itemCount)
    }

    @Test
    fun storedFormReadsBack() {
        val notifications = Notifications()
        notifications.addItem(Notification(5, "Título", "Texto", "https://example.invalid/a.png", false, "01/12/2026 10:00:00.000", 3, null))
        val read = Notifications()
        // Rebuilds the list from the text form that toString gives.
        read.parseData(notifications.toString())
        assertEquals(notifications.notificationList, read.notificationList)
        // A null family stays null and isReaded false survives the round trip rather than turning
        // into a default.
        assertNull(read.notificationList[0].family)
        assertFalse(read.notificationList[0].isReaded!!)
    }
}
