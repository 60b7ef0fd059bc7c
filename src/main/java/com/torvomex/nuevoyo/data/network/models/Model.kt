/*
 * Turns a web service JSON response into a model object. parseData builds a JSONObject, keeps it
 * in parsedData and fills status with errorid and message. Subclasses run this base step first,
 * then read their own fields from parsedData with the retrieve helpers, which fall back to a
 * default instead of throwing. toString prints the status block, and subclasses append their
 * fields to it.
 */
package com.torvomex.nuevoyo.data.network.models

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class Model {
    /**
     * Root object of the last parsed response; null until parseData succeeds, and subclasses read
     * from it only after the base parse.
     */
    var parsedData: JSONObject? = null
    var status: ModelStatus

    init {
        status = ModelStatus()
    }

    /**
     * Malformed JSON is rethrown as ParsingException with the JSON error message, or the text
     * ParsingException when that message is null; a missing errorid becomes 0 and a missing
     * message an empty string, so only bad JSON fails.
     */
    @Throws(ParsingException::class)
    open fun parseData(jsonString: String) {
        try {
            parsedData = JSONObject(jsonString)
            status.errorid = retrieveInt(parsedData!!, "errorid", 0)
            status.message = retrieveString(parsedData!!, "message", "")
        } catch (e: JSONException) {
            throw ParsingException(e.message ?: "ParsingException")
        }
    }

    override fun toString(): String {
        val sb = StringBuffer(
            "\nstatus: {"
        )
            .append(
                "\n" + elementToString("errorid: ", status.errorid)
            )
            .append(
                "\n" + elementToString("responseMessage: ", status.message)
            )
            .append("\n}")
        return sb.toString()
    }

    fun elementToString(name: String, value: Any?): String {
        return if (value != null) {
            "$name: $value"
        } else {
            "$name: null"
        }
    }
    /** Retrieval helper functions */
    /** Boolean  */
    protected fun retrieveBoolean(aJsonObj: JSONObject, key: String, defaultValue: Boolean?): Boolean? {
        // Each retrieve helper starts from the default and replaces it only when the JSONObject
        // getter succeeds, so a missing key or an unconvertible value silently yields the default.
        var result: Boolean? = defaultValue
        try {
            result = aJsonObj.getBoolean(key)
        } catch (e: JSONException) {
        }
        return result
    }

    /** String  */
    protected fun retrieveString(aJsonObj: JSONObject, key: String, defaultValue: String?): String? {
        var result = defaultValue
        try {
            val temporalResult = aJsonObj.getString(key)
            // Empty text and the literal text null keep the default; other text is trimmed of
            // leading and trailing spaces and control characters, so "  ab " becomes "ab".
            if (!temporalResult.isNullOrEmpty() && temporalResult != "null") {
                result = temporalResult.trim { it <= ' ' }
            }
        } catch (e: JSONException) {
        }
        return result
    }

    /** Integer  */
    protected fun retrieveInt(aJsonObj: JSONObject, key: String, defaultValue: Int?): Int? {
        var result: Int? = defaultValue
        try {
            result = aJsonObj.getInt(key)
        } catch (e: JSONException) {
            // The Int and Double helpers print the exception to standard output before returning
            // the default; the Boolean, String and JSON helpers stay silent.
            println(e)
        }
        return result
    }

    /** Double  */
    protected fun retrieveDouble(aJsonObj: JSONObject, key: String, defaultValue: Double?): Double? {
        var result: Double? = defaultValue
        try {
            result = aJsonObj.getDouble(key)
        } catch (e: JSONException) {
            println(e)
        }
        return result
    }

    /** JSONArray  */
    protected fun retrieveJSONArray(aJsonObj: JSONObject, key: String): JSONArray? {
        var result: JSONArray? = null
        try {
            result = aJsonObj.getJSONArray(key)
        } catch (e: JSONException) {
        }
        return result
    }

    /** JSONObject  */
    protected fun retrieveJSONObject(aJsonArray: JSONArray, index: Int): JSONObject? {
        var result: JSONObject? = null
        try {
            result = aJsonArray.getJSONObject(index)
        } catch (e: JSONException) {
        }
        return result
    }

    protected fun retrieveJSONObject(aJsonObj: JSONObject, key: String): JSONObject? {
        var result: JSONObject? = null
        try {
            result = aJsonObj.getJSONObject(key)
        } catch (e: JSONException) {
        }
        return result
    }

    /** The same helpers, called on the JSONObject itself. */
    @JvmName("retrieveStringOf")
    protected fun JSONObject.retrieveString(key: String, defaultValue: String?) = retrieveString(this, key, defaultValue)

    /**
     * The JvmName annotations are needed because each extension compiles to a JVM method taking
     * the receiver as first parameter, which would give it the same signature as the helper it
     * delegates to.
     */
    @JvmName("retrieveIntOf")
    protected fun JSONObject.retrieveInt(key: String, defaultValue: Int?) = retrieveInt(this, key, defaultValue)

    @JvmName("retrieveJSONArrayOf")
    protected fun JSONObject.retrieveJSONArray(key: String) = retrieveJSONArray(this, key)

    /**
     * Status object holding the errorid and message of a web service response.
     */
    class ModelStatus {
        var errorid: Int? = null
        var message: String? = null
    }
}
