/*
 * Parses a response body's "rewards" array into Reward objects and prints them for debugging.
 * parseData hands the string to the Model base class, then reads each element's id as an Int and
 * its udid, cardnumber, rewarddesc and rewardcontent as strings, appending a Reward to rewardList.
 * toString lists those five fields per reward after the base text.
 */
package com.torvomex.nuevoyo.data.network.models.response

import android.util.Log
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.ParsingException
import com.torvomex.nuevoyo.models.Reward
import org.json.JSONArray

class Rewards : Model() {

    /**
     * Appended to by parseData and never cleared, so it accumulates across repeated parses of one
     * instance.
     */
    var rewardList : MutableList<Reward> = mutableListOf()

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
        val rewardsArray: JSONArray? = parsedData!!.retrieveJSONArray("rewards")
        // A null array leaves rewardList untouched, while a non-object element makes getJSONObject
        // throw JSONException, which ends the loop with the earlier rewards kept.
        rewardsArray?.let {
            Log.d("rewardsArray",""+it)
            for(i in 0 until it.length()){
                val jsonObject = it.getJSONObject(i)
                jsonObject?.let { reward->
                    val newReward = Reward(
                            id = reward.retrieveInt("id", null),
                            udid = reward.retrieveString("udid", null),
                            cardnumber = reward.retrieveString("cardnumber", null),
                            rewarddesc = reward.retrieveString("rewarddesc", null),
                            rewardcontent = reward.retrieveString("rewardcontent", null)
                    )
                    rewardList.add(newReward)
                }
            }
        }
    }

    override fun toString(): String {
        val sb = StringBuffer(super.toString()).append("\n stores: [")
        if (!rewardList.isEmpty()) {
            for (i in 0 until rewardList.size) {
                // Each reward adds seven segments (a "{", five field entries and a "}"), so two
                // rewards add fourteen segments between the brackets.
                sb.append("\n {")
                        .append("\n " + elementToString("id", rewardList[i].id))
                        .append("\n " + elementToString("udid", rewardList[i].udid))
                        .append("\n " + elementToString("cardnumber", rewardList[i].cardnumber))
                        .append("\n " + elementToString("rewarddesc", rewardList[i].rewarddesc))
                        .append("\n " + elementToString("rewardcontent", rewardList[i].rewardcontent))
                        .append("\n }")
            }
        }
        sb.append("\n ]")
        return sb.toString()
    }
}
