/*
 * Checks how the Firebase instance-id token becomes the device id. Before each launch,
 * pushServerIssued writes a token into Firebase's own shared preferences so the app reads it
 * without a network. On first launch SplashActivity adopts the token as prefs.id; when a different
 * id was already stored, the app calls setDeviceChangeUdid once and the backend moves the card to
 * the new id. FirebaseNotificationActivity shows the token in a toast.
 */
package com.torvomex.nuevoyo

import android.content.Context
import com.google.firebase.iid.FirebaseInstanceId
import com.torvomex.nuevoyo.data.network.NetworkDirectory
import com.torvomex.nuevoyo.views.SplashActivity
import com.torvomex.nuevoyo.views.FirebaseNotificationActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class PushTokenTest : AppTest() {

    /** Plays the push server: the token it issued is in Firebase's own store, still fresh. */
    private fun pushServerIssued(token: String) {
        val entry = JSONObject().put("token", token).put("appVersion", "1").put("timestamp", System.currentTimeMillis())
        // commit rather than apply, so the entry is on disk before the activity is launched and
        // reads it.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
            .putString("|T|100000000001|*", entry.toString()).commit()
    }

    private fun launch() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
    }

    @Test
    fun firstTokenBecomesTheDeviceId() {
        pushServerIssued("token-1")
        launch()
        waitUntil { prefs.id == "token-1" }
    }

    @Test
    fun newTokenMovesTheDeviceOnTheServer() {
        prefs.id = "token-1"
        // Registers a card for the old id so that there is something for the change of id to move.
        request(NetworkDirectory.SET_CARD, mapOf("udid" to "token-1", "cardnumber" to "7501000000012"))
        pushServerIssued("token-2")
        launch()
        waitUntil { backend.requestsTo("/app/setDeviceChangeUdid.php") == 1 }
        waitUntil { backend.cardOf("token-2") != null }
        assertEquals("7501000000012", backend.cardOf("token-2"))
        waitUntil { prefs.id == "token-2" }
        // A further launch with the same token sends no second change.
        launch()
        // The second launch's work is awaited through the instance-id task, then the sleep and one
        // more wait give any late second change request time to arrive before the count is
        // checked.
        val fetched = FirebaseInstanceId.getInstance().instanceId
        waitUntil { fetched.isComplete }
        Thread.sleep(500)
        waitUntil { true }
        assertEquals(1, backend.requestsTo("/app/setDeviceChangeUdid.php"))
    }

    @Test
    fun tokenScreenShowsTheToken() {
        pushServerIssued("token-1")
        Robolectric.buildActivity(FirebaseNotificationActivity::class.java).setup()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // The toast is a fixed prefix followed directly by the token, with no space.
        assertEquals("Token de Firebase:token-1", ShadowToast.getTextOfLatestToast())
    }
}
