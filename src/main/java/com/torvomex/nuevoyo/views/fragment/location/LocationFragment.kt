/*
 * Shows the stored stores on a Google map, with a detail panel for the tapped marker.
 * onActivityCreated loads the store list, wires the buttons and requests the map. onMapReady then
 * adds a marker for each nearby store, tagging it with its list index, and centres the camera on
 * the saved position. onMarkerClick reads that tag back to fill the panel and paints the marker
 * azure, and restoreLastMarker turns it red again before another marker or button takes over. The
 * directions button hands the marker's coordinates to a maps app through a dialog.
 */
package com.torvomex.nuevoyo.views.fragment.location

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.data.storage.StorageManager
import com.torvomex.nuevoyo.models.Store
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.views.fragment.LocationMainFragment

/**
 * Acts as both the map-ready and the marker-click listener, so both callbacks share the fields
 * below.
 */
class LocationFragment : Fragment(), OnMapReadyCallback,
    GoogleMap.OnMarkerClickListener {

    /**
     * The child manager is used because the SupportMapFragment with id map sits inside this
     * fragment's own layout.
     */
    private lateinit var fragManager: FragmentManager
    /**
     * Stays empty when storage returns no stores, and then no marker is added.
     */
    private var allPharmList: List<Store> = ArrayList()
    /**
     * Holds only markers whose store has storevisited equal to 0, and only these are shown or
     * hidden by the buttons.
     */
    private val pharmMarkerArray = mutableListOf<Marker>()
    /**
     * The highlighted marker is not cleared after being restored, so later restores repaint the
     * same marker red.
     */
    private var lastMarker: Marker? = null
    /**
     * onMapReady reads it for the camera target, so it must be set before the map becomes ready.
     */
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.layout_location, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("LocationFragment", "created")

        fragManager = childFragmentManager
        if (context != null)
            sharedPreferences = SharedPreferences(context!!)

        // Runs before getMapAsync so that the list is already filled when onMapReady walks it.
        prepareData()

        val mapFragment = fragManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)


        // Hides the markers of stores whose storevisited is 0 and leaves the rest on the map.
        requireView().findViewById<Button>(R.id.my_pharm_btn).setOnClickListener {
            restoreLastMarker()
            hideInfoView()
            setMarkerVisibility(false)
        }

        // Shows all markers again, because pharmMarkerArray holds the only markers that are ever
        // hidden.
        requireView().findViewById<Button>(R.id.all_pharm_btn).setOnClickListener {
            restoreLastMarker()
            hideInfoView()
            setMarkerVisibility(true)
        }

        // Closes the panel and removes the highlight without changing which markers are shown.
        requireView().findViewById<FrameLayout>(R.id.line).setOnClickListener {
            restoreLastMarker()
            hideInfoView()
        }
    }

    /**
     * The parent's progress bar is hidden even when googleMap is null. The cast needs the parent
     * to be a LocationMainFragment.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        (parentFragment as LocationMainFragment).parent.showProgressBar(false)

        googleMap?.let { mMap ->
            Log.d("googleMap", "isNNot NUll")
            for (k in allPharmList.indices) {
                // only stores within 5 of the current location get a marker
                if (allPharmList[k].storedistance != null && allPharmList[k].storedistance!! <= 5.0) {
                    // A missing coordinate becomes 0.0. For example, a null latitude with
                    // longitude -99.1 places the marker at (0.0, -99.1).
                    val location = LatLng(allPharmList[k].storelatitudepoint
                        ?: 0.0, allPharmList[k].storelongitudepoint
                        ?: 0.0)
                    val marker = mMap.addMarker(
                        MarkerOptions()
                            .position(location)
                            .title(allPharmList[k].storename)
                    )
                    // the tag keeps the store's index in allPharmList
                    marker.tag = k
                    // A null storevisited keeps the marker out of the list, so that marker is
                    // never hidden.
                    if (allPharmList[k].storevisited != null && allPharmList[k].storevisited == 0)
                        pharmMarkerArray.add(marker)

                }
            }

            mMap.setOnMarkerClickListener(this)
            // The saved latitude and longitude become the camera target, shown at zoom 12.
            val latDouble = sharedPreferences.latitude.toDouble()
            val lngDouble = sharedPreferences.longitude.toDouble()
            val mLoc = LatLng(latDouble, lngDouble)

            val cameraPosition = CameraPosition.Builder()
                .target(mLoc)
                .zoom(12f)
                .build()

            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        }
    }

    /**
     * Returning true consumes the tap, so the map skips its default info window and camera move.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        if (view!!.findViewById<ConstraintLayout>(R.id.info_view).visibility != View.VISIBLE)
            view!!.findViewById<ConstraintLayout>(R.id.info_view).visibility = View.VISIBLE
        Log.d("enter", "onMarkerClick")
        marker?.let { mMarker ->
            restoreLastMarker()
            mMarker.setIcon(
                BitmapDescriptorFactory.defaultMarker(
                    BitmapDescriptorFactory.HUE_AZURE
                )
            )
            lastMarker = mMarker
            requireView().findViewById<TextView>(R.id.pharm_name).text = mMarker.title
            // The tag is read back as text and parsed. For example, tag 3 gives "3" and then index
            // 3 into allPharmList.
            requireView().findViewById<TextView>(R.id.address).text = allPharmList[mMarker.tag.toString().toInt()].storeaddress
            // Phone and schedule are written only when present, so a null leaves the previous
            // marker's text on screen.
            allPharmList[mMarker.tag.toString().toInt()].storephone?.let {
                requireView().findViewById<TextView>(R.id.phone).text = it
            }
            allPharmList[mMarker.tag.toString().toInt()].storeschedule?.let {
                requireView().findViewById<TextView>(R.id.schedule).text = it
            }
            // The listener is replaced on each tap, so the button routes to the latest marker.
            requireView().findViewById<Button>(R.id.direction_btn).setOnClickListener {
                sendDirections2Maps(mMarker)
            }
        }
        return true
    }

    ///////////////////////////////////// methods ////////////////////////////////
    private fun prepareData() {
        val stores = StorageManager.getInstance().getStores()
        if (stores != null)
            allPharmList = stores.storeList
    }

    private fun setMarkerVisibility(visibility: Boolean) {
        // An empty list leaves the map as it is.
        if (pharmMarkerArray.isNotEmpty())
            for (marker in pharmMarkerArray)
                marker.isVisible = visibility
    }


    private fun restoreLastMarker() {
        // Does nothing until the first marker tap sets lastMarker.
        lastMarker?.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
    }

    private fun hideInfoView() {
        // The panel is set to GONE only when it is visible, the reverse of the check in
        // onMarkerClick.
        if (view!!.findViewById<ConstraintLayout>(R.id.info_view).visibility == View.VISIBLE)
            view!!.findViewById<ConstraintLayout>(R.id.info_view).visibility = View.GONE
    }

    /**
     * Accept sends a google.navigation URI pinned to the Maps package. The other button sends a
     * geo URI that any map app may handle.
     */
    private fun sendDirections2Maps(marker: Marker) {
        Log.e("enter->", "sendDirections2Maps")
        val lat: Double = marker.position.latitude
        val lng: Double = marker.position.longitude
        val builder = AlertDialog.Builder(context)
            .setMessage("\u00bfDeseas abrir la ruta con Google Maps?")
        builder.setPositiveButton("Aceptar") { _, _ ->
            Log.d("POPUP", "Boton Positivo")
            try {
                val intentUri = Uri.parse("google.navigation:q=$lat,$lng")
                val mapIntent = Intent(Intent.ACTION_VIEW, intentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                // If no activity resolves the intent, nothing starts and nothing is shown. The
                // toast appears only when a NullPointerException is caught, for example one thrown
                // by activity!!.
                if (mapIntent.resolveActivity(activity!!.packageManager) != null)
                    startActivity(mapIntent)
            } catch (e: NullPointerException) {
                Log.e("NullPointerException", "onClick: NullPointerException: Couldn't open map." + e.message)
                Toast.makeText(activity, "Instala la app de Google Maps", Toast.LENGTH_SHORT).show()
            }

        }.setNegativeButton("No, usar otra app") { _, _ ->
            Log.d("POPUP", "Boton Negativo")
            try {
                val uri = "geo:$lat,$lng"
                val mapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))

                if (mapIntent.resolveActivity(activity!!.packageManager) != null)
                    startActivity(mapIntent)
            } catch (e: NullPointerException) {
                Log.e("NullPointerException", "onClick: NullPointerException: Couldn't open map." + e.message)
                Toast.makeText(activity, "Instala alguna app de Mapas", Toast.LENGTH_SHORT).show()
            }
        }
        val dialog = builder.create()
        // The positive button exists only once the dialog is shown, so its colour is set in the
        // show listener.
        dialog.setOnShowListener {
            val colorPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            colorPositive.setTextColor(context!!.resources.getColor(R.color.colorPrimary))
        }
        dialog.show()

    }
}
