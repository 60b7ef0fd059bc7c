/*
 * One backend call: id, name, endpoint, HTTP method and timeout in seconds.
 */
package com.torvomex.nuevoyo.data.network

class OperationData(
        var id: Int,
        var name: String,
        var url: String,
        var httpMethod: HttpMethod,
        var timeout: Int,
        var cacheValidity: Int
)
