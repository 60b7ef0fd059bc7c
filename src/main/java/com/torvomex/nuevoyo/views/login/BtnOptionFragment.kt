/*
 * Shows a two-button choice for whether the user has a card and reports true or false to an
 * OptionListener. The buttons are captured in onCreateView, and their click handlers are set in
 * onActivityCreated, which runs after it. The hosting context must implement OptionListener,
 * otherwise attaching throws.
 */
package com.torvomex.nuevoyo.views.login

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.torvomex.nuevoyo.R

class BtnOptionFragment : Fragment() {

    private lateinit var listener: OptionListener
    private lateinit var cardBtn: Button
    private lateinit var noCardBtn: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view = inflater.inflate(R.layout.layout_card_selection, container, false)

        cardBtn = view.findViewById(R.id.has_card_btn)
        noCardBtn = view.findViewById(R.id.has_not_card_btn)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("BtnOptionFragment", "created ")

        // The handlers read listener only when a click fires, so a listener set later through
        // setOnOptionListener is the one called.
        cardBtn.setOnClickListener { listener.onBtnSelection(true) }
        noCardBtn.setOnClickListener { listener.onBtnSelection(false) }
    }

    interface OptionListener {
        fun onBtnSelection(hasCard: Boolean)
    }

    fun setOnOptionListener(callback: OptionListener) {
        listener = callback
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the context passed to onAttach is checked, not a parent fragment.
        if (context is OptionListener) {
            listener = context
        } else {
            throw ClassCastException("$context must implement OptionListener.")
        }
    }

}
