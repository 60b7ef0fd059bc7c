/*
 * Shows one stored notification, picked by the id that newInstance places in the arguments. When
 * the activity is created, it looks that id up in the list held by StorageManager. If the
 * notification has a family, it shows a button that opens its media link; otherwise it loads that
 * link into the image with Glide. It then shows the description. An unread notification is marked
 * read, the whole list is written back to storage and decreaseNotifications is called with its id.
 */
package com.torvomex.nuevoyo.views.fragment.notification

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.app.GlideApp
import com.torvomex.nuevoyo.data.network.models.Notifications
import com.torvomex.nuevoyo.data.storage.StorageManager
import com.torvomex.nuevoyo.models.Notification
import com.torvomex.nuevoyo.notifications.decreaseNotifications
import com.torvomex.nuevoyo.utils.SharedPreferences

internal const val ARG_ID = "id"

class NotificationDetail : Fragment() {
    private var notificationId: Int? = null
    private var sharedPreferences: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getInt yields 0 when the key is absent, so a missing argument looks up id 0.
            notificationId = it.getInt(ARG_ID)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.layout_notif_detail, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("NotificationDetail", "created")

        if (context != null) {
            sharedPreferences = SharedPreferences(context!!)

            var mNotifications: Notifications? = StorageManager.getInstance().getNotifications()
            if (null == mNotifications) {
                mNotifications = Notifications()
            }
            val notificationList = mNotifications.notificationList
            // When no stored entry matches, notification stays this blank instance and pos stays
            // -1.
            var notification: Notification? = Notification()
            var pos = -1
            for (i in notificationList.indices) {
                if (notificationList[i].id == notificationId) {
                    notification = notificationList[i]
                    pos = i
                    break
                }
            }

            // A non-null family chooses the button path and hides the image. Otherwise the media
            // link is loaded into the image view.
            if (null != notification!!.family) {
                requireView().findViewById<ImageView>(R.id.image).visibility = View.GONE
                requireView().findViewById<Button>(R.id.more_btn).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.more_btn).setOnClickListener {
                    // The click listener reads mediaUrl at click time and falls back to a fixed
                    // web address when it is null.
                    startActivity(
                            Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                            if (null != notification.mediaUrl)
                                                notification.mediaUrl
                                            else
                                                "https://www.google.com"
                                    )
                            )
                    )
                }

            } else {
                GlideApp.with(this).load(notification.mediaUrl).into(requireView().findViewById<ImageView>(R.id.image))
            }

            requireView().findViewById<TextView>(R.id.description_tv).text = notification.description


            // Only an explicit false counts as unread, and a null isReaded is left alone.
            if (notification.isReaded == false) {
                mNotifications.notificationList[pos].isReaded = true
                // Stores the whole list, serialized by Notifications.toString(), under the
                // GET_NOTIFICATIONS key. It then lowers the unread count for this id.
                StorageManager.getInstance().storageJsonString("GET_NOTIFICATIONS", mNotifications.toString())
                decreaseNotifications(requireContext(), notification.id!!)
            }


        }

    }

    companion object {
        /**
         * The id travels in the arguments Bundle, which the fragment framework keeps across
         * recreation, and onCreate reads it back under ARG_ID.
         */
        fun newInstance(itemId: Int) =
                NotificationDetail().apply {
                    Bundle().apply {
                        putInt(ARG_ID, itemId)
                    }.let { arguments = it }
                }
    }
}
