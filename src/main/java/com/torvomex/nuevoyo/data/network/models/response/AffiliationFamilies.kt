/*
 * Parses a response whose rewards array holds family notifications. The base parse sets parsedData
 * and status, then each rewards element becomes a FamilyNotification appended to notificationList.
 * toString prints the status block followed by a bracketed rewards section with one block per
 * item.
 */
package com.torvomex.nuevoyo.data.network.models.response

import android.util.Log
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.ParsingException
import com.torvomex.nuevoyo.models.FamilyNotification
import org.json.JSONArray
import org.json.JSONObject

class AffiliationFamilies : Model() {
    /**
     * Only grows: parseData appends without clearing, so reusing an instance keeps earlier items.
     */
    var notificationList: MutableList<FamilyNotification> = ArrayList()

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

        // A missing rewards key or a non-array value gives null, and the list is left as it was.
        val rewardsArray: JSONArray? = retrieveJSONArray(parsedData!!, "rewards")
        if (rewardsArray != null) {
            Log.d("rewardsArray", "$rewardsArray")
            for (i in 0 until rewardsArray.length()) {
                val notificationJson: JSONObject? = rewardsArray.getJSONObject(i)
                if (notificationJson != null) {
                    // Each property defaults to null; string fields are trimmed, and an empty
                    // value or the text null also yields null.
                    val notificationObject = FamilyNotification(
                        id = retrieveInt(notificationJson, "id", null),
                        udid = retrieveString(notificationJson, "udid", null),
                        cardnumber = retrieveString(notificationJson, "cardnumber", null),
                        prescriptiondesc = retrieveString(notificationJson, "prescriptiondesc", null),
                        prescriptioncontent = retrieveString(notificationJson, "prescriptioncontent", null),
                        notificationtittle = retrieveString(notificationJson, "notificationtittle", null),
                        notificationdesc = retrieveString(notificationJson, "notificationdesc", null)
                    )
                    notificationList.add(notificationObject)
                }
            }
        }
    }
    /**
     * For one item with id 5 the output ends with rewards: [, a line {, lines such as id: 5, a
     * line }, and finally ], each line indented by one space; items are not separated by commas.
     */
    override fun toString(): String {
        val sb = StringBuffer(super.toString())
        sb.append("\n rewards: [")
        if (notificationList.isNotEmpty()) {
            for (i in notificationList.indices) {
                sb.append("\n {")
                sb.append(
                    "\n " + elementToString("id", notificationList[i].id))
                    .append("\n " + elementToString("udid", notificationList[i].udid))
                    .append("\n " + elementToString("cardnumber", notificationList[i].cardnumber))
                    .append("\n " + elementToString("prescriptiondesc", notificationList[i].prescriptiondesc))
                    .append("\n " + elementToString("prescriptioncontent", notificationList[i].prescriptioncontent))
                    .append("\n " + elementToString("notificationtittle", notificationList[i].notificationtittle))
                    .append("\n " + elementToString("notificationdesc", notificationList[i].notificationdesc))
                sb.append("\n }")
            }
        }
        sb.append("\n ]")
        return sb.toString()
    }

}
