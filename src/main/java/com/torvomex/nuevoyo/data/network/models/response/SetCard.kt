/*
 * Holds the card and loyalty program details read from one response body. parseData lets the Model
 * base class parse the string into parsedData and then copies 21 top-level keys into same-named
 * fields, reading cardbalance, enablepushnotifications and errorid as Int and the rest as String.
 * toString appends all of them, in declaration order, to the base class's text. Nothing is filled
 * until parseData runs, and every field stays publicly writable afterwards.
 */
package com.torvomex.nuevoyo.data.network.models.response

import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.ParsingException

class SetCard : Model() {

    var udid: String? = null
    var cardnumber: String? = null
    var cardname: String? = null
    /**
     * Read as an Int, so it holds whole numbers only; the units it is measured in come separately
     * in cardbalanceunits.
     */
    var cardbalance: Int? = null
    var cardbalanceunits: String? = null
    var cardbalancedate: String? = null
    var cardexpiration: String? = null
    var cardlevel: String? = null
    var brand: String? = null
    var program: String? = null
    var programimage: String? = null
    var programcolor: String? = null
    var programwebsite: String? = null
    var programcontactphone: String? = null
    var programprivacy: String? = null
    var programkeyword: String? = null
    var programimagefolder: String? = null
    var programpromotions: String? = null
    /**
     * Kept as an Int rather than a Boolean, so callers receive whatever number the response sends
     * and must interpret it themselves.
     */
    var enablepushnotifications: Int? = null
    /**
     * errorid and message come from the same response object as the card data, and parseData fills
     * both groups whether or not errorid is set.
     */
    var errorid: Int? = null
    var message: String? = null

    /**
     * Every field is assigned on each call, so values from an earlier parse are overwritten,
     * possibly with null, by the next one.
     */
    override fun parseData(jsonString: String) {
        super.parseData(jsonString)
        try {
            super.parseData(jsonString)
        } catch (e: ParsingException) {
            throw ParsingException(e.message ?: "ParsingException")
        }
        // Guards the !! dereferences below; without it a null parsedData would surface as a
        // NullPointerException rather than a ParsingException.
        if (parsedData == null) {
            throw ParsingException("Parsed data is null")
        }
        udid = parsedData!!.retrieveString("udid", null)
        cardnumber = parsedData!!.retrieveString("cardnumber", null)
        cardname = parsedData!!.retrieveString("cardname", null)
        cardbalance = parsedData!!.retrieveInt("cardbalance", null)
        cardbalanceunits = parsedData!!.retrieveString("cardbalanceunits", null)
        cardbalancedate = parsedData!!.retrieveString("cardbalancedate", null)
        cardexpiration = parsedData!!.retrieveString("cardexpiration", null)
        cardlevel = parsedData!!.retrieveString("cardlevel", null)
        brand = parsedData!!.retrieveString("brand", null)
        program = parsedData!!.retrieveString("program", null)
        programimage = parsedData!!.retrieveString("programimage", null)
        programcolor = parsedData!!.retrieveString("programcolor", null)
        programwebsite = parsedData!!.retrieveString("programwebsite", null)
        programcontactphone = parsedData!!.retrieveString("programcontactphone", null)
        programprivacy = parsedData!!.retrieveString("programprivacy", null)
        programkeyword = parsedData!!.retrieveString("programkeyword", null)
        programimagefolder = parsedData!!.retrieveString("programimagefolder", null)
        programpromotions = parsedData!!.retrieveString("programpromotions", null)
        enablepushnotifications = parsedData!!.retrieveInt("enablepushnotifications", null)
        errorid = parsedData!!.retrieveInt("errorid", null)
        message = parsedData!!.retrieveString("message", null)
    }


    /**
     * Prints every field through elementToString in declaration order, null or not, each preceded
     * by a newline and a space after the base text.
     */
    override fun toString(): String {
        val sb = StringBuffer(super.toString())
                .append("\n " + elementToString("udid", udid))
                .append("\n " + elementToString("cardnumber", cardnumber))
                .append("\n " + elementToString("cardname", cardname))
                .append("\n " + elementToString("cardbalance", cardbalance))
                .append("\n " + elementToString("cardbalanceunits", cardbalanceunits))
                .append("\n " + elementToString("cardbalancedate", cardbalancedate))
                .append("\n " + elementToString("cardexpiration", cardexpiration))
                .append("\n " + elementToString("cardlevel", cardlevel))
                .append("\n " + elementToString("brand", brand))
                .append("\n " + elementToString("program", program))
                .append("\n " + elementToString("programimage", programimage))
                .append("\n " + elementToString("programcolor", programcolor))
                .append("\n " + elementToString("programwebsite", programwebsite))
                .append("\n " + elementToString("programcontactphone", programcontactphone))
                .append("\n " + elementToString("programprivacy", programprivacy))
                .append("\n " + elementToString("programkeyword", programkeyword))
                .append("\n " + elementToString("programimagefolder", programimagefolder))
                .append("\n " + elementToString("programpromotions", programpromotions))
                .append("\n " + elementToString("enablepushnotifications", enablepushnotifications))
                .append("\n " + elementToString("errorid", errorid))
                .append("\n " + elementToString("message", message))
        return sb.toString()
    }
}
