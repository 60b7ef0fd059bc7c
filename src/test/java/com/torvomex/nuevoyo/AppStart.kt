package com.torvomex.nuevoyo

import android.app.Activity
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.torvomex.nuevoyo.views.SplashActivity
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start command: with the backend stand-in running and the settings pointing at it,
 * launches SplashActivity as the launcher does, follows the intent it routes to and prints the
 * screen reached. Left out of the test run.
 */
class AppStart : AppTest() {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val intent = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        val shown = (screen as AppCompatActivity).supportFragmentManager.fragments.filter { it.isVisible }.map { it.tag }
        println("Screen reached: ${screen.javaClass.simpleName} $shown")
    }
}
