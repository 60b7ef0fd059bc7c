/*
 * Runs EnterCardActivity through its card-entry paths against the local backend: typing a number,
 * scanning a barcode and finishing the registration page. A success path ends with HomeActivity
 * started and the card saved both in the user preferences and on the backend for device-1; a
 * refused number ends in an error dialog instead. Taps go through fragments found by tag, and the
 * main looper is idled after each tap so the next fragment is in place.
 */
package com.torvomex.nuevoyo

import android.app.Activity
import android.content.Intent
import android.webkit.ConsoleMessage
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.Button
import com.google.android.gms.vision.barcode.Barcode
import com.torvomex.nuevoyo.views.HomeActivity
import com.torvomex.nuevoyo.views.enterCard.EnterCardActivity
import com.torvomex.nuevoyo.views.enterCard.ScannerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.URL

class EnterCardTest : AppTest() {
    private lateinit var enterCard: EnterCardActivity

    @Before
    fun openCardEntry() {
        // Set before the activity starts, because requests send this id as the udid and
        // opensHomeWith looks the card up under it.
        prefs.id = "device-1"
        enterCard = Robolectric.buildActivity(EnterCardActivity::class.java).setup().get()
    }

    private fun click(tag: String, id: Int) {
        // Looks the fragment up by tag on each call, since taps replace the shown fragment; idling
        // the main looper commits that replacement.
        enterCard.supportFragmentManager.findFragmentByTag(tag)!!.requireView().findViewById<android.view.View>(id).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun typeCard(number: String) {
        // Entering a number takes three screens: the PIN option, the card option and the entry
        // form, whose OK button sends the number.
        click("option_pin", R.id.has_card_btn)
        click("option_card", R.id.add_image)
        val screen = enterCard.supportFragmentManager.findFragmentByTag("enter_card")!!.requireView()
        screen.findViewById<EditText>(R.id.et_enter_phone).setText(number)
        screen.findViewById<Button>(R.id.ok_button).performClick()
    }

    /** The page's script logs its result; here the test loads the page and plays that log. */
    private fun playPageResult(webView: WebView) {
        val page = shadowOf(webView).lastLoadedUrl
        // The result is the text between the page's first pre tags, fetched from the backend
        // directly because the test WebView runs no script.
        val result = URL(page).readText().substringAfter("<pre>").substringBefore("</pre>")
        // Delivering it as the page's console message reaches the same handler the app uses for
        // the script's log.
        shadowOf(webView).webChromeClient!!.onConsoleMessage(ConsoleMessage(result, page, 1, ConsoleMessage.MessageLevel.LOG))
    }

    /** The card was set: home opens with it stored here and held by the stand-in for this device. */
    private fun opensHomeWith(card: String) {
        // isFinishing turns true once the activity has handed off to home.
        waitUntil { enterCard.isFinishing }
        assertEquals(HomeActivity::class.java.name, startedScreen())
        assertEquals(card, prefs.cardCode)
        assertEquals(card, backend.cardOf("device-1"))
    }

    /**
     * Takes the next started activity off the shadow's queue, so a second call returns a later one
     * or null.
     */
    private fun startedScreen(): String? = shadowOf(enterCard).nextStartedActivity?.component?.className

    @Test
    fun knownCardNumberOpensHome() {
        typeCard("7501000000012")
        opensHomeWith("7501000000012")
    }

    @Test
    fun unaffiliatedCardOpensTheRegistrationPage() {
        typeCard("7501000000999")
        // An unaffiliated number leads to the web fragment showing the affiliation page for that
        // card; once its result is played, that card is the one set.
        waitUntil { enterCard.supportFragmentManager.findFragmentByTag("web")?.isVisible == true }
        val page = shadowOf(enterCard.findViewById<WebView>(R.id.content_web)).lastLoadedUrl
        assertTrue(page, page.startsWith(backend.baseUrl + "webview/affiliationnew.php?cardnumber=7501000000999"))
        playPageResult(enterCard.findViewById(R.id.content_web))
        opensHomeWith("7501000000999")
    }

    @Test
    fun malformedCardShowsTheErrorAndForgetsTheCode() {
        prefs.cardCode = "7501000000012"
        // A number with dashes is refused: the dialog shows the error and the code stored before
        // is cleared.
        typeCard("75010-000-0012")
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("La tarjeta es inválida", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertEquals("", prefs.cardCode)
    }

    @Test
    fun scannedBarcodeIsSentAsTheCard() {
        click("option_pin", R.id.has_card_btn)
        click("option_card", R.id.camera_img)
        val request = shadowOf(enterCard).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, request.intent.component!!.className)

        val screen = Robolectric.buildActivity(ScannerActivity::class.java, request.intent).setup()
        // Recreating the scanner must restore its one fragment without adding a second.
        screen.recreate()
        assertEquals(1, screen.get().supportFragmentManager.fragments.size)
        val scanner = screen.get()
        val barcode = Barcode().apply { rawValue = "7501000000012"; format = Barcode.EAN_13 }
        // Hands the scanner a barcode as its detector would; the scanner stores the raw value as
        // the card code and finishes with RESULT_OK.
        scanner.onBarcodeScanned(barcode)
        assertTrue(scanner.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
        assertEquals("7501000000012", prefs.cardCode)

        // Feeding that result back to the entry screen makes it send the stored card and open
        // home.
        shadowOf(enterCard).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        waitUntil { enterCard.isFinishing }
        assertEquals(HomeActivity::class.java.name, startedScreen())
    }

    @Test
    fun registrationPageResultSetsTheNewCard() {
        // The no-card option leads straight to the registration page; its result sets a new card,
        // which must match the one the backend now holds for the device.
        click("option_pin", R.id.has_not_card_btn)
        playPageResult(enterCard.findViewById(R.id.content_web))
        waitUntil { enterCard.isFinishing }
        assertEquals(HomeActivity::class.java.name, startedScreen())
        assertEquals(backend.cardOf("device-1"), prefs.cardCode)
    }
}
