/*
 * Parses a response that returns a url alongside the base errorid and message.
 */
package com.torvomex.nuevoyo.data.network.models.response

import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.ParsingException

class GetPass : Model() {
    var url: String? = null

    @Throws(ParsingException::class)
    override fun parseData(jsonString: String) {
        super.parseData(jsonString)
        try {
            super.parseData(jsonString)
        } catch (e: ParsingException) {
            throw ParsingException(e.message ?: "ParsingException")
        }
        if (parsedData == null)
            throw ParsingException("Parsed data is null")
        // Null when the url key is missing, empty or the text null; otherwise the value with
        // surrounding whitespace trimmed.
        url = retrieveString(parsedData!!, "url", null)
    }

    override fun toString(): String {
        return StringBuffer(super.toString()).append("\n " + elementToString("url", url)).toString()
    }
}
