/*
 * Callback that receives each finished request's result, on ConnectionManager's background thread.
 */
package com.torvomex.nuevoyo.data.network

import com.torvomex.nuevoyo.data.DataSourceDelegate

interface NetworkRequestDelegate {

    fun processNetworkResponse(operation: OperationData, response: NetworkResponse, dataSourceDelegate: DataSourceDelegate?)
}
