/*
 * Checks two paths that end in a dialog. The script bridge registered as "Android" on
 * EnterCardActivity's content_web WebView must turn androidAlert into an alert even when called
 * off the main thread, and LoginActivity must ask for coarse location on start and, once it is
 * granted while both location providers are off, ask whether to turn GPS on.
 */
package com.torvomex.nuevoyo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.webkit.WebView
import com.torvomex.nuevoyo.utils.WebAppInterface
import com.torvomex.nuevoyo.views.enterCard.EnterCardActivity
import com.torvomex.nuevoyo.views.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import android.widget.TextView

class PageAndLocationTest : AppTest() {

    @Test
    fun pageScriptAlertShowsADialog() {
        val enterCard = Robolectric.buildActivity(EnterCardActivity::class.java).setup().get()
        enterCard.onBtnSelection(false)
        shadowOf(Looper.getMainLooper()).idle()
        // The bridge is looked up only after onBtnSelection(false) and an idle looper, since the
        // test expects the WebView to carry it by then.
        val bridge = shadowOf(enterCard.findViewById<WebView>(R.id.content_web)).getJavascriptInterface("Android") as WebAppInterface
        // The page's script calls the bridge from the WebView's own thread.
        Thread { bridge.androidAlert("Tu registro está incompleto") }.apply { start(); join() }
        // join waits for the bridge call to finish; idling then runs whatever it posted to the
        // main thread, and only after that is the dialog there.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Tu registro está incompleto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun loginAsksForLocationAndOffersTheSettingsWhenItIsOff() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(shadowOf(login).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION))
        // The grant is recorded before the result callback, and both providers are turned off, so
        // the activity finds location permitted but disabled.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val location = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        login.onRequestPermissionsResult(42, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // This is an androidx AlertDialog, which ShadowAlertDialog does not cover because it
        // shadows the platform class, so the text is read from the android.R.id.message view.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("¿Deseas activar tu GPS?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
