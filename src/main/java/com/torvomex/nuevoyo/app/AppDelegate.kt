/*
 * Keeps the running Application in a companion singleton and creates the shared operation-id set
 * and listener table that other code reaches through it. Nothing may read these fields or
 * `instance` before onCreate runs, or lateinit access throws.
 */
package com.torvomex.nuevoyo.app

import android.app.Application

import com.torvomex.nuevoyo.utils.MultiItemHashtable

import java.util.Collections
import java.util.SortedSet
import java.util.TreeSet

class AppDelegate: Application() {
    lateinit var dataSourceDelegateListeners: MultiItemHashtable
    /** Read and written by every request thread, so each call on it holds its lock. */
    lateinit var dataSourceDelegateTable: SortedSet<Int>

    override fun onCreate() {
        super.onCreate()

        // Set first so code reached through `instance` sees this object.
        instance = this

        dataSourceDelegateListeners =
            MultiItemHashtable()
        dataSourceDelegateTable =
            Collections.synchronizedSortedSet(TreeSet())
    }

    /**
     * True when the id is not in the set of operations in progress.
     */
    fun isNotAlreadyCalling(opId: Int?): Boolean {
        return !dataSourceDelegateTable.contains(opId)
    }

    companion object {
        lateinit var instance: AppDelegate

    }

}
