/*
 * Shows the treatments web page inside a child container once the device is online, and otherwise
 * shows a no-internet dialog. onActivityCreated stores the child fragment manager and the host
 * HomeActivity, and onResume relies on both being set first. On each resume the fragment checks
 * the network. If it is online and no fragment tagged "treat_list" exists yet, it places a
 * WebFragment built from R.string.treatments into R.id.layout_container.
 */
package com.torvomex.nuevoyo.views.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.utils.Tools
import com.torvomex.nuevoyo.utils.makeDialogWithoutTitle
import com.torvomex.nuevoyo.views.HomeActivity
import com.torvomex.nuevoyo.views.fragment.more.WebFragment

class TreatmentsFragment : Fragment() {

    private var sharedPreferences: SharedPreferences? = null

    private lateinit var supportVideoFragment: WebFragment
    private lateinit var fragmentTag: String

    private lateinit var fragManager: FragmentManager
    private lateinit var parent: HomeActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_purchase, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Log.d("TreatmentsFragment", "created")

        // The child manager keeps the embedded WebFragment scoped to this fragment's view, so it
        // is looked up and replaced here rather than in the activity.
        fragManager = childFragmentManager
        if (activity != null) {
            parent = activity as HomeActivity
            sharedPreferences = SharedPreferences(parent)
        }
    }

    override fun onResume() {
        super.onResume()

        // onResume uses this fixed tag both to look up the fragment and to add it, so every resume
        // checks for the same entry.
        fragmentTag = "treat_list"

        val isOnline = Tools.connectedToNetwork()

        if (isOnline) {
            // onResume runs on every return to the screen, so this lookup stops a second
            // WebFragment from being stacked when one is already attached.
            if (fragManager.findFragmentByTag(fragmentTag) == null) {
                supportVideoFragment = WebFragment.newInstance(R.string.treatments)

                // Adding the transaction to the back stack under the same tag lets back navigation
                // pop the web page first.
                fragManager.beginTransaction().replace(R.id.layout_container, supportVideoFragment, fragmentTag).addToBackStack(fragmentTag)
                    .commit()
            }
        } else {
            // No fragment is added while offline, so the container stays empty until a later
            // resume finds a connection.
            makeDialogWithoutTitle(parent, getString(R.string.alert_error_message_no_internet), false)
        }

        // The shared layout's title is hidden on every resume, whether or not the web page was
        // shown.
        requireView().findViewById<TextView>(R.id.title).visibility = View.GONE
    }
}
