/*
 * Fetches an operation's data model, either from a stored JSON copy or from the server, and
 * reports the outcome to a DataSourceDelegate. getServerData works on a new thread. Unless
 * ForceDownload is set, it serves the stored copy when ForceCache is set or the copy is still
 * within the operation's cacheValidity. Otherwise it registers the delegate in AppDelegate's
 * listener table, and the first caller for an id starts a ConnectionManager request with this
 * object as callback. processNetworkResponse hands that one response to every registered listener;
 * each is parsed with getModel, stored or replaced by the stored copy, and dispatched through
 * sendResponseToDelegate.
 */
package com.torvomex.nuevoyo.data

import android.util.Log
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.app.AppDelegate
import com.torvomex.nuevoyo.data.network.ConnectionManager
import com.torvomex.nuevoyo.data.network.NetworkDirectory
import com.torvomex.nuevoyo.data.network.NetworkRequestDelegate
import com.torvomex.nuevoyo.data.network.NetworkResponse
import com.torvomex.nuevoyo.data.network.OperationData
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.Notifications
import com.torvomex.nuevoyo.data.network.models.response.AffiliationFamilies
import com.torvomex.nuevoyo.data.network.models.response.ChangeId
import com.torvomex.nuevoyo.data.network.models.response.GetPass
import com.torvomex.nuevoyo.data.network.models.response.RecordItem
import com.torvomex.nuevoyo.data.network.models.response.Register
import com.torvomex.nuevoyo.data.network.models.response.Rewards
import com.torvomex.nuevoyo.data.network.models.response.SetCard
import com.torvomex.nuevoyo.data.network.models.response.Stores
import com.torvomex.nuevoyo.data.network.models.response.Transactions
import com.torvomex.nuevoyo.data.network.models.response.VerificationCode
import com.torvomex.nuevoyo.data.storage.StorageManager
import com.torvomex.nuevoyo.utils.Tools
import com.torvomex.nuevoyo.utils.convertDate2String
import java.util.Date
import java.util.Hashtable

/**
 * Network responses for every request come back to this object as the NetworkRequestDelegate.
 * Pending requests and their listeners are kept in AppDelegate, not in this class.
 */
class DataSourceManager : NetworkRequestDelegate {

    /**
     * Looks up the operation for the id in NetworkDirectory, then follows the same path as the
     * OperationData overload.
     */
    fun getServerData(operationId: Int, parameters: Hashtable<String, out Any?>, dataSourceDelegate: DataSourceDelegate, options: DataSourceOptions) {
        val operation = NetworkDirectory.instance.getOperationData(operationId)
        getServerData(operation, parameters, dataSourceDelegate, options)
    }

