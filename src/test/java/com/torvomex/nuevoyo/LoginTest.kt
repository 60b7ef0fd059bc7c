/*
 * Drives LoginActivity through asking for a PIN by SMS, entering it, and the rules for enabling
 * its button, checking what lands in prefs and what the backend issued. The helpers are layered:
 * screen finds a fragment's view by tag, enter types into that screen and hands back its
 * ok_button, and requestCode submits a ten-digit number and returns only once the enter_pin screen
 * is visible, so every PIN test must call it first.
 */
package com.torvomex.nuevoyo

import android.widget.Button
import android.widget.EditText
import android.view.View
import com.torvomex.nuevoyo.views.enterCard.EnterCardActivity
import com.torvomex.nuevoyo.views.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class LoginTest : AppTest() {
    private lateinit var login: LoginActivity

    @Before
    fun openLogin() {
        // Set before the activity is built; the tests later look up the issued PIN under this same
        // id through backend.pinFor.
        prefs.id = "device-1"
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    private fun screen(tag: String): View = login.supportFragmentManager.findFragmentByTag(tag)!!.requireView()

    private fun enter(tag: String, text: String): Button {
        // The PIN screen reuses the et_enter_phone id, which is why one helper serves both the
        // enter_phone and enter_pin tags.
        screen(tag).findViewById<EditText>(R.id.et_enter_phone).setText(text)
        return screen(tag).findViewById(R.id.ok_button)
    }

    private fun requestCode() {
        enter("enter_phone", "5512345678").performClick()
        waitUntil { login.supportFragmentManager.findFragmentByTag("enter_pin")?.isVisible == true }
    }

    @Test
    fun phoneNumberGetsACodeAndOpensThePinScreen() {
        requestCode()
        assertNotNull(backend.pinFor("device-1"))
        assertEquals("5512345678", prefs.phoneNumber)
        assertTrue(prefs.isPhoneEntered)
        assertTrue(prefs.timerShown)

        // The resend goes through the activity's button callback with the resend label, and the
        // phone number saved by requestCode must survive it.
        login.onButtonClicked(2, login.getString(R.string.resend_sms))
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("El código de seguridad ha sido reenviado con éxito", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals("5512345678", prefs.phoneNumber)
    }

    @Test
    fun issuedPinRegistersTheDeviceAndOpensCardEntry() {
        requestCode()
        enter("enter_pin", backend.pinFor("device-1")!!).performClick()
        waitUntil { prefs.pinEntered }
        assertEquals(EnterCardActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongPinShowsTheServersMessage() {
        requestCode()
        // Chooses a PIN that cannot match the issued one: "1111" when the issued PIN is "0000",
        // else "0000".
        val wrong = if (backend.pinFor("device-1") == "0000") "1111" else "0000"
        enter("enter_pin", wrong).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("El código no es correcto", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(prefs.pinEntered)
    }

    @Test
    fun buttonWaitsForAFullPhoneNumberAndPin() {
        // Nine digits keep the button off and ten turn it on; on the PIN screen three digits keep
        // it off and four turn it on.
        assertFalse(enter("enter_phone", "551234567").isEnabled)
        assertTrue(enter("enter_phone", "5512345678").isEnabled)
        requestCode()
        assertFalse(enter("enter_pin", "123").isEnabled)
        assertTrue(enter("enter_pin", "1234").isEnabled)
    }
}
