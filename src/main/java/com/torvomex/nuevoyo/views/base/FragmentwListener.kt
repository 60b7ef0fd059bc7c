/*
 * Finds a callback for a fragment: getInterface tries the parent fragment first, then the hosting
 * activity, and returns null when neither implements the requested type.
 */
package com.torvomex.nuevoyo.views.base

import android.util.Log

import androidx.fragment.app.Fragment

open class FragmentwListener : Fragment(){

    protected fun <T> getInterface(interfaceClass: Class<T>, thisFragment : Fragment): T? {
        var listener: T? = null
        val parent :Fragment? = thisFragment.parentFragment
        // The parent wins even when the activity also implements the interface; a detached
        // fragment with no parent gets null.
        if (parent != null && interfaceClass.isAssignableFrom(parent.javaClass)) {
            // Get interface from enclosing fragment
            Log.d("getInterface", "enter fragment")
            listener = interfaceClass.cast(parent)
        } else {
            // Fall back to the hosting activity when it implements the interface
            var act  = thisFragment.activity
            if (act != null && interfaceClass.isAssignableFrom(act.javaClass)) {
                Log.d("getInterface", "enter activity")
                listener = interfaceClass.cast(act)
            }
        }
        return listener
    }

}
