/*
 * Shows two image buttons, camera and manual entry, and reports the choice as
 * onOptionSelected(false) or onOptionSelected(true). Views are bound in onCreateView, and their
 * click handlers are set in onActivityCreated. The listener is taken from the host in onAttach,
 * and setOnSelectionListener can replace it later.
 */
package com.torvomex.nuevoyo.views.enterCard

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.torvomex.nuevoyo.R

class OptionCardFragment : Fragment(){

    private lateinit var  manualBtn : ImageView
    private lateinit var  cameraBtn: ImageView
    /**
     * Set in onAttach, which runs before onActivityCreated, so the click handlers find it
     * assigned.
     */
    private lateinit var listener :OptionListener

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val inf = inflater.inflate(R.layout.layout_enter_card,container,false)
        cameraBtn = inf.findViewById(R.id.camera_img)
        manualBtn = inf.findViewById(R.id.add_image)

        return inf
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("OptionCardFragment", "created")

        cameraBtn.setOnClickListener {
            listener.onOptionSelected(false)

        }
        manualBtn.setOnClickListener {
            listener.onOptionSelected(true)

        }

    }

    interface OptionListener {
        fun onOptionSelected(isManual: Boolean)
    }

    fun setOnSelectionListener(callback : OptionListener){
        listener = callback

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement OptionListener makes attaching throw ClassCastException.
        if (context is OptionListener) {
            listener = context
        } else {
            throw ClassCastException(context.toString() + " must implement OptionListener.")

        }
    }
}
