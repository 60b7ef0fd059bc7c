/*
 * Shows the splash layout, starts a Firebase token fetch and, after a short delay, picks the next
 * screen from saved preferences before finishing itself. The delayed runnable and onDestroy share
 * the handler, and onDestroy removes the pending runnable so no screen opens after the splash is
 * destroyed.
 */
package com.torvomex.nuevoyo.views

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.utils.Tools
import com.torvomex.nuevoyo.utils.setTransparentStatusBar
import com.torvomex.nuevoyo.views.enterCard.EnterCardActivity
import com.torvomex.nuevoyo.views.login.LoginActivity

class SplashActivity : AppCompatActivity()
{
	/** Duration of wait **/
	private val SPLASH_DELAY: Long = 300
	private var mDelayHandler: Handler? = null
	private lateinit var sharedPreferences: SharedPreferences
	
	/**
	 * The isFinishing check skips navigation if the activity is already closing, for example when
	 * the user backs out during the 300 ms wait.
	 */
	internal val mRunnable: Runnable = Runnable {
		if (!isFinishing)
		{
			launchActivity()
		}
	}
	
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_splash)
	
		sharedPreferences = SharedPreferences(this)
		
		setTransparentStatusBar()
		Tools.fetchFirebaseToken()
		
		//Initialize the Handler
		mDelayHandler = Handler()
		
		//Navigate with delay
		mDelayHandler?.postDelayed(mRunnable, SPLASH_DELAY)
	}
	
	public override fun onDestroy()
	{
		
		if (mDelayHandler != null)
		{
			mDelayHandler?.removeCallbacks(mRunnable)
		}
		
		super.onDestroy()
	}
	
	private fun launchActivity()
	{
		// The order matters: an affiliated user goes home even if a PIN was also entered, and
		// login opens only when neither flag is set.
		val intent: Intent =
		    if (sharedPreferences.isAffiliated()) Intent(this, HomeActivity::class.java)
		    else if (sharedPreferences.isPinEntered()) Intent(this, EnterCardActivity::class.java)
		    else Intent(this, LoginActivity::class.java)
		startActivity(intent)
		finish()
	}
}
