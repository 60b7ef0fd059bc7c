package com.torvomex.nuevoyo.views.login

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.data.DataSourceDelegate
import com.torvomex.nuevoyo.data.DataSourceManager
import com.torvomex.nuevoyo.data.DataSourceOptions
import com.torvomex.nuevoyo.data.network.NetworkDirectory
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.utils.Tools
import com.torvomex.nuevoyo.utils.getManufactureParams
import com.torvomex.nuevoyo.utils.makeDialogWithTitle
import com.torvomex.nuevoyo.utils.makeDialogWithoutTitle
import com.torvomex.nuevoyo.utils.replaceFragment
import com.torvomex.nuevoyo.views.enterCard.EnterCardActivity

class LoginActivity : AppCompatActivity(), DataSourceDelegate, EnterAnyFragment.BtnListener {

    private lateinit var sharedPreferences : SharedPreferences
    private var resendCode = false
    private lateinit var progressFrame : FrameLayout
    private lateinit var enterPhoneFragment: EnterAnyFragment
    private lateinit var enterPinFragment: EnterAnyFragment


    /**
     * shows the phone entry screen (or the pin screen if the phone was already entered)
     * and requests location permission on creation of activity
     *@param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_base)
        sharedPreferences = SharedPreferences(this)
        progressFrame = findViewById(R.id.progress_frame)
        enterPhoneFragment = EnterAnyFragment.newInstance(1)
        replaceFragment(enterPhoneFragment, R.id.layout_container_more, "enter_phone")
        onBackClicked()
        // The phone screen is always placed first, so the pin screen, when restored, goes on top
        // of it.
        if (sharedPreferences.isPhoneEntered) {
            startPinFragment()
        }
        Tools.requestLocationPermission(this)
    }

    /**
     * Starts EnterCardActivity
     */
    private fun startEnterCard() {
        startActivity(Intent(baseContext, EnterCardActivity::class.java))
    }

    /**
     *enter pin fragments gets enetered here
     */
    private fun startPinFragment() {
        // Stored so a later launch of this activity opens the pin screen directly.
        sharedPreferences.isPhoneEntered = true
        findViewById<ImageView>(R.id.back_img).visibility = View.VISIBLE
        Log.d("","enteredstartPinFragment")
        enterPinFragment = EnterAnyFragment.newInstance(2)
        replaceFragment(enterPinFragment, R.id.layout_container_more, "enter_pin")
    }

    /**
     * used to get verification code from API
     *@param inputString variable that holds phone Number
     */
    private fun requestVerificationCode(inputString: String) {
        // Empty input keeps the previously stored phone number.
        if (inputString != "")
            sharedPreferences.phoneNumber = inputString
        val params = getManufactureParams()
        params["udid"] = sharedPreferences.id
        params["cellphone"] = sharedPreferences.phoneNumber
        params["latitude"] = sharedPreferences.latitude
        params["longitude"] = sharedPreferences.longitude
        // Its result is handled in the VERIFICATION_CODE branch of the response callbacks.
        DataSourceManager.instance.getServerData(NetworkDirectory.VERIFICATION_CODE, params, this, DataSourceOptions.ForceDownload)
    }

