/*
 * Turns a three-button layout into a two-option educational menu and forwards the choice to a host
 * listener. onAttach resolves OptionListener through getInterface and stores it. onActivityCreated
 * then hides the third button, relabels the other two and wires their clicks to that listener, so
 * attach must happen before any click.
 */
package com.torvomex.nuevoyo.views.fragment.home

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.views.base.FragmentwListener

class EducationalMenu : FragmentwListener() {

    /**
     * Only assigned in onAttach when getInterface finds an OptionListener for this fragment.
     */
    private lateinit var listener: OptionListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_three_btn, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Log.d("EducationalMenu", "created")

        // The menu offers just two choices, so the spare third button in the reused layout is
        // removed from view.
        requireView().findViewById<Button>(R.id.third_btn).visibility = View.GONE

        requireView().findViewById<Button>(R.id.first_btn).text = resources.getString(R.string.ask_educational_session)
        requireView().findViewById<Button>(R.id.second_btn).text = resources.getString(R.string.educational_content)

        // true means an educational session was requested. The second button below passes false
        // for educational content.
        requireView().findViewById<Button>(R.id.first_btn).setOnClickListener { listener.onOptionSelected(true) }

        requireView().findViewById<Button>(R.id.second_btn).setOnClickListener { listener.onOptionSelected(false) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // getInterface is called once to test for a listener and again to fetch it, so both calls
        // must resolve the same object.
        if (getInterface(OptionListener::class.java, this) != null) {
            listener = getInterface(OptionListener::class.java, this) as OptionListener
        }
    }

    interface OptionListener {
        /**
         * isSession is true for the session request and false for the content option.
         */
        fun onOptionSelected(isSession: Boolean)
    }
}
