/*
 * Turns a JSON response into a list of Store objects and prints them back as readable text.
 * parseData has Model parse the raw string into parsedData, then walks its "stores" array and
 * builds one Store per element from fixed keys. toString lists each collected Store field by field
 * below Model's own text. storeList is the state the two share, so parseData must run before
 * toString has any stores to show.
 */
package com.torvomex.nuevoyo.data.network.models.response

import android.util.Log
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.ParsingException
import com.torvomex.nuevoyo.models.Store
import org.json.JSONObject

class Stores : Model(){

    /**
     * Filled only by parseData, which appends without clearing it, so parsing twice on one
     * instance keeps the stores from both calls.
     */
    var storeList = mutableListOf<Store>()
    override fun parseData(jsonString: String) {
        super.parseData(jsonString)
        try {
            // A ParsingException from Model is rethrown as a new ParsingException with the same
            // message, or with the text ParsingException when the message is null.
            super.parseData(jsonString)
        } catch (e: ParsingException) {
            throw ParsingException(e.message?:"ParsingException")
        }

        // Guards the parsedData!! below, so a missing parse result surfaces as a ParsingException
        // rather than a NullPointerException.
        if (parsedData == null) {
            throw ParsingException("Parsed data is null")
        }
        val storesArray = retrieveJSONArray(parsedData!!,"stores")
        // When retrieveJSONArray yields null, this block is skipped and parseData returns with
        // storeList unchanged.
        storesArray?.let{
            Log.d("storesArray","$storesArray")
            var storeObject: JSONObject?
            val size = storesArray.length()
            for (index in 0 until size){
                // org.json throws JSONException here if an element is not an object, and this
                // method does not catch it, so the parse stops after the earlier stores were
                // already added.
                storeObject = storesArray.getJSONObject(index)
                storeObject?.let {
                    // Arguments are positional and must follow Store's constructor order. Every
                    // lookup passes null as its default; id, connectionid and storevisited are
                    // read as Int, and the latitude, longitude and distance keys are read as
                    // Double.
                    val store = Store(
                        retrieveInt(it,"id",null),
                        retrieveString(it,"udid",null),
                        retrieveString(it,"cardnumber",null),
                        retrieveInt(it,"connectionid",null),
                        retrieveString(it,"connectionname",null),
                        retrieveString(it,"connectionimage",null),
                        retrieveString(it,"storeid",null),
                        retrieveString(it,"storename",null),
                        retrieveString(it,"storetype",null),
                        retrieveString(it,"storeaddress",null),
                        retrieveString(it,"storecity",null),
                        retrieveString(it,"storestate",null),
                        retrieveString(it,"storezipcode",null),
                        retrieveString(it,"storephone",null),
                        retrieveString(it,"storeschedule",null),
                        retrieveDouble(it,"storelatitudepoint",null),
                        retrieveDouble(it,"storelongitudepoint",null),
                        retrieveDouble(it,"storedistance",null),
                        retrieveInt(it,"storevisited",null),
                        retrieveString(it,"storemessage",null)
                    )
                    storeList.add(store)
                }
            }
        }
    }
    /**
     * Adds a stores: [ ... ] section to Model's text. An empty list prints only the opening and
     * closing lines, while two stores print two { } blocks of 20 labelled lines each.
     */
    override fun toString(): String {

        val buffer = StringBuffer(super.toString())
        buffer.append(
            "\n stores: [")
        if (storeList.isNotEmpty()){
            for (index in 0 until storeList.size) {
                buffer.append("\n {")
                buffer.append("\n " + elementToString("id", storeList[index].id))
                buffer.append("\n " + elementToString("udid", storeList[index].udid))
                buffer.append("\n " + elementToString("cardnumber", storeList[index].cardnumber))
                buffer.append("\n " + elementToString("connectionid", storeList[index].connectionid))
                buffer.append("\n " + elementToString("connectionname", storeList[index].connectionname))
                buffer.append("\n " + elementToString("connectionimage", storeList[index].connectionimage))
                buffer.append("\n " + elementToString("storeid", storeList[index].storeid))
                buffer.append("\n " + elementToString("storename", storeList[index].storename))
                buffer.append("\n " + elementToString("storetype", storeList[index].storetype))
                buffer.append("\n " + elementToString("storeaddress", storeList[index].storeaddress))
                buffer.append("\n " + elementToString("storecity", storeList[index].storecity))
                buffer.append("\n " + elementToString("storestate", storeList[index].storestate))
                buffer.append("\n " + elementToString("storezipcode", storeList[index].storezipcode))
                buffer.append("\n " + elementToString("storephone", storeList[index].storephone))
                buffer.append("\n " + elementToString("storeschedule", storeList[index].storeschedule))
                buffer.append("\n " + elementToString("storelatitudepoint", storeList[index].storelatitudepoint))
                buffer.append("\n " + elementToString("storelongitudepoint", storeList[index].storelongitudepoint))
                buffer.append("\n " + elementToString("storedistance", storeList[index].storedistance))
                buffer.append("\n " + elementToString("storevisited", storeList[index].storevisited))
                buffer.append("\n " + elementToString("storemessage", storeList[index].storemessage))
                buffer.append("\n }")
            }
        }
        buffer.append("\n ]")
        return buffer.toString()
    }
}
