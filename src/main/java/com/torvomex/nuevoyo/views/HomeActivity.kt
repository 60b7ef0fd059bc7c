/*
 * Hosts the app's five-tab home screen and routes the shared top bar, notification overlay and
 * back navigation across those tabs. onCreate starts two server requests, builds the pager and tab
 * icons, and listens for local badge-count broadcasts; both requests answer through
 * onSuccessfulResponse. The tab listener records selectedTab, which onBackPressed and
 * showNotificationLayout then read to pick the right bar mode and back behaviour. A separate
 * notification FrameLayout is swapped in over the pager by createNotification and swapped out by
 * showNotificationLayout(false). The rewards list fetched from the server fills the benefits
 * spinner, whose picks are forwarded to the home fragment.
 */
package com.torvomex.nuevoyo.views

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.RemoteMessage
import com.torvomex.nuevoyo.R
import com.torvomex.nuevoyo.data.DataSourceManager
import com.torvomex.nuevoyo.data.DataSourceOptions
import com.torvomex.nuevoyo.data.network.NetworkDirectory
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.response.AffiliationFamilies
import com.torvomex.nuevoyo.data.network.models.response.Rewards
import com.torvomex.nuevoyo.models.FamilyNotification
import com.torvomex.nuevoyo.models.Reward
import com.torvomex.nuevoyo.notifications.buildNotification
import com.torvomex.nuevoyo.utils.SharedPreferences
import com.torvomex.nuevoyo.utils.getAppParams
import com.torvomex.nuevoyo.views.adapter.ViewPagerAdapter
import com.torvomex.nuevoyo.views.base.BaseActivity
import com.torvomex.nuevoyo.views.fragment.HomeMainFragment
import com.torvomex.nuevoyo.views.fragment.LocationMainFragment
import com.torvomex.nuevoyo.views.fragment.MoreFragment
import com.torvomex.nuevoyo.views.fragment.NotificationFragment
import com.torvomex.nuevoyo.views.fragment.PurchaseMainFragment
import com.torvomex.nuevoyo.views.fragment.TreatmentsFragment
import com.torvomex.nuevoyo.views.fragment.more.MenuFragment
import com.torvomex.nuevoyo.views.fragment.notification.NotificationBadge

import java.util.Hashtable

/**
 * Serves as the network callback target for both requests it sends, and as the listener that
 * forwards MenuFragment selections to the More tab.
 */
class HomeActivity : BaseActivity(), MenuFragment.SelectionListener {

    /**
     * Set only in createNotification; onBackPressed reads it whenever the notification layout is
     * visible, which only happens after createNotification has run.
     */
    private lateinit var notificationFragment: NotificationFragment
    private lateinit var fragManager: FragmentManager
    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private lateinit var mMessageReceiver: BroadcastReceiver

