/*
 * Reads the stored purchase record and fills two lists from it: a vertical list of entries, each
 * built from a transaction's item name and date, and a horizontal row of punch labels counting up
 * to the first transaction's item limit. The first transaction also supplies the discount and
 * chain title texts. Everything runs once in onActivityCreated, after onCreateView has inflated
 * the layout, so requireView can find the views. If storage returns nothing, the default record is
 * used instead.
 */
package com.torvomex.nuevoyo.views.fragment.purchase

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.data.network.models.response.RecordItem
import com.torvomex.nuevoyo.data.storage.StorageManager
import com.torvomex.nuevoyo.models.PurchaseDetail
import com.torvomex.nuevoyo.views.adapter.HistoryPurchaseAdapter
import com.torvomex.nuevoyo.views.adapter.PunchAdapter

class HistoryFragment : Fragment() {

    private var detailList: MutableList<PurchaseDetail> = ArrayList()
    /**
     * Default record kept when storage returns null; the code below reads transactionList from it
     * without a null check.
     */
    private var itemRecordsObject: RecordItem = RecordItem()

    private lateinit var historyAdapter: HistoryPurchaseAdapter
    private lateinit var punchAdapter: PunchAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_purchase_history, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("HistoryFragment", "created")

        val itemRecords: RecordItem? = StorageManager.getInstance().getItemRecords()
        if (itemRecords != null) {
            itemRecordsObject = itemRecords
        }

        val detailArrayTemp = ArrayList<PurchaseDetail>()
        // Index 0 is read only inside this non-empty branch; with no transactions the discount and
        // title views keep the text the layout gives them.
        if (!itemRecordsObject.transactionList.isEmpty()) {
            for (i in 0 until itemRecordsObject.transactionList.size) {
                val purchaseDetail = PurchaseDetail(itemRecordsObject.transactionList[i].itemname, itemRecordsObject.transactionList[i].transactiondate)
                detailArrayTemp.add(purchaseDetail)
            }

            val discountTxt: TextView = requireView().findViewById(R.id.max_discount)
            discountTxt.text = itemRecordsObject.transactionList[0].itemdiscount

            val chainTitleTxt: TextView = requireView().findViewById(R.id.chain_title)
            chainTitleTxt.text = itemRecordsObject.transactionList[0].connectionname
        }

        // Purchase List
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_purchase_history)
        if (recyclerView != null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            // detailList is swapped for the built list only when the view is found; otherwise it
            // keeps its initial empty list.
            detailList = detailArrayTemp
            Log.d("onResultsFound", "detailList.size" + detailList.size)
        }
        historyAdapter = HistoryPurchaseAdapter(detailList)

        val rvHistory = requireView().findViewById<RecyclerView>(R.id.rv_purchase_history)
        rvHistory.adapter = historyAdapter


        // Punch List
        val listPunch: ArrayList<String> = ArrayList()
        // The label count comes from the first transaction's item limit, or 1 with no
        // transactions. With a limit of 5 the labels are 1/5 through 5/5; a limit of 0 gives the
        // range 1..0, so no labels.
        val size: Int = itemRecordsObject.transactionList.firstOrNull()?.itemlimit ?: 1
        for (x in 1..size) {
            // Index x - 1 equals the list's current size on each pass, so this appends in order.
            listPunch.add(x - 1, "$x/$size")
        }

        val recyclerViewPunch = requireView().findViewById<RecyclerView>(R.id.rv_punch_history)
        if (recyclerViewPunch != null) {
            recyclerViewPunch.layoutManager = LinearLayoutManager(recyclerViewPunch.context, RecyclerView.HORIZONTAL, false)
        }
        punchAdapter = PunchAdapter(listPunch, itemRecordsObject.transactionList.size)

        val rvHistoryPunch = requireView().findViewById<RecyclerView>(R.id.rv_punch_history)
        rvHistoryPunch.adapter = punchAdapter


    }

}