    /**
     * Returns at once; storage reads, parsing and every delegate callback happen on a background
     * thread. A null delegate is never added to the listener table, so its result reaches only
     * delegates that other callers registered for the same id.
     */
    fun getServerData(operation: OperationData, parameters: Hashtable<String, out Any?>, dataSourceDelegate: DataSourceDelegate?, options: DataSourceOptions) {

        Thread {
            Log.i(TAG, "Obteniendo datos para la operación: ${operation.name}")

            // Read once and reused by both the cache check and the exception fallback below.
            val storageData = StorageManager.getInstance().recoverJsonStored(operation.name)
            val jsonString = if (storageData.jsonString != null) {
                Log.i(TAG, "Datos encontrados en caché para la operación: ${operation.name}")
                storageData.jsonString
            } else null

            // Returns true when the cached data was already delivered to the delegate
            fun processJsonStored(): Boolean {
                if (storageData.storageDate != null) {
                    // cacheValidity is in minutes and is turned into milliseconds. For example, a
                    // copy stored at 10:00 with cacheValidity 5 is fresh until 10:05. With
                    // cacheValidity 0 it is never fresh, so only ForceCache serves it.
                    if (options == DataSourceOptions.ForceCache || (Date().time < storageData.storageDate!!.time + operation.cacheValidity * 60 * 1000)) {
                        if (options == DataSourceOptions.ForceCache) {
                            Log.i(TAG, "Forzando datos de caché para la operación: ${operation.name}")
                        } else {
                            Log.i(TAG, "El caché para la operación ${operation.name} está vigente")
                        }
                        if (jsonString != null) {
                            val model = getModel(operation, storageData.jsonString!!)
                            if (dataSourceDelegate != null) {
                                // A null NetworkResponse tells sendResponseToDelegate that the
                                // data came from storage, so it calls onSuccessfulResponse with
                                // the cache flag true.
                                sendResponseToDelegate(dataSourceDelegate, operation, null, model, convertDate2String(storageData.storageDate!!, false))
                                return true
                            }
                            else
                                Log.i(TAG, "El delegado para la operación ${operation.name} es nulo")
                        } else
                            Log.i(TAG, "No se encontraron datos almacenados para la operación: ${operation.name}")
                    }
                    else
                        Log.i(TAG, "El caché para la operación ${operation.name} ha caducado")
                }
                else
                    Log.i(TAG, "La fecha de descarga para la operación ${operation.name} es nula")
                // With ForceCache and no usable copy, this false lets the request go on to the
                // network.
                return false
            }

            // Normal and ForceCache try the stored copy first; ForceDownload goes straight to the
            // network.
            if (options != DataSourceOptions.ForceDownload) {
                if (processJsonStored())
                    return@Thread
            }
            else
                Log.i(TAG, "Se forzará la descarga de datos para la operación: ${operation.name}")

            try {
                val appDelegate = AppDelegate.instance
                if(dataSourceDelegate != null)
                    // Registering before the in-flight check means a caller arriving during a
                    // request is already listed, and it gets the first caller's response.
                    appDelegate.dataSourceDelegateListeners.put(operation.id, dataSourceDelegate)

                // dataSourceDelegateTable marks the id as in flight. It is cleared in
                // processNetworkResponse or in the catch below; if it stays set, later calls for
                // this id only wait.
                // add is the check and the mark in one step: it answers false when the id is
                // already in flight, so two callers at once start one request.
                if (appDelegate.dataSourceDelegateTable.add(operation.id)) {
                    Log.i(TAG, "Tratando de descargar los datos desde el servidor para la operación: ${operation.name}")
                    // The delegate is passed through, but processNetworkResponse answers the
                    // listeners in the table rather than this argument.
                    ConnectionManager.instance.doNetworkRequest(operation, parameters, operation.httpMethod, this, dataSourceDelegate)
                }
                else
                    Log.i(TAG, "Esperando respuesta del primero en llamar a: ${operation.name}")

            } catch (e: Exception) {
                // Failures thrown while registering or starting the request end up here. Clearing
                // the mark lets the next call for this id try again.
                Log.i(TAG, "Error al obtener los datos desde el servidor para la operación: ${operation.name}:\n$e")
                val appDelegate = AppDelegate.instance
                appDelegate.dataSourceDelegateTable.remove(operation.id)
                // Starts as an empty Model, so with nothing stored the delegate gets an empty
                // model. A stored copy that fails to parse gives null instead. Because no
                // NetworkResponse is passed, either case is reported as a successful cache
                // delivery.
                var model: Model? = Model()
                if (jsonString != null) {
                    model = getModel(operation, storageData.jsonString!!)
                    if (model != null)
                        Log.i(TAG, "Se regresan datos de caché para la operación: ${operation.name}")
                }
                if (storageData.storageDate != null)
                    sendResponseToDelegate(dataSourceDelegate, operation, null, model, convertDate2String(storageData.storageDate!!, false))
                else
                    sendResponseToDelegate(dataSourceDelegate, operation, null, model, null)
            }
        }.start()

    }

    /**
     * The in-flight mark is removed on the calling thread before delivery starts, so a
     * getServerData call made during delivery starts a new request.
     */
    override fun processNetworkResponse(operation: OperationData, response: NetworkResponse, dataSourceDelegate: DataSourceDelegate?) {
        Log.i(TAG, "Procesando respuesta para la operación: ${operation.name}")

        val appDelegate = AppDelegate.instance
        appDelegate.dataSourceDelegateTable.remove(operation.id)

        Thread {
            // Every listener registered for this id gets the same response. They are taken off the
            // table before they are called, so a listener that a new request adds meanwhile waits
            // for that request's response, and stale delegates are not called for it.
            val listeners = appDelegate.dataSourceDelegateListeners.clear(operation.id)
            listeners.forEach {
                // A listener that fails does not keep the others from their response.
                try {
                    processUniqueNetworkResponse(operation, response, it)
                } catch (e: java.lang.Exception) {
                    Log.i(TAG, "Error al entregar la respuesta para la operación: ${operation.name}:\n$e")
                }
            }
        }.start()
    }

