/*
 * Runs the card registration flow, starting from a yes/no card choice, then scanning or typing a
 * card number, or opening a web registration page. Each path ends in callSetCard, which sends the
 * number and this device's id to the server as a SET_CARD request with this activity as delegate.
 * A success stores the returned number and goes home. Result code 1004 stores it and opens the web
 * page. Any other error shows a dialog and clears the stored code. Fragments reach this activity
 * through the listeners set in onAttachFragment, and the scanner hands its code back through
 * shared preferences.
 */
package com.torvomex.nuevoyo.views.enterCard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.data.DataSourceDelegate
import com.torvomex.nuevoyo.data.DataSourceManager
import com.torvomex.nuevoyo.data.DataSourceOptions
import com.torvomex.nuevoyo.data.network.NetworkDirectory
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.response.SetCard
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.utils.Tools
import com.torvomex.nuevoyo.utils.getAppParams
import com.torvomex.nuevoyo.utils.makeDialogWithTitle
import com.torvomex.nuevoyo.utils.makeDialogWithoutTitle
import com.torvomex.nuevoyo.utils.replaceFragment
import com.torvomex.nuevoyo.views.HomeActivity
import com.torvomex.nuevoyo.views.base.BaseActivity
import com.torvomex.nuevoyo.views.fragment.more.WebFragment
import com.torvomex.nuevoyo.views.login.BtnOptionFragment
import com.torvomex.nuevoyo.views.login.EnterAnyFragment

