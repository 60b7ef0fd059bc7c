/*
 * Reads udid, deviceid and cards as strings from parsedData once the Model base class has parsed
 * the response body, and appends those three values to the base toString text.
 */
package com.torvomex.nuevoyo.data.network.models.response

import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.ParsingException

class Register : Model() {

    var udid: String? = null
    var deviceid: String? = null
    var cards: String? = null

    /**
     * A null parsedData raises ParsingException before any field is touched; otherwise each of the
     * three fields is read with null as the second argument and is overwritten on every call.
     */
    override fun parseData(jsonString: String) {
        super.parseData(jsonString)
        try {
            super.parseData(jsonString)
        } catch (e: ParsingException) {
            throw ParsingException(e.message ?: "ParsingException")
        }
        if (parsedData == null) {
            throw ParsingException("Parsed data is null")
        }
        udid = parsedData!!.retrieveString("udid", null)
        deviceid = parsedData!!.retrieveString("deviceid", null)
        cards = parsedData!!.retrieveString("cards", null)
    }

    override fun toString(): String {
        val sb = StringBuffer(super.toString())
                .append("\n " + elementToString("udid", udid))
                .append("\n " + elementToString("deviceid", deviceid))
                .append("\n " + elementToString("cards", cards))
        return sb.toString()
    }
}