    /**
     * To go back to previous activity using onBackPressed
     */
    private fun onBackClicked() {
        findViewById<ImageView>(R.id.back_img).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * function called on clicking of button fragment
     *@param layoutType int value that holds layout types
     *@param inputString string that holds input String
     */
    override fun onButtonClicked(layoutType: Int, inputString: String) {
        // Shown before branching; it is hidden again in the response callbacks or in
        // onBackPressed.
        progressFrame.visibility = View.VISIBLE
        when (layoutType) {
            -1 -> {
                progressFrame.visibility = View.GONE
                startPinFragment()
            }
            2 -> {
                // A resend is recognised only by the input matching the resend label text.
                if (inputString == getString(R.string.resend_sms)) {
                    // The flag makes the success of VERIFICATION_CODE show a confirmation dialog
                    // instead of opening the pin screen again.
                    resendCode = true
                    // The code goes again to the stored phone number, not to the label's text.
                    requestVerificationCode("")
                } else {
                    val params = getManufactureParams()
                    params["udid"] = sharedPreferences.id
                    params["pin"] = inputString
                    params["latitude"] = sharedPreferences.latitude
                    params["longitude"] = sharedPreferences.longitude
                    // REGISTER sends the pin; its success opens EnterCardActivity.
                    DataSourceManager.instance.getServerData(NetworkDirectory.REGISTER, params, this, DataSourceOptions.ForceDownload
                    )
                }
            }
            else -> {
                // Any other layout type, including 1, requests a verification code.
                requestVerificationCode(inputString)
            }
        }
    }

    /**
     * observes EnterAnyFragment onButtonCLicked
     */
    override fun onAttachFragment(fragment: Fragment) {
        // Attaching the listener here also reaches fragments the system recreates.
        if (fragment is EnterAnyFragment) {
            fragment.setOnBtnListener(this)
        }
    }

    /**
     * override onBackPressed function
     * moves the task to the back while the phone entry screen is visible
     */

    override fun onBackPressed() {

        val mFragment = supportFragmentManager.findFragmentByTag("enter_phone")
        progressFrame.visibility = View.GONE

        // While the phone screen is visible, back sends the whole task to the background instead
        // of closing the activity.
        if (mFragment != null && mFragment.isVisible) {
            moveTaskToBack(true)
        } else {
            // Leaving the pin screen hides the back arrow again.
            findViewById<ImageView>(R.id.back_img).visibility = View.INVISIBLE
            super.onBackPressed()
        }

    }

    /**
     *if api call is successful, responds with operatoinId and model value
     *@param operationId int value that holds operation Ids
     *@param model to get data values
     */
    override fun onSuccessfulResponse(operationId: Int, model: Model?, date: String?, isFromCache: Boolean) {
        // Views are only touched on the UI thread, since the data source may call back on another
        // thread.
        runOnUiThread {
            progressFrame.visibility = View.GONE
            Log.d("entered" , "onSuccessfulResponse $operationId")
            when (operationId) {
                NetworkDirectory.VERIFICATION_CODE -> {
                    Log.d("enteredresendCode", resendCode.toString())
                    if (resendCode) {
                        makeDialogWithoutTitle(this, "El código de seguridad ha sido reenviado con éxito", true)
                        // Reset so the next VERIFICATION_CODE success is treated as a first
                        // request.
                        resendCode = false
                    }else{
                        startPinFragment()
                    }

                    // Set after both a first send and a resend.
                    sharedPreferences.timerShown = true
                }
                NetworkDirectory.REGISTER -> {
                    sharedPreferences.timerShown = false
                    sharedPreferences.pinEntered = true
                    startEnterCard()
                }
            }
        }
    }

    /**
     * if api call is not succesful responds with errorMessage, resultCode and model value
     * makes Dialog with Title for error received
     *@param operationId int value that holds operation Ids
     *@param model to get data values
     *@param resultCode int value that holds operation result code
     *@param errorMessage string type that holds error message
     *
     */
    override fun onErroneousResponse(operationId: Int, model: Model?, resultCode: Int?, errorMessage: String?) {
        runOnUiThread {
            progressFrame.visibility = View.GONE
            // For VERIFICATION_CODE this expression also clears resendCode, so a failed resend
            // does not turn the next successful code request into a dialog; moving or dropping
            // this log drops that reset.
            Log.d("ERROR", "${when (operationId) {
                NetworkDirectory.VERIFICATION_CODE -> {
                    resendCode = false
                    "VERIFICATION_CODE"
                }
                NetworkDirectory.REGISTER -> {
                    "REGISTER"
                }
                else -> ""
            }} $errorMessage")
            // A null message falls back to "Error".
            makeDialogWithTitle(this , "Nuevo Yo", errorMessage ?: "Error", true)
        }
    }

    /**
     * fetches the device location once location permission is granted
     *@param requestCode int value for request code
     *@param permissions
     *@param grantResults
     */

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only request code 42 is handled; it has to match the code used when location
            // permission is requested.
            42 -> {
                // An empty result means the permission request was cancelled.
                if (grantResults.isNotEmpty()){
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        Tools.getDeviceLocation(this)
                }
            }
        }
    }

}