    /**
     * Success means no errorDescription and HTTP 200. Only then is the body parsed and, when it
     * parses and cacheValidity is not 0, saved as the new stored copy. On failure the stored copy
     * is parsed instead. The real response is still passed along, so the delegate's callback is an
     * error while processDataResponse receives the stored model.
     */
    private fun processUniqueNetworkResponse(operation: OperationData, response: NetworkResponse, dataSourceDelegate: DataSourceDelegate){
        var model: Model? = null

        val httpStatusCode = response.httpStatusCode
        if (response.errorDescription == null && httpStatusCode != null && 200 == httpStatusCode) {
            Log.i(TAG, "La respuesta es exitosa para la operación: ${operation.name}")
            model = if (response.jsonResponse != null) getModel(operation, response.jsonResponse!!) else null
            if (model != null) {
                // Operations with cacheValidity 0 are never written here.
                if (operation.cacheValidity != 0) {
                    Log.i(TAG, "Se almacenan en sistema los datos para la operación: ${operation.name}")
                    StorageManager.getInstance().storageJsonString(operation.name, response.jsonResponse!!)
                } else {
                    Log.i(TAG, "La vigencia para esta operación es 0. No se almacenarán datos en sistema")
                }
            } else {
                Log.i(TAG, "No se pudo obtener el modelo del tipo: ${operation.name}")
            }
        } else {
            Log.i(TAG, "La respuesta es errónea para la operación: ${operation.name}")
            Log.i(TAG, "Validando si existen datos en caché para la operación: ${operation.name}...")
            val storageData = StorageManager.getInstance().recoverJsonStored(operation.name)
            if (storageData.jsonString != null) {
                model = getModel(operation, storageData.jsonString!!)
                if (model != null)
                    Log.i(TAG, "Datos encontrados en caché para la operación: ${operation.name}")
                else
                    Log.i(TAG, "No se pudieron recuperar datos desde caché para la operación: ${operation.name}")
            } else {
                Log.i(TAG, "No hay json en caché para la operación: ${operation.name}")
            }
        }

        // Read again after a possible store, so the date is that of the copy just saved. After an
        // error it is the date of the older copy, or null when nothing is stored.
        val storageData = StorageManager.getInstance().recoverJsonStored(operation.name)

        if (storageData.storageDate != null)
            sendResponseToDelegate(dataSourceDelegate, operation, response, model, convertDate2String(storageData.storageDate!!, false))
        else
            sendResponseToDelegate(dataSourceDelegate, operation, response, model, null)
    }

    /**
     * Picks the model class from the operation id and fills it from the JSON. A parse exception
     * gives null, and so does any id without a branch. For a network response, a null model is
     * reported as an error. Every branch follows the same create, parse, null-on-failure pattern.
     */
    fun getModel(operation: OperationData, jsonString: String): Model? {
        Log.i(TAG, "Obteniendo modelo del tipo: ${operation.name}")
        return when (operation.id) {
            NetworkDirectory.VERIFICATION_CODE -> {
                // The !! cannot fail here, since m was just assigned a new instance.
                var m: Model? = VerificationCode()
                try {
                    m!!.parseData(jsonString)
                } catch (e: Exception) {
                    m = null
                }
                m
            }
            NetworkDirectory.REGISTER -> {
                var m: Model? = Register()
                try {
                    m!!.parseData(jsonString)
                } catch (e: Exception) {
                    m = null
                }
                m
            }
            NetworkDirectory.SET_CARD -> {
                var m: Model? = SetCard()
                try {
                    m!!.parseData(jsonString)
                } catch (e: Exception) {
                    Log.d("ExceptionParsing: ", e.toString())
                    m = null
                }
                m
            }
            NetworkDirectory.GET_REWARDS -> {
                var m: Model? = Rewards()
                try{
                    m!!.parseData(jsonString)
                } catch (e: Exception) {
                    Log.d("ExceptionParsing: ", e.toString())
                    m=null
                }
                m
            }
            NetworkDirectory.GET_STORES -> {
                var m: Model? = Stores()
                try{
                    m!!.parseData(jsonString)
                } catch (e: Exception) {
                    Log.d("ExceptionParsing: ", e.toString())
                    m=null
                }
                m
            }
            NetworkDirectory.GET_TRANSACTIONS -> {
                var m: Model? = Transactions()
                try{
                    m!!.parseData(jsonString)
                } catch (e: Exception) {
                    Log.d("ExceptionParsing: ", e.toString())
                    m=null
                }
                m
            }
            NetworkDirectory.GET_ITEM_RECORDS -> {
                var m: Model? = RecordItem()
                try{
                    m!!.parseData(jsonString)
                } catch (e: Exception) {
                    Log.d("ExceptionParsing: ", e.toString())
                    m=null
                }
                m
            }
            NetworkDirectory.CHANGE_ID -> {
                var m: Model? = ChangeId()
                try{
                    m!!.parseData(jsonString)
                } catch (e: Exception) {
                    Log.d("ExceptionParsing: ", e.toString())
                    m=null
                }
                m
            }
            NetworkDirectory.GET_NOTIFICATIONS -> {
                var m: Model? = Notifications()
                try{
                    m!!.parseData(jsonString)
                } catch (e: Exception) {
                    Log.d("ExceptionParsing: ", e.toString())
                    m=null
                }
                m
            }
            NetworkDirectory.GET_FAMILIES -> {
                var m: Model? = AffiliationFamilies()
                try{
                    m!!.parseData(jsonString)
                } catch (e: Exception) {
                    Log.d("ExceptionParsing: ", e.toString())
                    m=null
                }
                m
            }
            NetworkDirectory.GET_PASS -> {
                var m: Model? = GetPass()
                try{
                    m!!.parseData(jsonString)
                } catch (e: Exception) {
                    Log.d("ExceptionParsing: ", e.toString())
                    m=null
                }
                m
            }
            else -> null
        }
    }

