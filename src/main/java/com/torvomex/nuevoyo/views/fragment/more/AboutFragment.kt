/*
 * Inflates the about layout and fills its two text views from Builds: the version goes through the
 * about_version format string, and the release comes from releaseName.
 */
package com.torvomex.nuevoyo.views.fragment.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.builds.Builds

/**
 * The app's name, version and release.
 */
class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_about, container, false)
        // The format string takes the version name as its argument; HomeTest expects the result to
        // read "Versión 1.0".
        view.findViewById<TextView>(R.id.about_version).text = getString(R.string.about_version, Builds.appVersionName)
        view.findViewById<TextView>(R.id.about_release).text = Builds.releaseName()
        return view
    }
}
