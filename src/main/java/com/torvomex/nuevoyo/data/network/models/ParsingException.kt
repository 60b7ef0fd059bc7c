/*
 * Exception raised when a response body cannot be parsed as JSON.
 */
package com.torvomex.nuevoyo.data.network.models

class ParsingException(message: String) : Exception(message) {

    companion object {
        private const val serialVersionUID = 1L
    }
}
