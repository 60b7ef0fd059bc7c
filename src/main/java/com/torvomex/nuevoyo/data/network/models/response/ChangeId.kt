/*
 * Parses a response carrying a udid and a deviceid next to the base status.
 */
package com.torvomex.nuevoyo.data.network.models.response

import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.ParsingException

class ChangeId : Model() {
    var udid: String? = null
    var deviceid: String? = null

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
        // Both values are read from parsedData after the base parse; each is null when its key is
        // absent, empty or the text null, otherwise trimmed.
        udid = retrieveString(parsedData!!, "udid", null)
        deviceid = retrieveString(parsedData!!, "deviceid", null)

    }

    /**
     * Prints the status block followed by udid and deviceid lines.
     */
    override fun toString(): String {
        return StringBuffer(super.toString())
            .append("\n " + elementToString("udid", udid))
            .append("\n " + elementToString("deviceid", deviceid)).toString()
    }
}
