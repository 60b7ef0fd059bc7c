/*
 * Declares a click callback reporting an item's position and object.
 */
package com.torvomex.nuevoyo.views.base

interface BaseInterface {
    interface BaseInterfaceAdapter {
        fun onItemClick(pos: Int, obj: Any?)
    }

}
