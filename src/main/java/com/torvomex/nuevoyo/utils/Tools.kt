/*
 * Groups device helpers in a companion object that also serves as the data-source delegate for
 * device-id changes. fetchFirebaseToken reads the Firebase instance token. On first run it saves
 * the token as the stored id. If a different id is already stored, it passes the token to
 * callChangeUdid, which sends the old and new ids together with phone, location and device fields;
 * onSuccessfulResponse then saves the pending token. The location helpers fill the latitude and
 * longitude preferences that this request reads, and the preferences object is built once from the
 * application's base context.
 */
package com.torvomex.nuevoyo.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.torvomex.nuevoyo.app.AppDelegate
import com.torvomex.nuevoyo.data.DataSourceDelegate
import com.torvomex.nuevoyo.data.DataSourceManager
import com.torvomex.nuevoyo.data.DataSourceOptions
import com.torvomex.nuevoyo.data.network.NetworkDirectory
import com.torvomex.nuevoyo.data.network.models.Model
import java.io.IOException

class Tools {
    companion object: DataSourceDelegate{
        /**
         * Read once when the companion is first loaded, so AppDelegate.instance must already exist
         * before any member of Tools is used.
         */
        val appContext: Context = AppDelegate.instance.baseContext

        val sharedPreferences = SharedPreferences(Tools.appContext)

        /**
         * The listener runs asynchronously, so this method returns before any token is stored, and
         * callers cannot read the new id right after calling it.
         */
        fun fetchFirebaseToken(){
            var token: String?  = null
            FirebaseInstanceId.getInstance().instanceId
                .addOnCompleteListener(
                    OnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            // On failure no preference changes and no change request is sent.
                            Log.w("-->", "getInstanceId failed", task.exception)
                            return@OnCompleteListener
                        }
                        // Get new Instance ID token
                        token = task.result?.token
                        Log.d("-->", "Token de Firebase:$token")
                        //Replace token in local db
                        if(sharedPreferences.id!=""){
                            //Id already exist
                            val newToken = token
                            // A null or empty token never triggers the change request, and a token
                            // equal to the stored id is skipped as well.
                            if(newToken != null && newToken != ""){
                                //In case   that the newToken is different to the any previous one
                                if(sharedPreferences.id != newToken){
                                    //then call service to change id
                                    callChangeUdid(newToken)
                                }
                            }
                        } else {
                            // First run: the token is stored directly, with null saved as an empty
                            // string so that the next call still takes this branch.
                            sharedPreferences.id = token?:""
                            Log.d("aftergetId() ", sharedPreferences.id)
                        }
                    })
        }

        /**
         * True only when an active network exists and reports itself connected; no active network
         * yields false.
         */
        fun connectedToNetwork(): Boolean {
            val cm = AppDelegate.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netInfo = cm.activeNetworkInfo
            return netInfo != null && netInfo.isConnected
        }

        /**
         * AdvertisingIdClient.getAdvertisingIdInfo blocks, so this must run off the main thread.
         * Each of the three caught failures is logged and leaves the result null; any other
         * exception reaches the caller.
         */
        fun getIdThread(context: Context):String?{
            val idInfo: AdvertisingIdClient.Info
            var advertId: String? = null
            try {
                idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                advertId = idInfo.id;
                Log.d("AdvertisingId","-> "+advertId);
                Log.d("AdvertisingId","isLimitAdTrackingEnabled-> "+idInfo.isLimitAdTrackingEnabled);
            } catch (e:IOException) {
                Log.e("AdvertisingIdClient",  "IOException"+e);
            } catch (e:GooglePlayServicesRepairableException) {
                Log.e("AdvertisingIdClient",  "GooglePlayServicesRepairableException"+e);
            } catch (e:GooglePlayServicesNotAvailableException) {
                Log.e("AdvertisingIdClient",  "GooglePlayServicesNotAvailableException"+e);
            }
            return advertId;
        }

        /**
         * Order matters: the provider check comes first, so a disabled location setting shows the
         * GPS prompt even without permission. With providers on, it returns silently unless fine
         * or coarse permission is granted. The last location arrives asynchronously and is null
         * when there is no recent fix, and the stored coordinates then keep their previous values.
         */
        fun getDeviceLocation(activity: Activity) {
            Log.d("getDeviceLocation", "entered -->")
            if (isLocationEnabled(activity)) {
                val mFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(activity)
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return
                    }
                mFusedLocationProviderClient.lastLocation.addOnSuccessListener{ location ->
                    if(location != null){
                        Log.d("getDeviceLocation", "latitude: ${location.latitude} longitude: ${location.longitude}")
                        // callChangeUdid copies these stored values straight into its request
                        // parameters.
                        sharedPreferences.latitude  = location.latitude.toString()
                        sharedPreferences.longitude = location.longitude.toString()
                    } else {
                        Log.d("getDeviceLocation", "no location")
                    }
                }
            }
                else {
                    Log.d("Turn on location", "")
                    buildAlertMessageNoGps(activity)
                }
        }
        /**
         * Only coarse permission is checked. When it is missing, this method just asks for it, and
         * the answer reaches the activity's permission callback under request code 42, not this
         * method.
         */
        fun requestLocationPermission(activity: Activity) {
            if(ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                getDeviceLocation(activity)
            } else {
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION ), 42);
            }
        }

        /**
         * True if either GPS or network location is on, so network-only location counts as
         * enabled.
         */
        private fun isLocationEnabled(activity: Activity): Boolean {
            val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        }

        /**
         * The dialog is not cancelable, so the user must pick a button: Si opens the system
         * location settings, and No only closes the dialog.
         */
        private fun buildAlertMessageNoGps(activity: Activity ) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage("¿Deseas activar tu GPS?")
                    .setCancelable(false)
                    .setPositiveButton("Si") { _, _ ->
                        ContextCompat.startActivity(activity, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), null)
                    }
                    .setNegativeButton("No") { dialog, _ ->
                        dialog.cancel()
                    }
            val alert = builder.create()
            alert.show()
        }
        /** The token sent as udidcurrent, stored as the id once the change succeeds. */
        private var changingToken = ""

        /**
         * Adds the stored id as udidprevious and the new token as udidcurrent to the device
         * parameters. It records the token in changingToken for the success callback and forces a
         * download so that no cached result is used. The stored id is left untouched here.
         */
        private fun callChangeUdid(token: String){
            val parameters = getManufactureParams()
            parameters["udidprevious"] = sharedPreferences.id
            parameters["udidcurrent"]  = token
            changingToken = token
            parameters["cellphone"]    = sharedPreferences.phoneNumber
            parameters["latitude"]     = sharedPreferences.latitude
            parameters["longitude"]    = sharedPreferences.longitude
            DataSourceManager.instance.getServerData(NetworkDirectory.CHANGE_ID, parameters, this, DataSourceOptions.ForceDownload)
        }
        /**
         * A successful change stores the new token as the device id; an error is only logged.
         */
        override fun onSuccessfulResponse(operationId: Int, model: Model?, date: String?, isFromCache: Boolean) {
            // operationId is not checked, so any successful response routed to this delegate
            // stores changingToken.
            Log.d("onSuccessfulResponse", "change Udid")
            sharedPreferences.id = changingToken
        }

        override fun onErroneousResponse(operationId: Int, model: Model?, resultCode: Int?, errorMessage: String?) {
            // The stored id keeps its old value, so the next fetchFirebaseToken call still sees a
            // different token and sends the change again.
            Log.d("onErroneousResponse", "change Udid, errorMessage"+errorMessage)
        }
    }

}
