/*
 * Lists the stored notifications in a RecyclerView and hands a tapped item's title and id to a
 * NotificationListener found on the parent fragment or the activity. onAttach looks up that
 * listener. onActivityCreated loads the list from StorageManager, builds the adapter with this
 * fragment as its click callback and registers a local receiver for NOTIFICATION_EVENT, which
 * onDestroyView unregisters. A broadcast whose NOTIFICATION_ADD extra is true reloads storage and
 * pushes the new list to the adapter.
 */
package com.torvomex.nuevoyo.views.fragment.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.data.storage.StorageManager
import com.torvomex.nuevoyo.models.Notification
import com.torvomex.nuevoyo.views.HomeActivity
import com.torvomex.nuevoyo.views.adapter.NotificationAdapter
import com.torvomex.nuevoyo.views.base.BaseInterface

import java.util.ArrayList

class NotificationListFrag : Fragment(), BaseInterface.BaseInterfaceAdapter {
    private lateinit var notificationAdapter: NotificationAdapter
    /**
     * getNotifications replaces this list instead of editing it, so the adapter only sees a reload
     * through updateData.
     */
    private var notificationList: MutableList<Notification> = ArrayList()
    /**
     * Points at this fragment, so the adapter's item clicks come back to onItemClick.
     */
    private var adapterInterface: BaseInterface.BaseInterfaceAdapter? = null

    private lateinit var listener: NotificationListener
    private lateinit var parent: HomeActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_purchase, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("NotificationListFrag", "created")
        adapterInterface = this
        if (activity != null) {
            // The host activity must be a HomeActivity, or the cast throws. The same instance is
            // used to register and unregister the receiver.
            parent = requireActivity() as HomeActivity

            mMessageReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    Log.d("receiver", "Got event: ")
                    // The extra defaults to false, so events without it cause no reload.
                    var newNoti = intent.getBooleanExtra("NOTIFICATION_ADD", false)
                    if (newNoti) {
                        getNotifications()
                        // Skips the push while no adapter is attached yet.
                        if (requireView().findViewById<RecyclerView>(R.id.rv_purchase).adapter != null) {
                            Log.d("enter", "updateData")
                            notificationAdapter.updateData(notificationList)
                        }
                    }
                }
            }
            // Registered here, with each new view, and unregistered in onDestroyView.
            LocalBroadcastManager.getInstance(parent).registerReceiver(
                    mMessageReceiver,
                    IntentFilter("NOTIFICATION_EVENT")
            )

            requireView().findViewById<RecyclerView>(R.id.rv_purchase)?.apply {
                layoutManager = LinearLayoutManager(context)
                setHasFixedSize(true)
            }
            // Loading must come first, so the adapter is built with the stored list instead of the
            // empty initial one.
            getNotifications()
            notificationAdapter = NotificationAdapter(notificationList, adapterInterface!!)

            requireView().findViewById<RecyclerView>(R.id.rv_purchase).adapter = notificationAdapter

        }

    }

    override fun onResume() {
        super.onResume()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Unregister the receiver registered in onActivityCreated, so none is left while the
        // fragment waits on the back stack without a view.
        LocalBroadcastManager.getInstance(parent).unregisterReceiver(mMessageReceiver)
    }

    /**
     * Assigned in onActivityCreated and read in onDestroyView, so unregistering relies on that
     * earlier assignment.
     */
    private lateinit var mMessageReceiver: BroadcastReceiver

    /**
     * A null title becomes an empty string and a null id becomes -1 before the listener is called.
     */
    override fun onItemClick(pos: Int, obj: Any?) {
        val name = if (null != notificationList[pos].title)
            notificationList[pos].title
        else
            ""

        val id = if (null != notificationList[pos].id)
            notificationList[pos].id!!
        else
            -1

        listener.onNotificationSelected(name!!, id)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is assigned only when a parent fragment or the activity implements
        // NotificationListener, so onItemClick needs such a host.
        if (getInterface(NotificationListener::class.java, this) != null) {
            this.listener = getInterface(NotificationListener::class.java, this)!!
        }

    }

    interface NotificationListener {
        fun onNotificationSelected(title: String, notificationId: Int)
    }

    private fun getNotifications() {
        val mNotifications = StorageManager.getInstance().getNotifications()
        // Missing or empty storage shows the empty layout and hides the list, and notificationList
        // keeps its previous value. Stored entries show the list again.
        if (mNotifications == null || mNotifications.notificationList.isEmpty()) {
            Log.d("-->", "notificationList is Null")
            requireView().findViewById<TextView>(R.id.empty_layout).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(R.id.rv_purchase).visibility = View.GONE
        } else {
            notificationList = mNotifications.notificationList
            requireView().findViewById<TextView>(R.id.empty_layout).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.rv_purchase).visibility = View.VISIBLE
            Log.d("onResultsFound", "notificationList.size" + notificationList.size)
        }
    }


    /**
     * A parent fragment that implements c is preferred. The activity is checked only when there is
     * no parent fragment or it does not implement c, and null comes back when neither does.
     */
    private fun <T> getInterface(c: Class<T>, thisFragment: Fragment): T? {
        var tInterface: T? = null

        // Try getting the interface from the parent fragment.
        val parent = thisFragment.parentFragment

        if (parent != null && c.isAssignableFrom(parent.javaClass)) {
            Log.d("getInterface", "enter fragment")
            // Parent fragment implements the interface.
            tInterface = c.cast(parent)
        } else {

            // Check the activity
            val activity = thisFragment.activity

            // can be null, just checking
            if (activity != null && c.isAssignableFrom(activity.javaClass)) {
                Log.d("getInterface", "enter activity")
                // Activity implements the interface.
                tInterface = c.cast(activity)
            }
        }

        return tInterface
    }
}
