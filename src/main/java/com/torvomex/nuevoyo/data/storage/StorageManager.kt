/*
 * Wraps the app's default SharedPreferences in one process-wide instance. Typed persist and
 * recover helpers write and read single keys. The JSON helpers store a string together with its
 * save time under name + "_date". The get* readers load a JSON string cached under an operation
 * name and hand it to DataSourceManager to build a typed model. getDomain picks the base URL by
 * the FLAVOR constant and has a built-in fallback. Every write goes through apply(), so it updates
 * the in-memory preferences at once and reaches disk in the background.
 */
package com.torvomex.nuevoyo.data.storage

import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log

import com.torvomex.nuevoyo.app.AppDelegate
import com.torvomex.nuevoyo.data.DataSourceManager
import com.torvomex.nuevoyo.data.network.HttpMethod
import com.torvomex.nuevoyo.data.network.NetworkDirectory
import com.torvomex.nuevoyo.data.network.OperationData
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.Notifications
import com.torvomex.nuevoyo.data.network.models.response.GetPass
import com.torvomex.nuevoyo.data.network.models.response.RecordItem
import com.torvomex.nuevoyo.data.network.models.response.Rewards
import com.torvomex.nuevoyo.data.network.models.response.SetCard
import com.torvomex.nuevoyo.data.network.models.response.Stores
import com.torvomex.nuevoyo.data.network.models.response.Transactions

import java.util.Date

class StorageManager {

    companion object {
        // build flavor: prod, dev or qa
        private const val FLAVOR = "prod"

        /**
         * Created eagerly when the companion is initialised; getInstance always returns this same
         * object.
         */
        private val instance = StorageManager()
        fun getInstance(): StorageManager {
            return instance
        }
    }

