package com.torvomex.nuevoyo.app

import android.app.Application

import com.torvomex.nuevoyo.utils.MultiItemHashtable

import java.util.TreeSet

class AppDelegate: Application() {
    lateinit var dataSourceDelegateListeners: MultiItemHashtable
    lateinit var dataSourceDelegateTable: TreeSet<Int>

    override fun onCreate() {
        super.onCreate()

        // Set first so later code can reach the application through AppDelegate.instance; any
        // earlier read throws.
        instance = this

        dataSourceDelegateListeners =
            MultiItemHashtable()
        dataSourceDelegateTable =
            TreeSet()
    }

    /**
     * opId must not be null, because a TreeSet with natural ordering throws NullPointerException
     * on a null lookup.
     */
    fun isNotAlreadyCalling(opId: Int?): Boolean {
        return !dataSourceDelegateTable.contains(opId)
    }

    companion object {
        lateinit var instance: AppDelegate

    }

}
