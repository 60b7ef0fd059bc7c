/*
 * Acts as the purchases tab of HomeActivity, swapping a purchase list and a purchase history
 * inside layout_container through its child fragment manager. As the DataSourceDelegate it
 * receives every server answer. The progress bar that fetchPurchaseInfo shows is hidden by both
 * callbacks, and the screen changes only after a successful response, on the UI thread.
 * changeTitle keeps the header title, the punch_left counter, the activity back control and
 * isMainActive in step with which child is shown. back2PurchaseFragment pops the history and
 * restores the list header.
 */
package com.torvomex.nuevoyo.views.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.data.DataSourceDelegate
import com.torvomex.nuevoyo.data.DataSourceManager
import com.torvomex.nuevoyo.data.DataSourceOptions
import com.torvomex.nuevoyo.data.network.NetworkDirectory
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.response.RecordItem
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.utils.Tools
import com.torvomex.nuevoyo.utils.getAppParams
import com.torvomex.nuevoyo.utils.makeDialogWithoutTitle
import com.torvomex.nuevoyo.views.HomeActivity
import com.torvomex.nuevoyo.views.fragment.purchase.HistoryFragment
import com.torvomex.nuevoyo.views.fragment.purchase.PurchaseFragment

/**
 * Loads purchase data (GET_TRANSACTIONS) each time it resumes and then shows the purchase list; a
 * selected purchase loads GET_ITEM_RECORDS and shows its history.
 */
