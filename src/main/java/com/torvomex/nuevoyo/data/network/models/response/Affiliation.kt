/*
 * Parses an affiliation response, adding a cardnumber field to the base status.
 */
package com.torvomex.nuevoyo.data.network.models.response

import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.ParsingException

class Affiliation : Model() {
    var cardnumber: String? = null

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
        // Read only after the base parse has set parsedData; null when the key is absent, empty or
        // the text null, otherwise trimmed.
        cardnumber = retrieveString(parsedData!!, "cardnumber", null)
    }

    /**
     * Appends cardnumber as a line after the base status block.
     */
    override fun toString(): String {
        return StringBuffer(super.toString())
            .append("\n " + elementToString("cardnumber", cardnumber)).toString()
    }
}
