/*
 * Loads stored transactions into a list of purchases, shows them in a RecyclerView and forwards a
 * tapped purchase's SKU, connection and presentation to a PurchaseListener. The fragment acts as
 * the adapter's click callback, so taps come back through onItemClick, which reads from the same
 * list the adapter was given. The listener is looked up at attach time in the parent fragment or
 * else the host activity, or is set later through setOnPurchaseListener. It must be set before any
 * tap reaches onItemClick.
 */
package com.torvomex.nuevoyo.views.fragment.purchase

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.data.storage.StorageManager
import com.torvomex.nuevoyo.models.Purchase
import com.torvomex.nuevoyo.views.adapter.PurchaseAdapter
import com.torvomex.nuevoyo.views.base.BaseInterface

class PurchaseFragment : Fragment(), BaseInterface.BaseInterfaceAdapter {

    private var purchaseList: MutableList<Purchase> = ArrayList()
    private lateinit var purchaseAdapter: PurchaseAdapter

    private lateinit var listener: PurchaseListener
    private lateinit var adapterInterface: BaseInterface.BaseInterfaceAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_purchase, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("PurchaseFragment", "created")

        // The fragment hands itself to the adapter below so that item clicks come back to
        // onItemClick.
        adapterInterface = this

        val transactionObject = StorageManager.getInstance().getTransactions()
        val purchaseArrayTemp = ArrayList<Purchase>()
        // A missing or empty transaction object leaves the list empty; the adapter is still
        // attached.
        if (transactionObject != null && !transactionObject.transactionList.isEmpty()) {
            for (i in transactionObject.transactionList) {
                val purchase = Purchase(i.itemsku, i.itemdesc, i.itemname, i.connectionname, i.connectionid, i.itemnextreward)
                purchaseArrayTemp.add(purchase)
            }
        } else {
            Log.d("-->", "transaction is Null")
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.rv_purchase)

        if (recyclerView != null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
            purchaseList = purchaseArrayTemp
            Log.d("onResultsFound", "purchaseList.size" + purchaseList.size)
        }

        purchaseAdapter = PurchaseAdapter(purchaseList, adapterInterface)
        val rvPurchase = requireView().findViewById<RecyclerView>(R.id.rv_purchase)
        rvPurchase.adapter = purchaseAdapter
    }

    /**
     * Passes the clicked purchase on to the listener.
     *
     * @param pos position adapter
     */
    override fun onItemClick(pos: Int, obj: Any?) {
        // pos indexes purchaseList, the list given to the adapter. Null fields become empty
        // strings, so the listener always receives non-null values.
        val connection = purchaseList[pos].connectionid ?: ""
        val itemSku = purchaseList[pos].itemsku ?: ""
        val presentation = purchaseList[pos].presentation ?: ""
        listener.onPurchaseSelected(itemSku, connection, presentation)
    }

    interface PurchaseListener {
        fun onPurchaseSelected(purchaseId: String, connection: String, presentation: String)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // When neither the parent fragment nor the activity implements PurchaseListener, listener
        // stays unset and attaching still succeeds.
        if (getInterface(
                PurchaseListener::class.java,
                this
            ) != null
        ) {
            listener = getInterface(
                PurchaseListener::class.java,
                this
            )!!
        }
    }

    /**
     * Replaces any listener found in onAttach; whichever assignment runs last is the one called.
     */
    fun setOnPurchaseListener(callback: PurchaseListener) {
        listener = callback
    }

    /**
     * Checks the parent fragment first, then the activity, and returns the first one whose class
     * implements interfaceClass, or null if neither does. If both implement it, the parent
     * fragment wins.
     */
    private fun <T : Any> getInterface(interfaceClass: Class<T>, thisFragment: Fragment): T? {
        var obj: Any? = thisFragment.parentFragment
        if (obj != null && interfaceClass.isAssignableFrom(obj.javaClass)) {
            Log.d("getInterface", "enter fragment")
            return interfaceClass.cast(obj)
        } else {
            obj = thisFragment.activity
            if (obj != null && interfaceClass.isAssignableFrom(obj.javaClass)) {
                Log.d("getInterface", "enter activity")
                return interfaceClass.cast(obj)
            }
        }
        return null
    }

}