class PurchaseMainFragment : Fragment(), DataSourceDelegate,
    PurchaseFragment.PurchaseListener {

    private lateinit var purchaseFragment: PurchaseFragment
    private lateinit var historyFragment: HistoryFragment
    /**
     * Child fragments sit in childFragmentManager, so this tab owns them rather than the activity.
     */
    private lateinit var fragManager: FragmentManager

    private lateinit var parent: HomeActivity
    private lateinit var fragmentTag: String

    private lateinit var sharedPreferences: SharedPreferences

    var isMainActive = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_purchase, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("PurchaseMainFragment", "created")

        // parent and sharedPreferences are set only here; onResume, fetchPurchaseInfo and the
        // callbacks read them, and reading them before this runs throws.
        fragManager = childFragmentManager
        activity?.let {
            parent = it as HomeActivity
            sharedPreferences = SharedPreferences(parent)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning to the tab requests the transactions again and
        // rebuilds the list. When offline, only a dialog is shown and the current child stays.
        if(Tools.connectedToNetwork()) {
            fetchPurchaseInfo(NetworkDirectory.GET_TRANSACTIONS, null, null)
        } else {
            makeDialogWithoutTitle(
                parent,
                getString(R.string.alert_error_message_no_internet), false
            )
        }
    }

    fun back2PurchaseFragment() {
        fragManager.popBackStack()
        changeTitle(true)
    }

    /**
     * true gives the purchase title with punch_left and the activity back control GONE; false
     * gives purchase_history with both VISIBLE. The same visibility value goes to punch_left and
     * to parent.changeBackVisibility.
     */
    private fun changeTitle(isListActive: Boolean) {
        val currentTitle: String
        var visibility: Int
        if(isListActive) {
            currentTitle = getString(R.string.purchase)
            visibility = View.GONE
        } else {
            currentTitle = getString(R.string.purchase_history)
            visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.title).text = currentTitle
        requireView().findViewById<TextView>(R.id.punch_left).visibility = visibility
        parent.changeBackVisibility(visibility)
        isMainActive = isListActive
    }

    /**
     * Each call adds a new back-stack entry, also when the list is already showing.
     */
    private fun createPurchase() {
        changeTitle(true)
        fragmentTag = "purchase"
        // The fragment under this tag, also one restored after a recreation, is reused.
        purchaseFragment = fragManager.findFragmentByTag(fragmentTag) as? PurchaseFragment ?: PurchaseFragment()
        fragManager.beginTransaction().replace(
            R.id.layout_container,
            purchaseFragment,
            fragmentTag
        ).addToBackStack(fragmentTag)
            .commit()
    }

    /**
     * An attached HistoryFragment is reused. The records are not handed to it here; only the
     * remaining count is written to punch_left.
     */
    private fun changeFragment() {
        changeTitle(false)

        fragmentTag = "history"
        historyFragment = fragManager.findFragmentByTag(fragmentTag) as? HistoryFragment ?: HistoryFragment()
        fragManager.beginTransaction()
            .replace(R.id.layout_container, historyFragment, fragmentTag)
            .addToBackStack(fragmentTag)
            .commit()
    }

    /**
     * item and connection are read only for GET_ITEM_RECORDS, where a null becomes an empty
     * string; onResume passes null for both.
     */
    private fun fetchPurchaseInfo(operationId: Int, item: String?, connection: String?) {
        parent.showProgressBar(true)
        // getAppParams supplies the base map, and udid and cardnumber are added for every
        // operation.
        val params = getAppParams().apply {
            put("udid", sharedPreferences.id)
            put("cardnumber", sharedPreferences.cardCode)
        }

        var dataSourceOption = DataSourceOptions.Normal

        // The history request also sends the location and the selected purchase
        if (operationId == NetworkDirectory.GET_ITEM_RECORDS) {
            params["latitude"] = sharedPreferences.latitude
            params["longitude"] = sharedPreferences.longitude
            params["connectionid"] = connection ?: ""
            params["item"] = item ?: ""
            // History always bypasses cached data; GET_TRANSACTIONS uses the normal source.
            dataSourceOption = DataSourceOptions.ForceDownload
        }

        DataSourceManager.instance.getServerData(
            operationId,
            params,
            this,
            dataSourceOption
        )
    }

    override fun onSuccessfulResponse(
        operationId: Int,
        model: Model?,
        date: String?,
        isFromCache: Boolean
    ) {
        // Responses can arrive after the fragment left its activity, when parent and getString are
        // no longer usable. A tab that only lost its view still takes the progress down.
        if (activity != null) {
            parent.runOnUiThread {
                parent.showProgressBar(false)
                // The tab can lose its view to another tab while the answer is on its way; it asks
                // again in onResume once it is shown.
                if (view == null) return@runOnUiThread

                if (operationId == NetworkDirectory.GET_TRANSACTIONS) {
                    createPurchase()
                } else if (operationId == NetworkDirectory.GET_ITEM_RECORDS) {
                    model?.let { result ->
                        changeFragment()
                        // GET_ITEM_RECORDS must return a RecordItem; any other model makes this
                        // cast throw.
                        val history = result as RecordItem
                        if(history.transactionList.isNotEmpty()) {
                            // Takes the first entry's itemlimit minus the entry count. An
                            // itemlimit of 10 with 3 entries gives 7; a null itemlimit with 3
                            // entries gives -3.
                            val left = (history.transactionList[0].itemlimit ?: 0) - history.transactionList.size
                            requireView().findViewById<TextView>(R.id.punch_left).text = getString(R.string.left_purchase, left)
                        }
                    } ?: run {
                        // A null model on a successful GET_ITEM_RECORDS leaves the current child
                        // in place and shows a generic dialog.
                        makeDialogWithoutTitle(parent, "Ocurrió un error", true)
                    }
                }
            }
        }
    }

    override fun onErroneousResponse(
        operationId: Int,
        model: Model?,
        resultCode: Int?,
        errorMessage: String?
    ) {
        // A failure of any operation is handled the same way: the progress bar is hidden and the
        // server message is shown, or "Error" when it is null. No child is swapped.
        if (activity != null) {
            parent.runOnUiThread {
                parent.showProgressBar(false)
                Log.d("ERROR", errorMessage.toString())
                makeDialogWithoutTitle(parent, errorMessage ?: "Error", true)
            }
        }
    }

    /**
     * presentation is not forwarded; the history appears only once GET_ITEM_RECORDS answers
     * successfully.
     */
    override fun onPurchaseSelected(purchaseId: String, connection: String, presentation: String) {
        Log.d("PurchaseMainFragment", "onPurchaseSelected")

        fetchPurchaseInfo(NetworkDirectory.GET_ITEM_RECORDS, purchaseId, connection)
    }
}
