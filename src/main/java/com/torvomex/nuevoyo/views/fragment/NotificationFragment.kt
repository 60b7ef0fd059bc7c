/*
 * Hosts either the notification list or one notification's detail inside layout_container of its
 * own view, swapping them through the child fragment manager and keeping the header TextView title
 * in step. Built with newInstance, it opens straight on the detail and sets isFromNotification;
 * built without arguments, it opens on the list. The list reports a tap through
 * onNotificationSelected, which swaps in the detail. back2ListFragment pops the last transaction
 * and restores the list title. isMainActive is true while the list is the current child and false
 * while a detail is shown.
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
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.views.HomeActivity
import com.torvomex.nuevoyo.views.fragment.notification.NotificationDetail
import com.torvomex.nuevoyo.views.fragment.notification.NotificationListFrag

private const val ARG_DETAIL_TITLE = "detailTitle"
private const val ARG_NOTIFICATION_ID = "notificationId"

class NotificationFragment : Fragment(), NotificationListFrag.NotificationListener {

    /**
     * Both stay null when the fragment has no arguments, and a null notificationId is what sends
     * onActivityCreated to the list.
     */
    private var detailTitle: String? = null
    private var notificationId: Int? = null

    private lateinit var notifListFrag: NotificationListFrag
    private lateinit var notifDetailFrag: NotificationDetail
    private lateinit var fragManager: FragmentManager

    private lateinit var parent: HomeActivity
    private lateinit var fragmentTag: String

    private lateinit var sharedPreferences: SharedPreferences

    var isFromNotification = false
    var isMainActive = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            detailTitle = it.getString(ARG_DETAIL_TITLE)
            // getInt yields 0 for a missing key, so whenever arguments exist notificationId is
            // non-null and the detail path is taken.
            notificationId = it.getInt(ARG_NOTIFICATION_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_purchase, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("NotificationFragment", "created")

        // Both children live in this fragment's own child manager; the view already exists here,
        // so the requireView title lookups below can run.
        fragManager = childFragmentManager
        activity?.let {
            // The cast throws if the fragment is attached to any activity other than HomeActivity.
            parent = it as HomeActivity
            sharedPreferences = SharedPreferences(parent)
            notificationId?.let {
                changeFragment(detailTitle ?: "", it)
                isFromNotification = true
            } ?: run {
                requireView().findViewById<TextView>(R.id.title).text =
                    getString(R.string.notifications)
                createList()
            }
        }
    }

    /**
     * Pops only the top back-stack entry; the list title and isMainActive are reset whatever that
     * entry was.
     */
    fun back2ListFragment() {
        fragManager.popBackStack()
        requireView().findViewById<TextView>(R.id.title).text = getString(R.string.notifications)
        isMainActive = true
    }

    private fun createList() {
        fragmentTag = "notif_list"
        isMainActive = true
        // A new list fragment is built only when none with this tag is attached; otherwise that
        // one, also after a recreation, is reused.
        notifListFrag = fragManager.findFragmentByTag(fragmentTag) as? NotificationListFrag ?: NotificationListFrag()
        fragManager.beginTransaction()
            .replace(R.id.layout_container, notifListFrag, fragmentTag)
            .addToBackStack(fragmentTag)
            .commit()
    }

    /**
     * An attached detail under this tag is reused as it is, so notificationId only reaches a newly
     * built NotificationDetail.
     */
    private fun changeFragment(title: String, notificationId: Int) {
        fragmentTag = "notif_detail"
        isMainActive = false

        notifDetailFrag = fragManager.findFragmentByTag(fragmentTag) as? NotificationDetail ?: NotificationDetail.newInstance(notificationId)

        fragManager.beginTransaction()
            .replace(R.id.layout_container, notifDetailFrag, fragmentTag)
            .addToBackStack(fragmentTag)
            .commit()

        requireView().findViewById<TextView>(R.id.title).text = title
    }

    companion object {
        /**
         * The arguments written here are the only source of detailTitle and notificationId read in
         * onCreate.
         */
        fun newInstance(title: String, notificationId: Int) =
            NotificationFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_DETAIL_TITLE, title)
                    putInt(ARG_NOTIFICATION_ID, notificationId)
                }
            }
    }

    override fun onNotificationSelected(title: String, notificationId: Int) {
        Log.d("NotifMainFragment", "onNotificationSelected")
        changeFragment(title, notificationId)
    }
}
