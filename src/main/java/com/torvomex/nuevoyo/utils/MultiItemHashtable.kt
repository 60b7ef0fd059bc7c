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

    @Synchronized
    fun getListener(id: Int, index: Int): DataSourceDelegate? = table[id]?.getOrNull(index)

    @Synchronized
    fun clear(id: Int) {
        table.remove(id)
    }
}
