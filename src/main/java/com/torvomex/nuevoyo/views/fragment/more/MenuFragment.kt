/*
 * Shows a three-button menu and reports which button was tapped as a string resource id to a
 * SelectionListener. A boolean argument, stored by newInstance and read in onCreate, picks which
 * set of ids (and, when true, labels) the buttons get. onCreateView inflates the layout and finds
 * the buttons. onActivityCreated then wires them, so the button fields are already set. The
 * listener comes from the host context in onAttach, or from setOnSelectionListener.
 */
package com.torvomex.nuevoyo.views.fragment.more

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.torvomex.nuevoyo.R

/**
 * newInstance and onCreate must use this same key, or the flag falls back to false.
 */
private const val ARG_CHANGE_TEXT = "changeText"

class MenuFragment : Fragment() {

    private lateinit var btn1: Button
    /**
     * When false, the buttons keep their layout text and report terms_conditions, privacy_notes
     * and help.
     */
    private var isSecondLayoutVisible = false
    private lateinit var btn2: Button
    private lateinit var btn3: Button
    /**
     * A click before this is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: SelectionListener

    companion object {
        fun newInstance(changeText: Boolean) =
            MenuFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_CHANGE_TEXT,changeText)
                }
            }
    }

    interface SelectionListener {
        /**
         * type is a string resource id, such as R.string.faq for the first button when the flag is
         * true.
         */
        fun onButtonClicked(type : Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            arguments?.let {
                isSecondLayoutVisible = it.getBoolean(ARG_CHANGE_TEXT)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.layout_three_btn, container, false)
        btn1 = v.findViewById(R.id.first_btn)
        btn2 = v.findViewById(R.id.second_btn)
        btn3 = v.findViewById(R.id.third_btn)
        return v
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("MenuFragment", "created")
        initialize()
    }

    private fun initialize(){
        // Only this branch replaces the button labels, using the same ids that the clicks report.
        if (isSecondLayoutVisible){
            Log.d("enter", "isSecondLayoutVisible")
            btn1.text = context?.resources?.getString(R.string.faq)
            btn2.text = context?.resources?.getString(R.string.app_problems)
            btn3.text = context?.resources?.getString(R.string.about)
            btn1.setOnClickListener {
                listener.onButtonClicked(R.string.faq)
            }
            btn2.setOnClickListener {
                listener.onButtonClicked(R.string.app_problems)
            }
            btn3.setOnClickListener {
                listener.onButtonClicked(R.string.about)
            }
        } else{
            btn1.setOnClickListener {
                listener.onButtonClicked(R.string.terms_conditions)
            }
            btn2.setOnClickListener {
                listener.onButtonClicked(R.string.privacy_notes)
            }
            btn3.setOnClickListener {
                listener.onButtonClicked(R.string.help)
            }
        }
    }

    fun setOnSelectionListener(callback : SelectionListener) {
        listener = callback
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws unless the host implements SelectionListener, and replaces any listener set
        // earlier through setOnSelectionListener.
        if(context !is SelectionListener) {
            throw ClassCastException("$context must implement OptionListener.")
        }
        listener = context
    }


}
