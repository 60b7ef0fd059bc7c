/*
 * Parses a notification list response: parseData turns the JSON text into parsedData, reads its
 * data array and appends one Notification per element to notificationList, and toString writes
 * that list back out as JSON-style text. It does not run the base parse, so status keeps its
 * initial null errorid and message.
 */
package com.torvomex.nuevoyo.data.network.models

import android.util.Log
import com.torvomex.nuevoyo.models.Notification
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Notifications : Model() {
    /**
     * Filled by parseData and addItem; nothing here clears it, so parsing twice into one instance
     * appends the items twice.
     */
    var notificationList: MutableList<Notification> = ArrayList()

    @Throws(ParsingException::class)
    override fun parseData(jsonString: String) {
        try {
            parsedData = JSONObject(jsonString)
        } catch (e: JSONException) {
            throw ParsingException(e.message ?: "ParsingException")
        }

        if (parsedData == null)
            throw ParsingException("Parsed data is null")

        // A missing data key or a non-array value gives null, leaving the list unchanged without
        // an error.
        val notificationArray: JSONArray? = retrieveJSONArray(parsedData!!, "data")
        if (notificationArray != null) {
            Log.d("notificationArray", "$notificationArray")
            for (i in 0 until notificationArray.length()) {
                val notificationJson: JSONObject? = notificationArray.getJSONObject(i)
                if (notificationJson != null) {
                    // Every field uses a null default, so a missing key, or for strings an empty
                    // value or the text null, leaves that property null.
                    val notificationObject = Notification(
                        id = retrieveInt(notificationJson, "id", null),
                        title = retrieveString(notificationJson, "title", null),
                        description = retrieveString(notificationJson, "description", null),
                        mediaUrl = retrieveString(notificationJson, "mediaUrl", null),
                        isReaded = retrieveBoolean(notificationJson, "isReaded", null),
                        createdAt = retrieveString(notificationJson, "createdAt", null),
                        notificationType = retrieveInt(notificationJson, "notificationType", null),
                        family = retrieveString(notificationJson, "family", null))
                    notificationList.add(notificationObject)
                }
            }
        }
    }

    fun addItem(notificationObject: Notification) {
        notificationList.add(notificationObject)
    }

    override fun toString(): String {
        // Builds the output by hand: for one item with id 3 and title A it starts {"data":[{"id":
        // 3,"title": "A", and a null string field prints as "null" in quotes.
        val sb = StringBuffer("{\"data\":[")
        if (notificationList.isNotEmpty()) {
            for (i in notificationList.indices) {
                sb.append("{")
                sb.append(
                    "\"id\": " + notificationList[i].id)
                sb.append(","
                        + "\"title\": \"" + notificationList[i].title + "\"")
                sb.append(","
                        + "\"description\": \"" + notificationList[i].description + "\"")
                sb.append(","
                        + "\"mediaUrl\": \"" + notificationList[i].mediaUrl + "\"")
                sb.append(","
                        + "\"isReaded\": " + notificationList[i].isReaded)
                sb.append(","
                        + "\"createdAt\": \"" + notificationList[i].createdAt + "\"")
                sb.append(","
                        + "\"notificationType\": \"" + notificationList[i].notificationType + "\"")
                sb.append(","
                        + "\"family\": \"" + notificationList[i].family + "\"")
                sb.append(
                    "}")
                // Puts a comma between items but not after the last one.
                if (i < notificationList.size - 1)
                    sb.append(",")
            }
        }
        sb.append("]}")
        return sb.toString()
    }
}
