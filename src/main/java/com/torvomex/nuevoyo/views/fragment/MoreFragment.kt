/*
 * Hosts a small navigation stack inside its own child container: a menu first, then an about page,
 * a second menu or a web page, chosen by a string resource id. changeFragment is public, swaps the
 * child under a tag and shows the activity's back control. A back-stack listener hides that
 * control again and clears titleLabel once the first menu is visible. Each swap is added to the
 * child back stack, so popping returns to the previous child.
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
import com.torvomex.nuevoyo.views.HomeActivity
import com.torvomex.nuevoyo.views.fragment.more.AboutFragment
import com.torvomex.nuevoyo.views.fragment.more.MenuFragment
import com.torvomex.nuevoyo.views.fragment.more.WebFragment

class MoreFragment : Fragment() {
    private lateinit var parent: HomeActivity
    private lateinit var fragmentTag: String
    private lateinit var fragManager: FragmentManager
    private lateinit var webFragment: WebFragment
    private lateinit var menuFragment: MenuFragment
    private lateinit var menu2Fragment: MenuFragment
    private lateinit var aboutFragment: AboutFragment
    /**
     * Not assigned in this class; while it is null, every title update is skipped by the safe
     * call.
     */
    var titleLabel: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_purchase, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("MoreFragment", "created")
        fragManager = childFragmentManager
        if (activity != null) {
            parent = activity as HomeActivity
            // Unlike the location tab, this one hides the shared title instead of filling it.
            view!!.findViewById<TextView>(R.id.title).visibility = View.GONE
            loadMenuFragment()

            // Registered after loadMenuFragment has set menuFragment, which the listener reads on
            // every change.
            setupChildFragmentPopListener()
        }
    }

    private fun loadMenuFragment() {
        Log.d("enter", "loadMenuFragment")
        setBackVisibility(View.GONE)
        fragmentTag = "menu"
        // The menu under this tag, also one restored after a recreation, is reused.
        menuFragment = fragManager.findFragmentByTag(fragmentTag) as? MenuFragment ?: MenuFragment()
        val transaction = fragManager.beginTransaction()
        transaction.replace(R.id.layout_container, menuFragment, fragmentTag).addToBackStack(fragmentTag).commit()
    }

    /**
     * R.string.about and R.string.help choose fixed children, and every other id is passed to
     * WebFragment.newInstance. For example, R.string.help gives the tag "menu_2" and
     * MenuFragment.newInstance(true).
     */
    fun changeFragment(type: Int) {
        var fragment: Fragment
        when (type) {
            R.string.about -> {
                fragmentTag = "about"
                // A new instance is made only when none is under the tag; otherwise the one kept
                // in the field is shown again.
                if (fragManager.findFragmentByTag(fragmentTag) == null) {
                    aboutFragment = AboutFragment()
                }
                fragment = aboutFragment
                titleLabel?.text = resources.getString(R.string.about)
            }
            R.string.help -> {
                fragmentTag = "menu_2"
                if (fragManager.findFragmentByTag(fragmentTag) == null) {
                    menu2Fragment = MenuFragment.newInstance(true)
                }
                fragment = menu2Fragment
            }
            else -> {
                fragmentTag = "web"
                // A new web page is made on every call, since its content depends on type.
                webFragment = WebFragment.newInstance(type)
                fragment = webFragment
            }
        }
        val transaction = fragManager.beginTransaction()
        transaction.replace(R.id.layout_container, fragment, fragmentTag).addToBackStack(fragmentTag).commit()
        setBackVisibility(View.VISIBLE)
    }

    private fun setBackVisibility(visibility: Int) {
        parent.changeBackVisibility(visibility)
    }

    private fun setupChildFragmentPopListener() {
        fragManager.addOnBackStackChangedListener(FragmentManager.OnBackStackChangedListener {
            Log.d("enter", "addOnBackStackChangedListener")
            // isVisible becomes true again once popping returns to the "menu" entry, which is when
            // the back control is hidden.
            val menu = menuFragment.isVisible
            if (menu) {
                Log.d("enter", "menuFragment isVisible")
                setBackVisibility(View.GONE)
                titleLabel?.text = ""
            }
        })
    }
}
