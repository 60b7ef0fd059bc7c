/*
 * Covers rules the app relies on everywhere: how response models parse JSON, the date text format,
 * and how LoginActivity resumes the SMS resend countdown saved in prefs. phoneButton writes a
 * countdown of 300000 ms, started a chosen time ago, builds the login screen, types a full number
 * and returns the send button, so the button's state and text show what is left of the countdown.
 */
package com.torvomex.nuevoyo

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.torvomex.nuevoyo.data.network.models.ParsingException
import com.torvomex.nuevoyo.data.network.models.response.ChangeId
import com.torvomex.nuevoyo.utils.convertDate2String
import com.torvomex.nuevoyo.utils.convertString2Date
import com.torvomex.nuevoyo.views.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Date

class RulesTest : AppTest() {

    @Test
    fun modelParsingTrimsAndTreatsJsonNullAsMissing() {
        val model = ChangeId()
        model.parseData("""{"errorid": 1000, "message": null, "udid": "  abc \n", "deviceid": null}""")
        assertEquals(1000, model.status.errorid)
        // A JSON null message becomes an empty string, while a null deviceid stays null; udid
        // loses its surrounding spaces and newline.
        assertEquals("", model.status.message)
        assertEquals("abc", model.udid)
        assertNull(model.deviceid)
        try {
            ChangeId().parseData("<html>error</html>")
            // AssertionError is not a ParsingException, so it escapes the catch and fails the test
            // when bad input parses.
            throw AssertionError("bad JSON was parsed")
        } catch (expected: ParsingException) {
        }
    }

    @Test
    fun datesRoundTripOnlyWithMilliseconds() {
        // The date has 123 ms; the text form with milliseconds parses back to the same Date, while
        // the form without them does not parse at all and gives null.
        val date = Date(1_780_000_000_123)
        assertEquals(date, convertString2Date(convertDate2String(date, true)!!))
        assertNull(convertString2Date(convertDate2String(date, false)!!))
    }

    private fun phoneButton(savedAgoMs: Long): Button {
        prefs.timerShown = true
        prefs.timer = 300000
        prefs.timeDate = convertDate2String(Date(System.currentTimeMillis() - savedAgoMs), true)!!
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val screen = login.supportFragmentManager.findFragmentByTag("enter_phone")!!.requireView()
        screen.findViewById<EditText>(R.id.et_enter_phone).setText("5512345678")
        // Lets the text change and countdown updates posted to the main looper run before the
        // button is read.
        shadowOf(Looper.getMainLooper()).idle()
        return screen.findViewById(R.id.ok_button)
    }

    @Test
    fun savedCountdownResumesWithTheTimeLeft() {
        val button = phoneButton(120000)
        assertFalse(button.isEnabled)
        // 300000 ms with 120000 already gone leaves 180000 ms, about 03:00, which may already read
        // 02:59, hence the pattern.
        assertTrue(button.text.toString(), button.text.toString().matches(Regex("0[23]:[0-5][0-9]")))
    }

    @Test
    fun expiredCountdownLetsThePhoneBeSent() {
        // 400000 ms ago is past the 300000 ms countdown, so nothing blocks the send.
        assertTrue(phoneButton(400000).isEnabled)
    }
}
