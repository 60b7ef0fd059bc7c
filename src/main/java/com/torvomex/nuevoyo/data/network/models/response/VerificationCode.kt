/*
 * Reads a udid and a deviceid from the JSON that Model parses, and lists both after Model's own
 * text in toString.
 */
package com.torvomex.nuevoyo.data.network.models.response

import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.ParsingException

class VerificationCode : Model(){
    var udid : String? = null
    var deviceid : String? = null

    override fun parseData(jsonString: String) {
        super.parseData(jsonString)
        try {
            super.parseData(jsonString)
        } catch (e: ParsingException) {
            throw ParsingException(e.message?:"ParsingException")
        }

        if (parsedData == null) {
            throw ParsingException("Parsed data is null")
        }
        // Both values come from the top-level object, and each lookup passes null as its default.
        udid = retrieveString(parsedData!!,"udid",null)
        deviceid = retrieveString(parsedData!!,"deviceid",null)
    }
    override fun toString(): String {

        val buffer = StringBuffer(super.toString())
        buffer.append("\n " + elementToString("udid", udid))
            .append("\n " + elementToString("deviceid", deviceid))
        return buffer.toString()
    }
}
