/*
 * Turns a response body into a list of Transaction objects and renders them back as indented text
 * for debugging. parseData first lets the Model base class parse the string into parsedData, then
 * walks its "transactions" array, builds one Transaction per element from that element's keys and
 * appends each to transactionList. toString starts from the base class's text and adds one
 * brace-delimited block per collected transaction, formatting every field with the base
 * elementToString helper. parseData has to run before transactionList or toString shows anything
 * beyond the base text.
 */
package com.torvomex.nuevoyo.data.network.models.response

import android.util.Log
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.ParsingException
import com.torvomex.nuevoyo.models.Transaction
import org.json.JSONArray

class RecordItem : Model() {

    /**
     * Filled only by parseData, which appends without clearing, so parsing a second response on
     * the same instance keeps the earlier transactions ahead of the new ones.
     */
    var transactionList: MutableList<Transaction> = mutableListOf()

    override fun parseData(jsonString: String) {
        super.parseData(jsonString)
        try {
            super.parseData(jsonString)
        } catch (e: ParsingException) {
            // A ParsingException from the base parse in this block is replaced by a new one with
            // the same message, or with the text "ParsingException" when the message is null.
            throw ParsingException(e.message ?: "ParsingException")
        }
        // Checked because the reads below dereference parsedData with !!, so a null here surfaces
        // as a ParsingException instead of a NullPointerException.
        if (parsedData == null) {
            throw ParsingException("Parsed data is null")
        }
        //id,udid,cardnumber,connectionid,connectionname,storeid,storename,invoicenumber,itemsku,itemname,itemdesc,itembrand,itemcount,itemdiscount,itemlimit,itembonus,transactionno,transactiondate,transactionday,transactionmonth,transactionyear,saleauth
        val transactionArray: JSONArray? = parsedData!!.retrieveJSONArray("transactions")
        // When the array comes back null nothing is added and parsing ends without error, and an
        // empty array likewise leaves the list unchanged.
        transactionArray?.let {
            Log.d("transactionArray",""+it)
            for (i in 0 until it.length()) {
                // getJSONObject throws JSONException when an element is not a JSON object; nothing
                // here catches it, so transactions added before that element stay in the list and
                // the later ones are skipped.
                val jsonObject = it.getJSONObject(i)
                // itemdesc is not read from the record and is always null, and the unnamed null
                // fills the constructor parameter in the position after itemdiscount; each other
                // value is looked up by the key matching its parameter name, with null as the
                // second argument.
                jsonObject?.let { record ->
                    val transaction = Transaction(
                            id = record.retrieveString("id", null),
                            udid = record.retrieveString("udid", null),
                            cardnumber = record.retrieveString("cardnumber", null),
                            connectionid = record.retrieveString("connectionid", null),
                            connectionname = record.retrieveString("connectionname", null),
                            storeid = record.retrieveString("storeid", null),
                            storename = record.retrieveString("storename", null),
                            invoicenumber = record.retrieveString("invoicenumber", null),
                            itemsku = record.retrieveString("itemsku", null),
                            itemname = record.retrieveString("itemname", null),
                            itemdesc = null,
                            itembrand = record.retrieveString("itembrand", null),
                            itemcount = record.retrieveInt("itemcount", null),
                            itemdiscount = record.retrieveString("itemdiscount", null),
                            null,
                            itemlimit = record.retrieveInt("itemlimit", null),
                            itembonus = record.retrieveInt("itembonus", null),
                            transactionno = record.retrieveString("transactionno", null),
                            transactiondate = record.retrieveString("transactiondate", null),
                            transactionday = record.retrieveString("transactionday", null),
                            transactionmonth = record.retrieveString("transactionmonth", null),
                            transactionyear = record.retrieveString("transactionyear", null),
                            saleauth = record.retrieveString("saleauth", null)
                    )
                    transactionList.add(transaction)
                }
            }
        }
    }

    override fun toString(): String {
        // For example, one parsed transaction yields the base text, then "transactions: [", then a
        // "{" entry, 22 field entries in the order below and "}", then the closing "]"; with no
        // transactions only the two bracket entries follow the base text.
        val sb = StringBuffer(super.toString()).append("\n transactions: [")
        if (!transactionList.isEmpty()) {
            for (i in 0 until transactionList.size) {
                sb.append("\n {")
                        .append("\n " + elementToString("id", transactionList[i].id))
                        .append("\n " + elementToString("udid", transactionList[i].udid))
                        .append("\n " + elementToString("cardnumber", transactionList[i].cardnumber))
                        .append("\n " + elementToString("connectionid", transactionList[i].connectionid))
                        .append("\n " + elementToString("connectionname", transactionList[i].connectionname))
                        .append("\n " + elementToString("storeid", transactionList[i].storeid))
                        .append("\n " + elementToString("storename", transactionList[i].storename))
                        .append("\n " + elementToString("invoicenumber", transactionList[i].invoicenumber))
                        .append("\n " + elementToString("itemsku", transactionList[i].itemsku))
                        .append("\n " + elementToString("itemname", transactionList[i].itemname))
                        .append("\n " + elementToString("itemdesc", transactionList[i].itemdesc))
                        .append("\n " + elementToString("itembrand", transactionList[i].itembrand))
                        .append("\n " + elementToString("itemcount", transactionList[i].itemcount))
                        .append("\n " + elementToString("itemdiscount", transactionList[i].itemdiscount))
                        .append("\n " + elementToString("itemlimit", transactionList[i].itemlimit))
                        .append("\n " + elementToString("itembonus", transactionList[i].itembonus))
                        .append("\n " + elementToString("transactionno", transactionList[i].transactionno))
                        .append("\n " + elementToString("transactiondate", transactionList[i].transactiondate))
                        .append("\n " + elementToString("transactionday", transactionList[i].transactionday))
                        .append("\n " + elementToString("transactionmonth", transactionList[i].transactionmonth))
                        .append("\n " + elementToString("transactionyear", transactionList[i].transactionyear))
                        .append("\n " + elementToString("saleauth", transactionList[i].saleauth))
                        .append("\n }")
            }
        }
        sb.append("\n ]")
        return sb.toString()
    }
}
