/*
 * Requests the Firebase instance ID once the layout is set, then logs the returned token and shows
 * it in a short toast. A failed request is only logged as a warning, and nothing is shown.
 */
package com.torvomex.nuevoyo.views

import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.torvomex.nuevoyo.R

class FirebaseNotificationActivity : AppCompatActivity()
{
	private val TAG: String = "MyFirebaseToken"
	
	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		setContentView(R.layout.layout_base)
	
		initView()
	}
	
	private fun initView()
	{
		// The listener runs later, when the task completes, so onCreate returns before any token
		// exists.
		FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener<InstanceIdResult> { task ->
			if (!task.isSuccessful)
			{
				Log.w(TAG, "getInstanceId failed", task.exception)
				return@OnCompleteListener
			}
			
			// Get new Instance ID token
			val token = task.result?.token
			
			// Log and toast
			val msg = "Token de Firebase:$token"
			Log.d(TAG, msg)
			Toast.makeText(baseContext, msg, Toast.LENGTH_SHORT).show()
		})
	}
}