    private lateinit var purchaseMainFragment: PurchaseMainFragment
    private lateinit var moreFragment: MoreFragment
    private lateinit var homeMainFragment: HomeMainFragment
    private lateinit var treatmentsFragment: TreatmentsFragment
    /**
     * Nullable unlike the other tab fragments, so setupViewPager casts it back to non-null before
     * adding it to the adapter.
     */
    private var locationFragment: LocationMainFragment? = null
    private lateinit var tabLayout: TabLayout
    /**
     * Pager position of the current tab (0 location, 1 purchase, 2 home, 3 treatments, 4 more);
     * stays null until the tab listener first fires, and every branch that reads it checks for
     * null first.
     */
    private var selectedTab: Int? = null
    /**
     * True only for the duration of reselection()'s onBackPressed call, so that call unwinds
     * nested screens without sending the task to the background.
     */
    private var isReselected: Boolean = false
    /**
     * Starts empty, so the first loadSpinner call shows only the header entry; spinner position i
     * maps to index i - 1 here.
     */
    private var allRewardList: List<Reward> = ArrayList()
    private lateinit var sharedPreferences: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_home_pager_wtabs)
        // Must be created before the fetches and the receiver below, since all of them read from
        // it.
        sharedPreferences = SharedPreferences(this@HomeActivity)

        // After a successful families response sets the families flag, later launches skip this
        // request; a failed or null response leaves the flag unset, so the request repeats next
        // time.
        if (!sharedPreferences.hasFamilies()) {
            fetchFamilyAffiliation()
        }

        fetchCardRewards()
        // Runs now with the still-empty reward list and again once GET_REWARDS arrives.
        loadSpinner()

        sharedPreferences.affiliation = true
        val progressFrame = findViewById<FrameLayout>(R.id.progress_frame)
        this.progressFrame = progressFrame

        val viewPager = findViewById<ViewPager>(R.id.home_view_pager)
        setupViewPager(viewPager)
        tabLayout = findViewById(R.id.tab_layout)
        tabLayout.setupWithViewPager(viewPager)
        fragManager = supportFragmentManager

        // tab icon
        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflate a custom tab and set it as the tab for the tabLayout
        val view = inflater.inflate(R.layout.custom_tab, null, false)
        // All five containers come from one inflated custom_tab layout; each is handed to the tab
        // at the matching position, and each holds an ImageView with its own id (image, image2 …
        // image5) that the tab listener looks up.
        val tabContainerZero = view.findViewById<LinearLayout>(R.id.ll)
        val tabContainerOne = view.findViewById<LinearLayout>(R.id.ll2)
        val tabContainerTwo = view.findViewById<LinearLayout>(R.id.ll3)
        val tabContainerThree = view.findViewById<LinearLayout>(R.id.ll4)
        val tabContainerFour = view.findViewById<LinearLayout>(R.id.ll5)
        tabLayout.getTabAt(0)!!.customView = tabContainerZero
        tabLayout.getTabAt(1)!!.customView = tabContainerOne
        tabLayout.getTabAt(2)!!.customView = tabContainerTwo
        tabLayout.getTabAt(3)!!.customView = tabContainerThree
        tabLayout.getTabAt(4)!!.customView = tabContainerFour

        // receiver for home notification badge count
        mMessageReceiver = object : BroadcastReceiver() {
            // Takes no count from the intent; it rereads the stored notification count and redraws
            // the badge.
            override fun onReceive(context: Context, intent: Intent) {
                Log.d("receiver", "Got event in HomeActivity: ")
                setBadgeCount(sharedPreferences.notificationCount.toString())
            }
        }
        // Register to receive message events.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
            IntentFilter("NOTIFICATION_EVENT")
        )

        // The listener is attached before the home tab is selected, so select() below runs
        // onTabSelected and sets selectedTab, the active icon and the top bar for tab 2.
        changeIconSelection()
        tabLayout.getTabAt(2)!!.select()
        // listeners for back arrow and notificaiton icon
        btnListeners()
        //user opened app by notification click
        if (intent.extras != null && intent.getIntExtra("NOTIFICATION_ID", -1) != -1) {
            Log.d("enter", "bundle getIntExtra != -1")
            val title = intent.getStringExtra("TITLE")
            val notificationId = intent.getIntExtra("NOTIFICATION_ID", -1)
            createNotification(title, notificationId)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rereads the stored count each time the activity returns to the foreground so the badge
        // matches it.
        Log.d("onResume()", "shrdPrfgetNotifCount()->" + sharedPreferences.notificationCount)
        setBadgeCount(sharedPreferences.notificationCount.toString())
    }

    /**
     * The order of addFragment calls fixes each fragment's pager position, and that order must
     * stay in step with the position numbers used in the tab listener, onBackPressed and
     * showNotificationLayout.
     */
    private fun setupViewPager(viewPager: ViewPager?) {
        val adapter = ViewPagerAdapter(supportFragmentManager)

        // After a recreation the pager reuses the fragments restored under its own tags, so the
        // fields take those; new ones are made only when none was restored.
        val restored = { position: Int -> supportFragmentManager.findFragmentByTag("android:switcher:${viewPager!!.id}:$position") }
        purchaseMainFragment = restored(1) as? PurchaseMainFragment ?: PurchaseMainFragment()
        homeMainFragment = restored(2) as? HomeMainFragment ?: HomeMainFragment()
        moreFragment = restored(4) as? MoreFragment ?: MoreFragment()
        treatmentsFragment = restored(3) as? TreatmentsFragment ?: TreatmentsFragment()
        locationFragment = restored(0) as? LocationMainFragment ?: LocationMainFragment()

        adapter.addFragment(locationFragment as LocationMainFragment, "locationFragment")
        adapter.addFragment(purchaseMainFragment, "PurchaseMainFragment")
        adapter.addFragment(homeMainFragment, "HomeMainFragment")
        adapter.addFragment(treatmentsFragment, "treatmentsFragment")
        adapter.addFragment(moreFragment, "MoreFragment")

        viewPager!!.adapter = adapter
    }

    private fun changeIconSelection() {
        // Selection and unselection swap each tab's icon between its active and inactive drawable,
        // keyed by position; reselection sends the app back through onBackPressed for tabs 1, 2
        // and 4 only.
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    if (tab.customView != null) {
                        selectedTab = tab.position
                        Log.d("tab.position", selectedTab.toString())
                        // Because this hides the notification layout first, the visibility check
                        // below always sees it hidden, so tab 2 ends in bar mode 1 (benefits
                        // spinner) and every other tab in mode 2.
                        showNotificationLayout(false)
                        if (selectedTab != null && selectedTab == 2 &&
                            findViewById<FrameLayout>(R.id.notification_layout).visibility != View.VISIBLE
                        ) {
                            Log.d("num", "3")
                            showTopBar(1)
                        } else {
                            showTopBar(2)
                        }

                        if (selectedTab != null && selectedTab == 0) {
                            val iconView = tab.customView
                            val icon = iconView!!.findViewById<ImageView>(R.id.image)
                            icon!!.setImageResource(R.drawable.location_active)
                        } else if (selectedTab != null && selectedTab == 1) {
                            val iconView = tab.customView
                            val icon = iconView!!.findViewById<ImageView>(R.id.image2)
                            icon!!.setImageResource(R.drawable.purchase_active)
                        } else if (selectedTab != null && selectedTab == 2) {
                            val iconView = tab.customView
                            val icon = iconView!!.findViewById<ImageView>(R.id.image3)
                            icon!!.setImageResource(R.drawable.home_active)
                        } else if (selectedTab != null && selectedTab == 3) {
                            val iconView = tab.customView
                            val icon = iconView!!.findViewById<ImageView>(R.id.image4)
                            icon!!.setImageResource(R.drawable.treatments_active)
                        } else if (selectedTab != null && selectedTab == 4) {
                            val iconView = tab.customView
                            val icon = iconView!!.findViewById<ImageView>(R.id.image5)
                            icon!!.setImageResource(R.drawable.hamburguer_active)
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    if (tab.customView != null) {
                        when (tab.position) {
                            0 -> {
                                val iconView = tab.customView
                                val icon = iconView!!.findViewById<ImageView>(R.id.image)
                                icon!!.setImageResource(R.drawable.location_inactive)
                            }
                            1 -> {
                                val iconView = tab.customView
                                val icon = iconView!!.findViewById<ImageView>(R.id.image2)
                                icon!!.setImageResource(R.drawable.purchase_inactive)
                            }
                            2 -> {
                                val iconView = tab.customView
                                val icon = iconView!!.findViewById<ImageView>(R.id.image3)
                                icon!!.setImageResource(R.drawable.home_inactive)
                            }
                            3 -> {
                                val iconView = tab.customView
                                val icon = iconView!!.findViewById<ImageView>(R.id.image4)
                                icon!!.setImageResource(R.drawable.treatments_inactive)
                            }
                            4 -> {
                                val iconView = tab.customView
                                val icon = iconView!!.findViewById<ImageView>(R.id.image5)
                                icon!!.setImageResource(R.drawable.hamburger_inactive)
                            }
                        }
                    }
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    if (tab.customView != null) {
                        // Reselecting any tab closes the notification overlay; tabs 0 and 3 do
                        // nothing more.
                        showNotificationLayout(false)
                        when (tab.position) {
                            0 -> {
                            }
                            1 -> {
                                reselection()
                            }
                            2 -> {
                                reselection()
                            }
                            3 -> {
                            }
                            4 -> {
                                reselection()
                            }
                        }
                    }
                }
            }
        })
    }

    // boolean indicating it's required to go the HomeActivity main section
    private fun reselection() {
        // Example: reselecting the home tab while the "home" child is visible reaches
        // moveTask2Back, which returns early because this flag is set, so the app stays in front.
        isReselected = true
        onBackPressed()
        isReselected = false
    }

    /**
     * HomeMainFragment and MoreFragment both receive the same page_title TextView from the
     * activity's top bar, so whichever is showing writes the title there.
     */
    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is MenuFragment) {
            fragment.setOnSelectionListener(this)
        } else if (fragment is HomeMainFragment) {
            fragment.titleLabel = findViewById(R.id.page_title)
        } else if (fragment is MoreFragment) {
            fragment.titleLabel = findViewById(R.id.page_title)
        }
    }

    /**
     * Menu picks from MenuFragment are forwarded unchanged to the More tab fragment.
     */
    override fun onButtonClicked(type: Int) {
        moreFragment.changeFragment(type)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; the receiver stays active from creation to
        // destruction, including while paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
    }

    override fun onBackPressed() {
        Log.d("onBackPressed", "homeActivity")
        // Clears the shared page title before any branch runs; the home branch below may set it
        // again.
        if (homeMainFragment.titleLabel != null) {
            homeMainFragment.titleLabel!!.text = ""
        }

        val visibility = findViewById<FrameLayout>(R.id.notification_layout).visibility

        // The notification overlay takes precedence over the tab: if it is on its main list or was
        // opened from a notification, back closes it; otherwise back returns to its list.
        if (visibility == View.VISIBLE) {
            if (notificationFragment.isMainActive || notificationFragment.isFromNotification) {
                showNotificationLayout(false)
            } else {
                notificationFragment.back2ListFragment()
            }
        } else if (selectedTab != null && selectedTab == 1) { // purchase Main
            //backStack handled by purchaseMainFragment
            if (purchaseMainFragment.isMainActive) {
                // When purchase is on its main screen, a real back press sends the task to the
                // background, while a reselection stops here.
                if (isReselected) {
                    return
                }
                moveTaskToBack(true)
            } else {
                changeBackVisibility(View.INVISIBLE)
                purchaseMainFragment.back2PurchaseFragment()
                Log.d("homeActivity", "purchaseMainFragment!!.isVisible()")
            }
        } else if (selectedTab != null && selectedTab == 2) { // home
            //backStack handled by homeMainFragment
            val nestedFm: FragmentManager = homeMainFragment.childFragmentManager
            // The home tab's child fragments are told apart by tag; only the "home" root leads to
            // leaving the app, and every other child is popped from the nested back stack.
            if (findFragmentByTag("home", nestedFm)) {
                moveTask2Back()
            } else {
                if (findFragmentByTag("edu_menu", nestedFm)) {
                    homeMainFragment.checkIfNotificationIsVisible()
                } else if (findFragmentByTag("benefit", nestedFm)) {
                    homeMainFragment.checkIfNotificationIsVisible()
                } else {
                    // Popping from a session or education content screen returns to the education
                    // menu, so the nurse button and that menu's title are restored before the pop.
                    if (findFragmentByTag("session", nestedFm) || findFragmentByTag("edu_content", nestedFm)) {
                        //show the nurse button and restore the education menu title
                        homeMainFragment.view!!.findViewById<ImageView>(R.id.nurse_btn).visibility = View.VISIBLE
                        if (homeMainFragment.titleLabel != null) {
                            homeMainFragment.titleLabel!!.text =
                                homeMainFragment.context?.resources?.getString(R.string.edu_menu_title)
                        }
                    }
                    // Mode 3 shows the back arrow and title, since after the pop the user is still
                    // below the home root.
                    showTopBar(3)
                }
                nestedFm.popBackStack()
            }
        } else if (selectedTab != null && selectedTab == 0 || selectedTab != null && selectedTab == 3) { // others
            moveTask2Back()
        } else if (selectedTab != null && selectedTab == 4) {//more
            val nestedFm: FragmentManager = moreFragment.childFragmentManager
            // Only the "menu" root of the More tab leads to leaving the app; deeper screens are
            // popped.
            if (findFragmentByTag("menu", nestedFm)) {
                moveTask2Back()
            } else {
                nestedFm.popBackStack()
            }
        }
    }

    private fun moveTask2Back() {
        if (isReselected) {
            return
        }
        moveTaskToBack(true)
    }

    //true when the fragment with the given tag exists and is visible
    private fun findFragmentByTag(fragmentTag: String, childFragManager: FragmentManager): Boolean {
        val fragment = childFragManager.findFragmentByTag(fragmentTag)
        if (fragment != null && fragment.isVisible) {
            Log.d("homeActivity", "$fragmentTag.isVisible()")
            return true
        }
        return false
    }

    private fun btnListeners() {
        findViewById<ImageView>(R.id.back_img).setOnClickListener { onBackPressed() }
        // Tapping the bell passes no title, so createNotification opens the plain list view.
        findViewById<ImageView>(R.id.notif_image).setOnClickListener { createNotification(null, null) }
    }

    private fun changeToBackIcon(changeToBack: Boolean) {
        if (changeToBack) {
            findViewById<ImageView>(R.id.back_img).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.nuevoyo_img).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.back_img).visibility = View.GONE
            findViewById<ImageView>(R.id.nuevoyo_img).visibility = View.VISIBLE
        }
        // The page title always follows the back arrow, so the title shows exactly when the arrow
        // does.
        findViewById<TextView>(R.id.page_title).visibility = findViewById<ImageView>(R.id.back_img).visibility
    }

    private fun loadSpinner() {

        try {
            // All spinner building is posted to the UI thread, so the list can be reloaded from
            // the network callback.
            runOnUiThread {
                val benefitsSpinner = findViewById<Spinner>(R.id.sp_benefits)
                val adapter = ArrayAdapter<String>(this@HomeActivity, R.layout.benefit_spinner_item)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                benefitsSpinner.adapter = adapter
                // Position 0 is always the first entry of the beneficios string array, used as a
                // header; rewards follow it in list order.
                adapter.add(resources.getStringArray(R.array.beneficios)[0])
                for (item: Reward in allRewardList) {
                    adapter.add(item.rewarddesc.toString())
                }
                benefitsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        adapter: AdapterView<*>, v: View?,
                        i: Int, lng: Long
                    ) {
                        Log.d("selectedItem->", adapter.getItemAtPosition(i).toString())
                        // Example: picking position 3 opens allRewardList[2]; position 0 is the
                        // header and is ignored, which also covers the callback that
                        // setSelection(0) below triggers.
                        if (i != 0) {
                            try {
                                var rewardcontent = this@HomeActivity.allRewardList[i - 1].rewardcontent!!

                                // Blank content opens nothing; a missing content value or an index
                                // outside the list throws and is caught and printed here.
                                if (rewardcontent.isNotBlank()) {
                                    homeMainFragment.loadFragmentBenefit(rewardcontent)
                                }
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }
                            // Resetting to the header lets the same reward be picked again,
                            // because a spinner does not report a reselection of its current item.
                            benefitsSpinner.setSelection(0)
                        }
                    }

                    override fun onNothingSelected(parentView: AdapterView<*>) {
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    private fun setBadgeCount(count: String) {
        // The bell's drawable must be a LayerDrawable holding an ic_badge layer; the badge is
        // drawn into that layer.
        val icon = findViewById<ImageView>(R.id.notif_image).drawable as LayerDrawable
        var badge: NotificationBadge
        // Reuse drawable if possible
        val reuse = icon.findDrawableByLayerId(R.id.ic_badge)
        // Reusing the existing NotificationBadge keeps repeated broadcasts and resumes from
        // creating a new drawable each time.
        if (reuse != null && reuse is NotificationBadge) {
            Log.d("enter", "reuse")
            badge = reuse
        } else {
            Log.d("enter", "newNotifBadge")
            badge = NotificationBadge(this)
        }
        Log.d("badgeCount", count)
        badge.setCount(count)
        // mutate() keeps the change from reaching other users of the same drawable resource before
        // the badge layer is replaced.
        icon.mutate()
        icon.setDrawableByLayerId(R.id.ic_badge, badge)
        //to refresh the notification icon
        badge.setVisible(false, false)
        badge.setVisible(true, true)
    }

    //notification layout
    private fun createNotification(title: String?, notificationId: Int?) {
        // With no "notif" fragment in the manager a fresh one is made, tied to the notification
        // only when a title is given.
        if (fragManager.findFragmentByTag("notif") == null) {
            notificationFragment = if (title == null) {
                NotificationFragment()
            } else {
                NotificationFragment.newInstance(title, notificationId!!)
            }
        } else if (title != null) {
            if (this::notificationFragment.isInitialized) {
                if (!notificationFragment.isFromNotification) {
                    notificationFragment = NotificationFragment.newInstance(title, notificationId!!)
                }
            } else {
                notificationFragment = NotificationFragment.newInstance(title, notificationId!!)
            }
        } else if (!this::notificationFragment.isInitialized || notificationFragment.isFromNotification) {
            notificationFragment = NotificationFragment()
        }
        // Replacing under the same "notif" tag keeps at most one notification fragment in the
        // container, and the back stack entry lets the system back action undo it.
        fragManager.beginTransaction()
            .replace(R.id.notification_layout, notificationFragment, "notif")
            .addToBackStack("notif")
            .commit()
        showNotificationLayout(true)
    }

    private fun showNotificationLayout(show: Boolean) {

        // Showing the overlay hides the pager and the bell and switches the bar to mode 3 with the
        // back arrow.
        if (show) {
            findViewById<FrameLayout>(R.id.notification_layout).visibility = View.VISIBLE
            findViewById<ViewPager>(R.id.home_view_pager).visibility = View.GONE
            showTopBar(3)
            findViewById<ImageView>(R.id.notif_image).visibility = View.INVISIBLE
        } else {
            // On close, the bar is put back to match the current tab before the overlay is hidden
            // at the end of this method.
            if (selectedTab != null && selectedTab == 1 && this::purchaseMainFragment.isInitialized && purchaseMainFragment.isMainActive) {
                //purchase main
                changeBackVisibility(View.GONE)
            } else if (selectedTab != null && selectedTab == 2) {
                //Home main
                if (this::homeMainFragment.isInitialized && homeMainFragment.isVisible) {
                    val nestedFm = homeMainFragment.childFragmentManager
                    val fragment = nestedFm.findFragmentByTag("home")
                    if (fragment != null && fragment.isVisible) {
                        //print beneftis section
                        Log.d("num", "1")
                        showTopBar(1)
                    } else if (this::notificationFragment.isInitialized) {
                        if (notificationFragment.isFromNotification) {
                            Log.d("num", "1")
                            showTopBar(1)
                        }
                    }
                }
                // This check runs while the overlay is still visible, because it is hidden only at
                // the end of this method, so closing a notification-opened fragment on the home
                // tab restores the spinner bar.
                if (findViewById<FrameLayout>(R.id.notification_layout).visibility == View.VISIBLE) {
                    if (this::notificationFragment.isInitialized) {
                        if (notificationFragment.isFromNotification) {
                            showTopBar(1)
                        }
                    }
                }
            } else if (selectedTab != null && selectedTab == 3) { // treatments
                changeBackVisibility(View.GONE)
            } else if (selectedTab != null && selectedTab == 0) { //location
                changeBackVisibility(View.GONE)
            } else if (selectedTab != null && selectedTab == 4) { //menu
                // The back arrow is hidden only when the More tab's "menu" root is the visible
                // child; deeper screens keep whatever the bar already shows.
                if (this::moreFragment.isInitialized && moreFragment.isVisible) {
                    val nestedFm = moreFragment.childFragmentManager
                    val fragment = nestedFm.findFragmentByTag("menu")
                    if (fragment != null && fragment.isVisible) {
                        changeBackVisibility(View.GONE)
                    }
                }
            }
            findViewById<FrameLayout>(R.id.notification_layout).visibility = View.GONE
            findViewById<ViewPager>(R.id.home_view_pager).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.notif_image).visibility = View.VISIBLE
        }
    }

    /**
     * getAppParams supplies the shared request fields; the device id, card number and stored
     * location are added, and the reply comes back to this activity's response callbacks.
     */
    private fun fetchFamilyAffiliation() {
        val getFamiliesParams: Hashtable<String, Any> = getAppParams()
        getFamiliesParams["udid"] = sharedPreferences.id
        getFamiliesParams["cardnumber"] = sharedPreferences.cardCode
        getFamiliesParams["latitude"] = sharedPreferences.latitude
        getFamiliesParams["longitude"] = sharedPreferences.longitude
        DataSourceManager.instance.getServerData(NetworkDirectory.GET_FAMILIES, getFamiliesParams, this, DataSourceOptions.Normal)
    }

    /**
     * Built the same way as the families request but sent to GET_REWARDS; the result feeds the
     * benefits spinner.
     */
    private fun fetchCardRewards() {
        val getRewards: Hashtable<String, Any> = getAppParams()
        getRewards["udid"] = sharedPreferences.id
        getRewards["cardnumber"] = sharedPreferences.cardCode
        getRewards["latitude"] = sharedPreferences.latitude
        getRewards["longitude"] = sharedPreferences.longitude
        DataSourceManager.instance.getServerData(NetworkDirectory.GET_REWARDS, getRewards, this, DataSourceOptions.Normal)
    }

    /**
     * Mode 1 shows the spinner with the logo, mode 2 shows neither logo nor back arrow, mode 3
     * shows back arrow and title, and any other value only hides the spinner and back arrow and
     * leaves the logo state as it was.
     */
    fun showTopBar(show: Int) {
        Log.d("enter", " showTopBar, visibility $show")
        var beneficiosVis = View.INVISIBLE
        var backImgVis = View.GONE
        when (show) {
            1 -> { //benefits -> display "beneficios" spinner
                changeToBackIcon(false)
                beneficiosVis = View.VISIBLE
            }
            2 -> { //hide logo
                changeToBackIcon(false)
                findViewById<ImageView>(R.id.nuevoyo_img).visibility = View.GONE
            }
            3 -> { // + back + edu_menu title
                changeToBackIcon(true)
                backImgVis = View.VISIBLE
            }
            else -> {//0  -> default
            }
        }
        findViewById<Spinner>(R.id.sp_benefits).visibility = beneficiosVis
        changeBackVisibility(backImgVis)
    }

    /**
     * Used by fragments and this activity to toggle the back arrow alone; the page title mirrors
     * it as in changeToBackIcon.
     */
    fun changeBackVisibility(visibility: Int) {
        findViewById<ImageView>(R.id.back_img).visibility = visibility
        findViewById<TextView>(R.id.page_title).visibility = findViewById<ImageView>(R.id.back_img).visibility
    }

    override fun onSuccessfulResponse(operationId: Int, model: Model?, date: String?, isFromCache: Boolean) {
        when (operationId) {
            NetworkDirectory.GET_REWARDS -> {
                // GET_REWARDS pairs with the request in fetchCardRewards.
                allRewardList = (model as Rewards).rewardList
                loadSpinner()
            }
            // GET_FAMILIES pairs with the request in fetchFamilyAffiliation.
            NetworkDirectory.GET_FAMILIES -> {
                // A null model skips the loop and leaves the families flag unset.
                val affiliationFamilies: AffiliationFamilies? = model as AffiliationFamilies?
                if (affiliationFamilies != null) {
                    for (notification: FamilyNotification in affiliationFamilies.notificationList) {
                        // Each family notification is packed into a RemoteMessage with its id,
                        // title, body, html and family fields, so it goes through the same
                        // buildNotification path that takes RemoteMessage input.
                        val messageBuilder = RemoteMessage.Builder("fixed" + notification.id.toString())
                            .addData("id", notification.id.toString())
                            .addData("title", notification.notificationtittle)
                            .addData("body", notification.notificationdesc)
                            .addData("html", notification.prescriptioncontent)
                            .addData("family", notification.prescriptiondesc)
                            .build()
                        buildNotification(this, messageBuilder)
                    }
                    // Set only after all notifications have been built; onCreate checks this to
                    // skip the request on later launches.
                    sharedPreferences.families = true
                }
            }
        }
    }

    override fun onErroneousResponse(operationId: Int, model: Model?, resultCode: Int?, errorMessage: String?) {
        // Only family errors are logged; a rewards error leaves the spinner with its header entry
        // alone.
        if (operationId == NetworkDirectory.GET_FAMILIES) {
            Log.d("onErroneousResponse", "GET_FAMILIES: $errorMessage")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The result for this request code is only logged; nothing else changes.
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("resultCode", "RESULT_OK: ")
            } else {
                Log.d("resultCode", "NOT OK: ")
            }
        }
    }
}
