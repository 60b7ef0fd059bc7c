package com.torvomex.nuevoyo.data.network

import com.torvomex.nuevoyo.data.network.models.Model
import java.util.Date

/**
 * On success, jsonResponse is set and httpStatusCode is 200. On failure, errorDescription is set,
 * and httpStatusCode stays null if no response was received.
 */
class NetworkResponse(
        var jsonResponse: String? = null,
        var httpStatusCode: Int? = null,
        var errorDescription: String? = null,
        var date: Date? = null
) {
    /**
     * Multi-line form, used when ConnectionManager logs a non-200 response.
     */
    override fun toString(): String {
        val networkResponse = StringBuffer("\n {")
        val model = Model()
        networkResponse.append("\n" + model.elementToString("    jsonResponse: ", jsonResponse))
                .append("\n" + model.elementToString("    httpStatusCode: ", httpStatusCode))
                .append("\n" + model.elementToString("    errorDescription: ", errorDescription))
                .append("\n" + model.elementToString("    date: ", date))
                .append("\n" + "}")

        return networkResponse.toString()
    }
}