    /**
     * Resolved on first access, so AppDelegate.instance must already hold an application context
     * by then; later accesses reuse the same SharedPreferences object.
     */
    val preferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(AppDelegate.instance.applicationContext)
    }



    // Persist API
    fun persistString(key: String, value: String) {
        // apply() changes the in-memory preferences immediately and writes to disk asynchronously,
        // so a read right after this call already sees the new value.
        preferences.edit().putString(key, value).apply()
    }

    fun persistLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    /**
     * Stored as epoch milliseconds; recoverDate turns the number back into a Date.
     */
    fun persistDate(key: String, date: Date) {
        persistLong(key, date.getTime())
    }

    fun persistSet(key: String, set: Set<String>) {
        preferences.edit().putStringSet(key, set).apply()
    }

    // Recover API
    fun recoverString(key: String?, defaultValue: String?): String? {
        return preferences.getString(key, defaultValue)
    }

    fun recoverLong(key: String, defaultValue: Long): Long {
        return preferences.getLong(key, defaultValue)
    }

    fun recoverDate(key: String): Date? {
        // A missing key yields 0, so this returns Date(0), the epoch, and never null.
        val timestamp = recoverLong(key, 0)
        return Date(timestamp)
    }

    fun recoverSet(key: String, defaultValue: Set<String>): Set<String>? {
        return preferences.getStringSet(key, defaultValue)
    }

    fun removeData(key: String) {
        preferences.edit().remove(key).apply()
    }

    // Json API
    fun storageJsonString(name: String, jsonString: String) {
        // These are two separate apply() edits: the JSON goes under name and its save time under
        // name + "_date", e.g. "GET_STORES" and "GET_STORES_date".
        persistString(name, jsonString)
        persistDate(name + "_date", Date())
    }

    fun recoverJsonStored(name: String): JsonStorageData {
        // jsonString is null when nothing was saved under name, while storageDate then falls back
        // to the epoch through recoverDate.
        val jsonString = recoverString(name, null)
        var storageDate = recoverDate(name + "_date")
        return JsonStorageData(storageDate, jsonString)
    }

    fun getDomain(): String {
        var domain: String?
        if(FLAVOR == "prod") {
            domain = recoverString("urlProd", null)
        }else if(FLAVOR == "dev" || FLAVOR == "qa"){
            domain = recoverString("urlDev", null)
        }else{
            domain = recoverString(null, null)
        }


        // Used whenever the chosen URL key was never persisted.
        domain = domain ?: "https://api.example/"
        return domain
    }

    fun getLoginUrl(): String{
        return getDomain() + "services/v1/login"
    }

    fun getTransactions(): Transactions? {
        // Here only opData.name is read, as the preferences key; the whole opData is also passed
        // to getModel together with the stored text.
        val opData: OperationData = OperationData(NetworkDirectory.GET_TRANSACTIONS, "GET_TRANSACTIONS", "NotUsed", HttpMethod.POST, 20, 5)
        val storedData : String? = recoverString(opData.name, null)

        var model: Model? = null

        // With no stored string the method returns null without calling getModel.
        if(storedData != null){
            model = DataSourceManager.instance.getModel(opData, storedData)

            if(model != null)
                // Unchecked cast: a non-null model of another type throws ClassCastException
                // instead of returning null.
                return model as Transactions
        }
        return null
    }

    fun getNotifications(): Notifications? {
        // Same load, parse and cast steps as getTransactions with different OperationData values,
        // plus debug logging of the raw string and of the parsed model.
        val opData: OperationData = OperationData(NetworkDirectory.GET_NOTIFICATIONS, "GET_NOTIFICATIONS", "NotUsed", HttpMethod.NONE, 0, 30)
        val storedData : String? = recoverString(opData.name, null)
        Log.d("-->", "storedData: " + storedData)

        var model: Model? = null

        if(storedData != null){
            model = DataSourceManager.instance.getModel(opData, storedData)

            if(model != null){
                Log.d("-->", "model != null: " + model)
                return model as Notifications
            }
        }
        return null
    }

    fun getItemRecords(): RecordItem? {
        // Same cached-read steps as getTransactions, keyed by this OperationData's name.
        val opData: OperationData = OperationData(NetworkDirectory.GET_ITEM_RECORDS, "GET_ITEM_RECORDS", "NotUsed", HttpMethod.POST, 20, 5)
        val storedData : String? = recoverString(opData.name, null)

        var model: Model? = null

        if(storedData != null){
            model = DataSourceManager.instance.getModel(opData, storedData)

            if(model != null)
                return model as RecordItem
        }
        return null
    }

    fun getStores(): Stores? {
        val opData: OperationData = OperationData(NetworkDirectory.GET_STORES, "GET_STORES", "NotUsed", HttpMethod.POST, 20, 5)
        val storedData : String? = recoverString(opData.name, null)

        var model: Model? = null

        if(storedData != null){
            model = DataSourceManager.instance.getModel(opData, storedData)

            if(model != null)
                return model as Stores
        }
        return null
    }

    fun getRewards(): Rewards? {
        val opData: OperationData = OperationData(NetworkDirectory.GET_REWARDS, "GET_REWARDS", "NotUsed", HttpMethod.POST, 20, 5)
        val storedData : String? = recoverString(opData.name, null)
        Log.d("-->", "storedData: " + storedData)

        var model: Model? = null

        if(storedData != null){
            model = DataSourceManager.instance.getModel(opData, storedData)

            if(model != null){
                Log.d("-->", "model != null: " + model)
                return model as Rewards
            }
        }
        return null
    }

    fun getCardInfo(): SetCard? {
        // Same load, parse and cast steps, reading the entry stored under this OperationData's
        // name.
        val opData: OperationData = OperationData(NetworkDirectory.SET_CARD, "SET_CARD", "NotUsed", HttpMethod.POST, 20, 10)
        val storedData : String? = recoverString(opData.name, null)

        var model: Model? = null

        if(storedData != null){
            model = DataSourceManager.instance.getModel(opData, storedData)

            if(model != null)
                return model as SetCard
        }
        return null
    }

    fun getPass(): GetPass? {
        // Same load, parse and cast steps; null when nothing is stored under this name.
        val opData: OperationData = OperationData(NetworkDirectory.GET_PASS, "GET_PASS", "NotUsed", HttpMethod.POST, 20, 10)
        val storedData : String? = recoverString(opData.name, null)

        var model: Model? = null

        if(storedData != null){
            model = DataSourceManager.instance.getModel(opData, storedData)

            if(model != null)
                return model as GetPass
        }
        return null
    }

}