class EnterCardActivity : BaseActivity(), OptionCardFragment.OptionListener, EnterAnyFragment.BtnListener,
    BtnOptionFragment.OptionListener, WebFragment.ResponseListener{


    private var enterCardFragment : EnterAnyFragment? = null
    private var optionCardFragment : OptionCardFragment?= null
    private var btnOptionFragment : BtnOptionFragment? = null
    /**
     * Once created it is never reset, so onBackPressed keeps offering back navigation to it first.
     */
    private var webView : WebFragment? =null
    /**
     * Ties launchScanner's request to the check in onActivityResult.
     */
    private val REQ_CODE = 12
    private var mToken: String? = null
    private val TAG = "EnterCardActivity"
    /**
     * Carries the card code between ScannerActivity and this screen, and supplies the device id
     * for requests.
     */
    private lateinit var sharedPreferences : SharedPreferences


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_base)
        sharedPreferences = SharedPreferences(this)

        // Assigned before any showProgressBar call from this class.
        progressFrame = findViewById(R.id.progress_frame)
        btnOptionFragment = BtnOptionFragment()
        // The first screen uses tag "option_pin"; onBackPressed treats it being visible as the
        // root.
        loadFragment(btnOptionFragment!!, "option_pin", false)


        findViewById<ImageView>(R.id.back_img).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Swaps the single content container and sets the shared back arrow's visibility to match.
     */
    private fun loadFragment( fragment:Fragment, tag: String, showBack : Boolean){
        replaceFragment(
            fragment,
            R.id.layout_container_more,
            tag
        )
        if(showBack){
            findViewById<ImageView>(R.id.back_img).visibility = View.VISIBLE
        }else{
            findViewById<ImageView>(R.id.back_img).visibility = View.GONE
        }
    }


    private fun goHome(){

        val intent = Intent(baseContext, HomeActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen, so back from home does not return here.
        finish()

    }

    private fun launchScanner() {
        val intent= Intent(baseContext,ScannerActivity::class.java)
        startActivityForResult(intent,REQ_CODE)

    }

    /**
     * The scanner writes its code to shared preferences before returning RESULT_OK, so the code is
     * read from there rather than from data.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //Retrieve the result with REQ_CODE defined earlier
        if (requestCode == REQ_CODE) {
            Log.d(TAG, "onActivityResult->resultCode: "+resultCode+", CardCode: "+sharedPreferences.cardCode)
            if (resultCode == Activity.RESULT_OK) {
                // An empty stored code sends no request.
                if(sharedPreferences.cardCode != "")
                    callSetCard(sharedPreferences.cardCode)
            }
        }
    }


    private fun createWebView(){
        webView = WebFragment.newInstance(R.string.register)
        loadFragment(
            webView!!, "web", true
        )
    }


    private fun callSetCard(cardNumber : String){
        if (Tools.connectedToNetwork()) {

            // SET_CARD here must match the id checked in onSuccessfulResponse and
            // onErroneousResponse, which also hide the spinner.
            val params = getAppParams()
            params["udid"] = sharedPreferences.id
            params["cardnumber"] = cardNumber


            // Shown only once a request will go out; both response callbacks hide it.
            showProgressBar(true)
            // Setup params and launch request
            DataSourceManager.instance.getServerData(
                NetworkDirectory.SET_CARD,
                params,
                this,
                DataSourceOptions.ForceDownload
            )
        } else {
            // Offline: no request is made, so the spinner is never shown.
            val msg = getString(R.string.alert_error_message_no_internet)
            makeDialogWithoutTitle(this, msg, false)
        }
    }

    /**
     * A null model does nothing. Otherwise the returned card number, if any, overwrites the stored
     * code, then nextScreen chooses the web page (true) or home (false).
     */
    private fun setCardCode( m: Model?, nextScreen : Boolean){
        if (m != null) {
            val r = m as SetCard
            if (r.cardnumber != null) {
                sharedPreferences.cardCode = r.cardnumber!!
            }
            if(nextScreen){
                createWebView()
            }else{
                goHome()
            }
        }
    }

    // controller back pressed action
    override fun onBackPressed() {
        // The web page may consume back for its own history; if goBack returns true nothing else
        // happens.
        if(webView!=null){
           if(webView!!.goBack()){

               return
           }
        }
        val tag = "option_pin"
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        val fragment2 = supportFragmentManager.findFragmentByTag("enter_card")
        showProgressBar(false)
        // On the root option screen the task goes to the background instead of closing this
        // activity.
        if (fragment != null && fragment.isVisible) {
            moveTaskToBack(true)

        } else {
            // Hidden first, then shown again while the manual-entry screen is visible, before the
            // default back handling pops the fragment.
            findViewById<ImageView>(R.id.back_img).visibility = View.GONE
            if (fragment2 != null && fragment2.isVisible) {
                findViewById<ImageView>(R.id.back_img).visibility = View.VISIBLE
            }
            super.onBackPressed()
        }

    }

    /**
     * true opens manual entry (EnterAnyFragment type 3); false opens the scanner for a result.
     */
    override fun onOptionSelected(isManual: Boolean) {
        if (isManual) {
            enterCardFragment = EnterAnyFragment.newInstance(3)
            loadFragment(
                enterCardFragment!!, "enter_card", true
            )
        } else {
            launchScanner()
        }
    }

    /**
     * layoutType is not used; any input is sent as a card number.
     */
    override fun onButtonClicked(layoutType: Int, inputString: String) {
        Log.d("-->","cardNumb "+inputString)
        callSetCard(inputString)
    }

    /**
     * Users with a card pick an entry method; users without one go straight to web registration.
     */
    override fun onBtnSelection(hasCard: Boolean) {
        if (hasCard) {
            optionCardFragment = OptionCardFragment()
            loadFragment(
                optionCardFragment!!, "option_card", true
            )
        }
        else {
            createWebView()
        }
    }

    /**
     * On success message holds the card number; a null message becomes "" and, unlike
     * onActivityResult, is still sent.
     */
    override fun onResponse(isError : Boolean, message: String?) {
        if(isError){
            val msg = message?:"Ocurrió un error"
            makeDialogWithoutTitle(this, msg, true)
        }else{

            callSetCard(message?:"")
        }
    }

    /**
     * Wires each known fragment to this activity as its listener; other fragments are ignored.
     */
    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is EnterAnyFragment) {
            fragment.setOnBtnListener(this)
        } else if (fragment is OptionCardFragment) {
            fragment.setOnSelectionListener(this)
        } else if (fragment is BtnOptionFragment) {
            fragment.setOnOptionListener(this)
        } else if (fragment is WebFragment) {
            fragment.setOnResponseListener(this)
        }
    }

    override fun onSuccessfulResponse(
        operationId: Int,
        model: Model?,
        date: String?,
        isFromCache: Boolean
    ) {
        // Callbacks may arrive off the UI thread, so view changes are posted there; the log below
        // can run before this block.
        runOnUiThread {
            showProgressBar(false)

            if (operationId == NetworkDirectory.SET_CARD) {
                setCardCode(model,false)

            }
        }
        Log.d("SuccessfulResponse", "operationId: "+operationId)
    }

    override fun onErroneousResponse(
        operationId: Int,
        model: Model?,
        resultCode: Int?,
        errorMessage: String?
    ) {
        runOnUiThread {
            showProgressBar(false)
            if (operationId == NetworkDirectory.SET_CARD) {
                // Code 1004 is handled like a success that continues to web registration instead
                // of home.
                if (resultCode != null && resultCode == 1004) {
                    setCardCode(model,true)
                } else {
                    val msg =
                        if (errorMessage != null) errorMessage else "La tarjeta es inválida"
                    makeDialogWithTitle(this, "Nuevo Yo", msg, true)
                    // Clearing the code keeps a rejected number from being reused.
                    sharedPreferences.cardCode = ""
                }
            }
        }
        Log.d("onErroneousResponse", "operationId: "+operationId+ "errorMessage: "+errorMessage)
    }

}
