/*
 * Checks where SplashActivity sends the user, judged only by prefs: nothing set leads to
 * LoginActivity, pinEntered leads to EnterCardActivity, and affiliation leads to HomeActivity even
 * when pinEntered is also set.
 */
package com.torvomex.nuevoyo

import android.os.Looper
import com.torvomex.nuevoyo.views.HomeActivity
import com.torvomex.nuevoyo.views.SplashActivity
import com.torvomex.nuevoyo.views.enterCard.EnterCardActivity
import com.torvomex.nuevoyo.views.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SplashActivityTest : AppTest() {

    private fun routedTo(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Advances the main looper's clock by 300 ms so a delayed hop to the next screen runs; the
        // splash must have finished by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component?.className
    }

    @Test
    fun newUserLandsOnLogin() {
        assertEquals(LoginActivity::class.java.name, routedTo())
    }

    @Test
    fun enteredPinGoesToCardEntryAndAffiliationWinsOverIt() {
        prefs.pinEntered = true
        assertEquals(EnterCardActivity::class.java.name, routedTo())
        // pinEntered is still true here, so this shows that affiliation takes precedence.
        prefs.affiliation = true
        assertEquals(HomeActivity::class.java.name, routedTo())
    }
}
