package com.torvomex.nuevoyo.utils

import com.torvomex.nuevoyo.data.DataSourceDelegate
import java.util.Hashtable

/**
 * Per operation id, the delegates waiting for one response. Every method locks the table, since
 * callers and the network thread use it at once.
 */
class MultiItemHashtable {
    private val table = Hashtable<Int, MutableList<DataSourceDelegate>>()

    @Synchronized
    fun put(id: Int, delegate: DataSourceDelegate) {
        table.getOrPut(id) { ArrayList() }.add(delegate)
    }

    @Synchronized
    fun getListenersCount(id: Int): Int = table[id]?.size ?: 0

    /** Removes the id's delegates and returns them, in the order they were put. */
    @Synchronized
    fun clear(id: Int): List<DataSourceDelegate> = table.remove(id) ?: emptyList()
}
