/*
 * Runs a home-screen tab that, once an activity is attached, sets up the shared layout and either
 * shows a no-network dialog or sends a GET_STORES request with token parameters, device id, card
 * code, app version and the stored latitude and longitude. The fragment is its own
 * DataSourceDelegate, so the answer comes back to onSuccessfulResponse or onErroneousResponse.
 * Both callbacks switch to the UI thread through the HomeActivity in parent and hide the progress
 * bar. A non-null model places LocationFragment in the child container, while an empty model or a
 * failure shows a dialog.
 */
package com.torvomex.nuevoyo.views.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.builds.Builds
import com.torvomex.nuevoyo.data.DataSourceDelegate
import com.torvomex.nuevoyo.data.DataSourceManager
import com.torvomex.nuevoyo.data.DataSourceOptions
import com.torvomex.nuevoyo.data.network.NetworkDirectory
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.utils.Tools
import com.torvomex.nuevoyo.utils.getTokenParams
import com.torvomex.nuevoyo.utils.makeDialogWithoutTitle
import com.torvomex.nuevoyo.views.HomeActivity
import com.torvomex.nuevoyo.views.fragment.location.LocationFragment

/**
 * Shows LocationFragment in its child container, but only after GET_STORES returns a non-null
 * model.
 */
class LocationMainFragment : Fragment(), DataSourceDelegate {
    /**
     * Set only in onActivityCreated and only when an activity is attached; reading it earlier
     * throws UninitializedPropertyAccessException, and both callbacks and callPharmService depend
     * on it.
     */
    lateinit var parent: HomeActivity
    private lateinit var fragmentTag: String
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var fragManager: FragmentManager
    private lateinit var locationFragment: LocationFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_purchase, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("LocationMainFragment", "created")
        // Assigned before the activity check so createFragment always has a manager, even though
        // it is only reached after a request was sent.
        fragManager = childFragmentManager
        if (activity != null) {
            parent = activity as HomeActivity
            sharedPreferences = SharedPreferences(parent)

            // The layout is fragment_purchase, which MoreFragment also inflates, so this tab
            // writes its own title into it and hides the punch and image views below.
            view!!.findViewById<TextView>(R.id.title).text = getString(R.string.location)

            if (Tools.connectedToNetwork()){
                callPharmService()
            } else {
                val text = getString(R.string.alert_error_message_no_internet)
                makeDialogWithoutTitle(parent, text, false)
            }

            // These views are hidden whether or not the request was sent.
            view!!.findViewById<TextView>(R.id.punch_left).visibility = View.GONE
            view!!.findViewById<ImageView>(R.id.nuevoyo_image).visibility = View.GONE

        }
    }

    private fun createFragment() {
        fragmentTag = "location"
        // A new instance is made only when no fragment with this tag is in the child manager;
        // otherwise that one, also after a recreation, is reused.
        locationFragment = fragManager.findFragmentByTag(fragmentTag) as? LocationFragment ?: LocationFragment()
        val transaction = fragManager.beginTransaction()
        // Every call adds a child back-stack entry under "location", so a back press pops the list
        // before leaving the tab.
        transaction.replace(R.id.layout_container, locationFragment, fragmentTag).addToBackStack(fragmentTag).commit()
    }

    override fun onSuccessfulResponse(operationId: Int, model: Model?,
                                      date: String?, isFromCache: Boolean) {
        // Callbacks can arrive after the fragment left its activity, when parent and resources are
        // no longer usable. A tab that only lost its view still takes the progress down, and asks
        // again when its view is made.
        if (activity != null) {
            parent.runOnUiThread(Runnable {
                // GET_STORES is the operation sent in callPharmService; responses to other ids are
                // ignored.
                if (operationId == NetworkDirectory.GET_STORES) {
                    parent.showProgressBar(false)
                    if (view == null) return@Runnable
                    if (model != null) {
                        createFragment()
                    } else {
                        // A response without a model is treated as a failure and gets a fixed
                        // message instead of the list.
                        makeDialogWithoutTitle(parent, "Ocurrió un error", true)
                    }
                }
            })
        }
    }

    /**
     * Unlike the success path, this one does not check operationId, so any failed request stops
     * the progress bar and shows the server message, or "Error" when there is none.
     */
    override fun onErroneousResponse(operationId: Int, model: Model?,
                                     resultCode: Int?, errorMessage: String?) {
        if (activity != null) {
            parent.runOnUiThread(Runnable {
                parent.showProgressBar(false)
                Log.d("ERROR", "$errorMessage")
                makeDialogWithoutTitle(parent, errorMessage ?: "Error", true)
            })
        }
    }

    /**
     * requestPermissions is asynchronous and its answer, with request code 123, goes to the parent
     * activity; the caller continues right away whatever the user chooses.
     */
    private fun askPermissions() {
        if (ActivityCompat.checkSelfPermission(parent, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(parent,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 123)
        }
    }

    /**
     * Order: ask for permission, call Tools.getDeviceLocation, show the progress bar, then send
     * the request; the progress bar is hidden only by one of the two callbacks.
     */
    private fun callPharmService() {
        askPermissions()
        Tools.getDeviceLocation(parent)
        parent.showProgressBar(true)
        val params = getTokenParams()
        params.put("udid", sharedPreferences.id)
        params.put("cardnumber", sharedPreferences.cardCode)
        params.put("appversion", Builds.appVersionName)
        // Coordinates are read from preferences at this point, not from the device-location call
        // made just above.
        params.put("latitude", sharedPreferences.latitude)
        params.put("longitude", sharedPreferences.longitude)
        DataSourceManager.instance.getServerData(NetworkDirectory.GET_STORES, params, this, DataSourceOptions.Normal)
    }
}