    /**
     * Does nothing when there is no delegate. Otherwise processDataResponse always comes first,
     * with the raw parts. Then exactly one of onSuccessfulResponse or onErroneousResponse follows.
     * A null networkResponse means the model came from storage.
     */
    private fun sendResponseToDelegate(dataSourceDelegate: DataSourceDelegate?, operation: OperationData, networkResponse: NetworkResponse?, model: Model?, date: String?) {

        if(dataSourceDelegate == null)
            return

        Log.i(TAG, "Recibida respuesta para la operación ${operation.name}")
        dataSourceDelegate.processDataResponse(operation, networkResponse, model, date)
        if (networkResponse != null) {
            // A 200 whose body could not be read carries an errorDescription, and is an error too.
            if (networkResponse.httpStatusCode == null || networkResponse.httpStatusCode != 200 || networkResponse.errorDescription != null) {
                Log.i(TAG, "Error en la llamada al servicio ${operation.name}")
                dataSourceDelegate.onErroneousResponse(operation.id, null, networkResponse.httpStatusCode, networkResponse.errorDescription)
            } else {
                Log.i(TAG, "Respuesta con statusCode = 200 para: ${operation.name}")
                if (model != null) {
                    // Beyond HTTP 200, the body's own status must carry errorid 1000; a missing or
                    // different id is an error. For example, HTTP 200 with errorid 1001 calls
                    // onErroneousResponse with code 1001 and the text from getErrorMessage.
                    if (model.status.errorid == null || model.status.errorid != 1000) {
                        Log.i(TAG, "Respuesta con error: ${model.status.errorid}" + "para ${operation.name}")

                        dataSourceDelegate.onErroneousResponse(operation.id, model, model.status.errorid, getErrorMessage(networkResponse, model))

                    } else {
                        Log.i(TAG, "Respuesta correcta para:${operation.name}")

                        dataSourceDelegate.onSuccessfulResponse(operation.id, model, date, false)
                    }
                } else {
                    Log.i(TAG, "Error modelo vacio para: ${operation.name}")

                    // Here the code passed is the HTTP status, 200, and there is no model.
                    dataSourceDelegate.onErroneousResponse(operation.id, null, networkResponse.httpStatusCode, "El modelo es Nulo")
                }
            }
        } else {
            Log.i(TAG, "Respuesta de ${operation.name} recuperada desde el caché")

            dataSourceDelegate.onSuccessfulResponse(operation.id, model, date, true)

        }
    }

    /**
     * Priority: a non-empty status message from the server, then a non-empty network
     * errorDescription, then the generic text. The no-internet text replaces the last two when the
     * device is offline, but never a server message.
     */
    private fun getErrorMessage(networkResponse: NetworkResponse?, model: Model): String {
        var errorMessage = AppDelegate.instance.resources.getString(R.string.alert_error_message_generic)

        if (model.status.message != null && model.status.message!!.isNotEmpty()) {
            errorMessage = model.status.message!!
        }
        else {
            if (networkResponse != null && networkResponse.errorDescription != null && networkResponse.errorDescription!!.isNotEmpty()) {
                errorMessage = networkResponse.errorDescription!!
            }

            if(!Tools.connectedToNetwork() )
                errorMessage = AppDelegate.instance.resources.getString(R.string.alert_error_message_no_internet)
        }

        return errorMessage
    }

    companion object {
        private const val TAG = "DataSourceManager"
        /**
         * Shared single instance, created when the class is first used.
         */
        val instance = DataSourceManager()
    }
}
