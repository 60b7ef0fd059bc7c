/*
 * Turns a JSON response into a list of Transaction objects and prints them back as text. parseData
 * has Model parse the string into parsedData, then reads each element of its "transactions" array
 * into a Transaction and appends it to transactionList. toString walks that same list below
 * Model's own output, so parseData must run first for toString to list anything.
 */
package com.torvomex.nuevoyo.data.network.models.response

import android.util.Log
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.ParsingException
import com.torvomex.nuevoyo.models.Transaction
import org.json.JSONObject

class Transactions : Model(){

    /**
     * Shared by parseData and toString. Each parse appends without clearing, so reusing an
     * instance accumulates transactions from every call.
     */
    var transactionList = mutableListOf<Transaction>()
    override fun parseData(jsonString: String) {
        super.parseData(jsonString)
        try {
            // Any ParsingException from Model is rethrown with the same message, or with the text
            // ParsingException when the message is null.
            super.parseData(jsonString)
        } catch (e: ParsingException) {
            throw ParsingException(e.message?:"ParsingException")
        }

        // Makes the parsedData!! below fail as a ParsingException instead of a
        // NullPointerException.
        if (parsedData == null) {
            throw ParsingException("Parsed data is null")
        }
        val transactionArray = retrieveJSONArray(parsedData!!,"transactions")
        // A null result from retrieveJSONArray skips the loop and leaves transactionList as it
        // was.
        transactionArray?.let{
            Log.d("transactionArray","$transactionArray")
            var transactionObject: JSONObject?
            val size = transactionArray.length()
            for (index in 0 until size){
                // An element that is not a JSON object makes org.json throw JSONException here. It
                // is not caught, so transactions added before it stay in the list.
                transactionObject = transactionArray.getJSONObject(index)
                transactionObject?.let {
                    // Arguments are positional and must match Transaction's constructor order.
                    // Unlike Stores, id and connectionid are read as strings here. itemcount and
                    // itembonus are the only Int reads. The sixteenth argument is a literal null,
                    // so that field is never filled from the JSON.
                    val transaction = Transaction(
                        retrieveString(it,"id",null),
                        retrieveString(it,"udid",null),
                        retrieveString(it,"cardnumber",null),
                        retrieveString(it,"connectionid",null),
                        retrieveString(it,"connectionname",null),
                        retrieveString(it,"storeid",null),
                        retrieveString(it,"storename",null),
                        retrieveString(it,"invoicenumber",null),
                        retrieveString(it,"itemsku",null),
                        retrieveString(it,"itemname",null),
                        retrieveString(it,"itemdesc",null),
                        retrieveString(it,"itembrand",null),
                        retrieveInt(it,"itemcount",null),
                        retrieveString(it,"itemdiscount",null),
                        retrieveString(it,"itemnextreward",null),
                        null,
                        retrieveInt(it,"itembonus",null),
                        retrieveString(it,"transactionno",null),
                        retrieveString(it,"transactiondate",null),
                        retrieveString(it,"transactionday",null),
                        retrieveString(it,"transactionmonth",null),
                        retrieveString(it,"transactionyear",null),
                        retrieveString(it,"saleauth",null)
                    )
                    transactionList.add(transaction)
                }
            }
        }
    }
    /**
     * Prints 22 labelled lines per transaction inside transactions: [ ... ]. The field passed as a
     * literal null in parseData is not printed, and itembonus comes before the next-reward value,
     * which reverses the parse order. An empty list prints only the brackets.
     */
    override fun toString(): String {

        val buffer = StringBuffer(super.toString())
        buffer.append(
            "\n transactions: [")
        if (transactionList.isNotEmpty()){
            for (index in 0 until transactionList.size) {
                buffer.append("\n {")
                buffer.append("\n " + elementToString("id", transactionList[index].id))
                buffer.append("\n " + elementToString("udid", transactionList[index].udid))
                buffer.append("\n " + elementToString("cardnumber", transactionList[index].cardnumber))
                buffer.append("\n " + elementToString("connectionid", transactionList[index].connectionid))
                buffer.append("\n " + elementToString("connectionname", transactionList[index].connectionname))
                buffer.append("\n " + elementToString("storeid", transactionList[index].storeid))
                buffer.append("\n " + elementToString("storename", transactionList[index].storename))
                buffer.append("\n " + elementToString("invoicenumber", transactionList[index].invoicenumber))
                buffer.append("\n " + elementToString("itemsku", transactionList[index].itemsku))
                buffer.append("\n " + elementToString("itemname", transactionList[index].itemname))
                buffer.append("\n " + elementToString("itemdesc", transactionList[index].itemdesc))
                buffer.append("\n " + elementToString("itembrand", transactionList[index].itembrand))
                buffer.append("\n " + elementToString("itemcount", transactionList[index].itemcount))
                buffer.append("\n " + elementToString("itemdiscount", transactionList[index].itemdiscount))
                buffer.append("\n " + elementToString("itembonus", transactionList[index].itembonus))
                buffer.append("\n " + elementToString("itemextrareward", transactionList[index].itemnextreward))
                buffer.append("\n " + elementToString("transactionno", transactionList[index].transactionno))
                buffer.append("\n " + elementToString("transactiondate", transactionList[index].transactiondate))
                buffer.append("\n " + elementToString("transactionday", transactionList[index].transactionday))
                buffer.append("\n " + elementToString("transactionmonth", transactionList[index].transactionmonth))
                buffer.append("\n " + elementToString("transactionyear", transactionList[index].transactionyear))
                buffer.append("\n " + elementToString("saleauth", transactionList[index].saleauth))
                buffer.append("\n }")
            }
        }
        buffer.append("\n ]")
        return buffer.toString()
    }
}
