/*
 * Callback contract for data requests: a success carries the parsed model, a date and whether it
 * came from cache, and an error carries an optional code and message. Implementers must supply
 * both callbacks.
 */
package com.torvomex.nuevoyo.data

import com.torvomex.nuevoyo.data.network.NetworkResponse
import com.torvomex.nuevoyo.data.network.OperationData
import com.torvomex.nuevoyo.data.network.models.Model

interface DataSourceDelegate {
    fun onSuccessfulResponse(
        operationId: Int,
        model: Model?,
        date: String?,
        isFromCache: Boolean
    )

    fun onErroneousResponse(
        operationId: Int,
        model: Model?,
        resultCode: Int?,
        errorMessage: String?
    )

    /**
     * The body is empty, so implementers may skip this hook.
     */
    fun processDataResponse(
        operation: OperationData,
        response: NetworkResponse?,
        model: Model?,
        date: String?
    ) {
    }
}
