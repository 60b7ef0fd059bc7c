/*
 * Hosts a child area that switches among a home screen, an educational menu and web pages for
 * educational content, session requests and benefits, and also requests a wallet pass for the
 * stored card. Each screen has a string tag: loadFragment looks the tag up in the child fragment
 * manager, creates the fragment only when it is missing, and hands it to replaceFragment.
 * replaceFragment swaps it into content_layout, pushes it on the back stack and asks the activity
 * for a top bar. The shared fragmentTag field must be written before every replaceFragment call,
 * because that call uses it as both fragment tag and back stack name. Pass requests go through
 * DataSourceManager with this fragment as delegate, and the response callbacks move to the UI
 * thread to open a browser or show an error dialog.
 */
package com.torvomex.nuevoyo.views.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.data.DataSourceDelegate
import com.torvomex.nuevoyo.data.DataSourceManager
import com.torvomex.nuevoyo.data.DataSourceOptions
import com.torvomex.nuevoyo.data.network.NetworkDirectory
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.response.GetPass
import com.torvomex.nuevoyo.data.storage.StorageManager
import com.torvomex.nuevoyo.models.KeyValue
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.utils.makeDialogWithoutTitle
import com.torvomex.nuevoyo.views.HomeActivity
import com.torvomex.nuevoyo.views.fragment.home.EducationalMenu
import com.torvomex.nuevoyo.views.fragment.home.HomeFragment
import com.torvomex.nuevoyo.views.fragment.more.WebFragment
import org.json.JSONArray
import org.json.JSONObject
import java.util.Hashtable

/**
 * Handles three kinds of callbacks: EducationalMenu choices open the session or content screen,
 * HomeFragment wallet clicks start pass creation, and DataSourceDelegate receives the pass
 * request's result.
 */
class HomeMainFragment : Fragment(), EducationalMenu.OptionListener, DataSourceDelegate, HomeFragment.WalletListener {

    /**
     * Assigned in onActivityCreated only when an activity is attached; reading it before then
     * throws, as with any unset lateinit.
     */
    private lateinit var parent: HomeActivity
    private lateinit var fragManager: FragmentManager
    private lateinit var homeFragment: HomeFragment
    private lateinit var educationalMenuFrag: EducationalMenu
    private lateinit var eduContentFragment: WebFragment
    private lateinit var sessionFragment: WebFragment
    private lateinit var benefitFragment: WebFragment

    /**
     * Tag of the most recently requested screen; replaceFragment reads it, so each caller sets it
     * first.
     */
    private lateinit var fragmentTag: String

    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Public and not assigned in this class; every title write uses a safe call, so titles are
     * skipped while it stays null.
     */
    var titleLabel: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_base, container, false)
    }

    /**
     * Runs after onCreateView, so requireView already returns the inflated layout here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Log.d("HomeMainFragment", "created")
        if (activity != null) {
            parent = activity as HomeActivity

            // The child manager keeps these screens inside this fragment's own layout.
            fragManager = childFragmentManager
            sharedPreferences = SharedPreferences(parent)
            val nurseBtn = requireView().findViewById<ImageView>(R.id.nurse_btn)
            nurseBtn.setOnClickListener { loadFragment("edu_menu") }
        }

    }

    override fun onOptionSelected(isSession: Boolean) {
        if (isSession) loadFragment("session") else loadFragment("edu_content")

    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume. If home exists but another screen is on top, home is not visible,
        // so it is replaced in again; coming back to this fragment always returns to home.
        loadFragment("home")
        checkIfNotificationIsVisible()

    }

    /**
     * Shows the fragment that belongs to the given tag, creating it if it isn't there yet.
     *
     * @param tag tag of the fragment to show
     */
    private fun loadFragment(tag: String) {
        Log.d("enter", "loadFragment, tag: $tag")
        fragmentTag = tag
        // Button shown and title cleared first, so each branch below only hides or sets what
        // differs; "home" keeps the button visible and an empty title.
        requireView().findViewById<ImageView>(R.id.nurse_btn).visibility = View.VISIBLE
        titleLabel?.text = ""
        // Initialize the fragment that should be loaded
        var fragment: Fragment? = null

        if (fragManager.findFragmentByTag(fragmentTag) == null) {
            Log.d("findFragmentByTag", " == null")
            when (tag) {
                "edu_content" -> {
                    requireView().findViewById<ImageView>(R.id.nurse_btn).visibility = View.INVISIBLE
                    eduContentFragment = WebFragment.newInstance(R.string.educational_content)
                    fragment = eduContentFragment
                    titleLabel?.text = resources.getString(R.string.edu_content_title)
                }
                "edu_menu" -> {
                    educationalMenuFrag = EducationalMenu()
                    fragment = educationalMenuFrag
                    titleLabel?.text = resources.getString(R.string.edu_menu_title)
                }
                "session" -> {
                    requireView().findViewById<ImageView>(R.id.nurse_btn).visibility = View.INVISIBLE
                    sessionFragment = WebFragment.newInstance(R.string.ask_educational_session)
                    fragment = sessionFragment
                    titleLabel?.text = resources.getString(R.string.edu_session_title)
                }
                "home" -> {
                    homeFragment = HomeFragment()
                    fragment = homeFragment
                }

            }

            // fragment is set only by the four known tags above.
            replaceFragment(fragment!!)

        } else {
            Log.d("findFragmentByTag", " != null--Found it!!!")
            // The existing-fragment path re-applies button and title because both were reset at
            // the top.
            if (fragmentTag == "session") {
                requireView().findViewById<ImageView>(R.id.nurse_btn).visibility = View.INVISIBLE
                titleLabel?.text = resources.getString(R.string.edu_session_title)
            } else if (fragmentTag == "edu_content") {
                requireView().findViewById<ImageView>(R.id.nurse_btn).visibility = View.INVISIBLE
                titleLabel?.text = resources.getString(R.string.edu_content_title)
            } else if (fragmentTag == "edu_menu") {
                titleLabel?.text = resources.getString(R.string.edu_menu_title)
            }

            fragment = fragManager.findFragmentByTag(fragmentTag)
            // Example: "edu_menu" exists but "session" was pushed over it; edu_menu is not
            // visible, so it is replaced in again and gets another back stack entry under the same
            // name.
            if (!fragment!!.isVisible || !fragment.isResumed) {
                Log.d("findFragmentByTag", "!fragment!!.isVisible || !fragment.isResumed")
                replaceFragment(fragment)
            }
        }


    }

    /**
     * Builds a new WebFragment from a string resource id on every call, with no tag lookup, so
     * repeated calls add repeated back stack entries; the nurse button and title are left
     * unchanged.
     */
    fun loadFragmentBenefit(benefitName: Int) {
        Log.d("enter", "loadFragmentBenefit, tag: $tag")
        fragmentTag = "benefit"

        // Initialize the fragment that should be loaded
        benefitFragment = WebFragment.newInstance(benefitName)

        replaceFragment(benefitFragment)
    }

    /**
     * Same as the resource-id overload, but the WebFragment is built from a url string.
     */
    fun loadFragmentBenefit(benefitUrl: String) {
        Log.d("enter", "loadFragmentBenefit, tag: $tag")
        fragmentTag = "benefit"

        // Initialize the fragment that should be loaded
        benefitFragment = WebFragment.newInstance(benefitUrl)

        replaceFragment(benefitFragment)
    }


    /**
     * The back stack entry name equals the fragment tag; the commit runs later, so the new
     * fragment is not shown yet when this returns.
     */
    private fun replaceFragment(fragment: Fragment) {
        Log.d("replaceFragment", "fragmentTag $fragmentTag")
        fragManager.beginTransaction()
                .replace(R.id.content_layout, fragment, fragmentTag)
                .addToBackStack(fragmentTag)
                .commit()
        // Every screen except "home" gets showTopBar(3); onResume's checkIfNotificationIsVisible
        // may then apply showTopBar(1).
        if (fragmentTag != "home") {
            parent.showTopBar(3)
        }

    }

    /**
     * Sends no request and shows an error dialog when no card info is stored.
     */
    private fun callPassCreation() {
        val cardInfo = StorageManager.getInstance().getCardInfo()
        if (cardInfo != null) {
            val params = Hashtable<String, Any?>()
            params["description"] = cardInfo.cardname
            // The card number comes from preferences, while the other fields come from the stored
            // card info.
            params["cardNumber"] = sharedPreferences.cardCode


            val infoJsonArray = JSONArray()

            // Five pairs in fixed order: brand, program, cardbalance, cardbalanceunits,
            // cardbalancedate.
            val secondary = ArrayList<KeyValue>()
            secondary.add(KeyValue("brand", cardInfo.brand))
            secondary.add(KeyValue("program", cardInfo.program))

            secondary.add(KeyValue("cardbalance", cardInfo.cardbalance.toString()))
            secondary.add(KeyValue("cardbalanceunits", cardInfo.cardbalanceunits))
            secondary.add(KeyValue("cardbalancedate", cardInfo.cardbalancedate))

            // Each pair becomes a JSON object with "key" and "value" entries, e.g.
            // {"key":"brand","value":<brand>}.
            for (secondaryField: KeyValue in secondary) {
                val secondaryFieldJsonObject = JSONObject()
                secondaryFieldJsonObject.put("key", secondaryField.key)
                secondaryFieldJsonObject.put("value", secondaryField.value)

                infoJsonArray.put(secondaryFieldJsonObject)
            }

            params["secondary"] = infoJsonArray
            // The progress bar is shown before the request; both response callbacks hide it again.
            parent.showProgressBar(true)
            // GET_PASS requests the wallet pass
            DataSourceManager.instance.getServerData(NetworkDirectory.GET_PASS, params, this, DataSourceOptions.ForceDownload)
        } else {
            makeDialogWithoutTitle(parent, "Ocurrió un error", true)
        }
    }

    public fun checkIfNotificationIsVisible() {

        // Looks up the layout in the activity's views, not in this fragment's layout.
        if (parent.findViewById<FrameLayout>(R.id.notification_layout).visibility != View.VISIBLE) {
            Log.d("enter ", "notification_layout.visibility!= VISIBLE")
            parent.showTopBar(1)


        }
    }

    override fun onSuccessfulResponse(operationId: Int, model: Model?, date: String?, isFromCache: Boolean) {
        // Skips all UI work once the fragment is no longer added, since the response can arrive
        // after it leaves.
        if (isAdded) {
            // Moves the work to the main thread, whichever thread delivers the callback.
            parent.runOnUiThread {
                parent.showProgressBar(false)
                if (operationId == NetworkDirectory.GET_PASS) {
                    try {
                        if (model != null) {
                            // A model of another type throws here and is caught below, showing the
                            // failure dialog.
                            val getPass = model as GetPass
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://walletpass.io?u=" + getPass.url))
                            browserIntent.flags = 0
                            // Request code 111; this class defines no onActivityResult for it.
                            startActivityForResult(browserIntent, 111)
                        } else {
                            makeDialogWithoutTitle(parent, "Ocurrió un error", true)
                        }
                    } catch (e: Exception) {
                        makeDialogWithoutTitle(parent, "No se pudo agregar el pase", true)

                    }

                }
            }
        }

    }

    override fun onErroneousResponse(operationId: Int, model: Model?, resultCode: Int?, errorMessage: String?) {
        if (isAdded) {
            parent.runOnUiThread {
                parent.showProgressBar(false)
                if (operationId == NetworkDirectory.GET_PASS) {
                    try {
                        if (resultCode != null) {
                            // Result code 1001 is handled like success: the model's pass url is
                            // opened. If the model is null or of another type, the cast throws and
                            // the catch shows the dialog.
                            if (resultCode == 1001) {
                                val getPass = model as GetPass
                                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://walletpass.io?u=" + getPass.url))
                                browserIntent.flags = 0
                                startActivityForResult(browserIntent, 111)
                            } else makeDialogWithoutTitle(parent, "No se pudo generar el pase", true)
                        } else {
                            // A null result code gets the same dialog as any other non-1001 code.
                            makeDialogWithoutTitle(parent, "No se pudo generar el pase", true)
                        }

                    } catch (e: Exception) {

                        makeDialogWithoutTitle(parent, "No se pudo generar el pase", true)
                    }

                }
            }
        }

    }

    override fun onWalletClicked() {
        // Forwards the HomeFragment wallet click to pass creation.
        callPassCreation()
    }


}
