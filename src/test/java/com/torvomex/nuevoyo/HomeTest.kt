/*
 * Opens HomeActivity for an affiliated card at a fixed location and checks each tab against the
 * backend's data: the card and its barcode, the wallet link, benefits, education pages, purchases
 * with their history, stores with distances and map markers, treatments, the more menu, recreation
 * and family notifications. Setup first sends SET_CARD through the data layer so its answer is
 * cached before home opens. Fragments are reached by type within the activity and by tag within
 * each tab's child fragment manager. The main looper is idled after each action so queued fragment
 * transactions commit.
 */
package com.torvomex.nuevoyo

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.torvomex.nuevoyo.data.network.NetworkDirectory
import com.torvomex.nuevoyo.data.storage.StorageManager
import com.torvomex.nuevoyo.views.HomeActivity
import com.torvomex.nuevoyo.views.fragment.HomeMainFragment
import com.torvomex.nuevoyo.views.fragment.LocationMainFragment
import com.torvomex.nuevoyo.views.fragment.MoreFragment
import com.torvomex.nuevoyo.views.fragment.PurchaseMainFragment
import com.torvomex.nuevoyo.views.fragment.TreatmentsFragment
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.MarkerOptions
import com.torvomex.nuevoyo.views.fragment.location.LocationFragment
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.Date

class HomeTest : AppTest() {
    private val card = "7501000000012"
    private lateinit var screen: ActivityController<HomeActivity>
    /**
     * Read through the controller each time, because one test replaces the controller and recreate
     * yields a new activity.
     */
    private val home get() = screen.get()

    @Before
    fun openHome() {
        prefs.id = "device-1"
        prefs.cardCode = card
        prefs.affiliation = true
        prefs.latitude = "19.4326"
        prefs.longitude = "-99.1332"
        // The card was set before, as EnterCardActivity does; its answer is cached.
        request(NetworkDirectory.SET_CARD, mapOf("udid" to "device-1", "cardnumber" to card))
        // setup moves the activity through create, start and resume; idling then runs the work
        // those steps posted.
        screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the first fragment of that type, so it relies on each tab's class appearing once among
     * the activity's fragments.
     */
    private inline fun <reified T : Fragment> tab(): T = home.supportFragmentManager.fragments.filterIsInstance<T>().first()

    private fun selectTab(position: Int) {
        home.findViewById<TabLayout>(R.id.tab_layout).getTabAt(position)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun child(parent: Fragment, tag: String): Fragment? = parent.childFragmentManager.findFragmentByTag(tag)

    private fun loadedUrl(fragment: Fragment): String =
        shadowOf(fragment.requireView().findViewById<WebView>(R.id.content_web)).lastLoadedUrl

    private fun laidOut(list: RecyclerView): RecyclerView {
        // The list has no window here, so it is measured and laid out at 1080×1920 by hand;
        // without this, findViewHolderForAdapterPosition finds no view holders.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list
    }

    @Test
    fun homeCardShowsTheBarcodeAndFlips() {
        val homeCard = child(tab<HomeMainFragment>(), "home")!!.requireView()
        assertEquals(card, homeCard.findViewById<TextView>(R.id.code_text).text.toString())
        val barcode = (homeCard.findViewById<ImageView>(R.id.image_code).drawable as BitmapDrawable).bitmap
        assertTrue(barcode.width >= 95)
        // The barcode side starts hidden, and tapping the card flips to it.
        assertEquals(View.INVISIBLE, homeCard.findViewById<View>(R.id.image_code_container).visibility)
        homeCard.findViewById<View>(R.id.card_container).performClick()
        assertEquals(View.VISIBLE, homeCard.findViewById<View>(R.id.image_code_container).visibility)
    }

    @Test
    fun walletButtonOpensThePassInTheBrowser() {
        child(tab<HomeMainFragment>(), "home")!!.requireView().findViewById<View>(R.id.wallet_btn).performClick()
        var opened: Intent? = null
        // The intent is started only after an asynchronous step, so the test runs the looper until
        // one appears.
        waitUntil { shadowOf(home).nextStartedActivity?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        // The intent opens a wallet web page whose u parameter is the pass address on the backend.
        assertEquals("https://walletpass.io?u=${backend.baseUrl}pass/$card.pkpass", opened!!.dataString)
    }

    @Test
    fun pickedBenefitOpensItsPage() {
        val spinner = home.findViewById<Spinner>(R.id.sp_benefits)
        // The spinner fills once the benefits arrive; picking position 1 loads reward.php with id
        // 1 in the benefit child.
        waitUntil { spinner.adapter.count == 3 }
        assertEquals("Sesión de laboratorio", spinner.adapter.getItem(1))
        // The listener is called directly; when no view is shown for the selection, the spinner
        // itself is passed as the view.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner.selectedView ?: spinner, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(backend.baseUrl + "webview/reward.php?id=1", loadedUrl(child(tab<HomeMainFragment>(), "benefit")!!))
    }

    @Test
    fun nurseButtonOpensTheEducationPages() {
        val homeMain = tab<HomeMainFragment>()
        // The nurse button shows an education menu child, and that menu's first button opens the
        // session page for the card.
        homeMain.requireView().findViewById<View>(R.id.nurse_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        child(homeMain, "edu_menu")!!.requireView().findViewById<View>(R.id.first_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(loadedUrl(child(homeMain, "session")!!).startsWith(backend.baseUrl + "webview/datenew.php?cardnumber=$card"))
    }

    @Test
    fun purchasesListLeadsToTheItemsHistory() {
        // Tab 1 is purchases, whose purchase child is shown only after the transactions arrive.
        selectTab(1)
        val purchases = tab<PurchaseMainFragment>()
        waitUntil { child(purchases, "purchase")?.isVisible == true }
        val list = laidOut(child(purchases, "purchase")!!.requireView().findViewById(R.id.rv_purchase))
        assertEquals(3, list.adapter!!.itemCount)
        // Tapping the first purchase opens its chain's history: 6 punches and 2 purchases for
        // Farmacia Centro, with 4 purchases left shown on the tab.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { child(purchases, "history")?.isVisible == true }
        val history = child(purchases, "history")!!.requireView()
        assertEquals("Farmacia Centro", history.findViewById<TextView>(R.id.chain_title).text.toString())
        assertEquals(6, history.findViewById<RecyclerView>(R.id.rv_punch_history).adapter!!.itemCount)
        assertEquals(2, history.findViewById<RecyclerView>(R.id.rv_purchase_history).adapter!!.itemCount)
        assertEquals("Te faltan 4 compras", purchases.requireView().findViewById<TextView>(R.id.punch_left).text.toString())
    }

    @Test
    fun storesTabLoadsTheStoresWithTheirDistance() {
        // Waits for the purchases tab's first load before switching to the stores.
        waitUntil { child(tab<PurchaseMainFragment>(), "purchase") != null }
        selectTab(0)
        val location = tab<LocationMainFragment>()
        waitUntil { child(location, "location")?.isVisible == true }
        // The progress overlay is gone once the stores have loaded.
        assertEquals(View.GONE, home.findViewById<View>(R.id.progress_frame).visibility)
        val stores = StorageManager.getInstance().getStores()!!.storeList
        assertEquals(4, stores.size)
        // Distances are measured from the stored latitude and longitude: the first store is under
        // 0.1 from that point, the last is over 5.0, and the stored list keeps that order.
        assertTrue(stores[0].storedistance!! < 0.1)
        assertTrue(stores[3].storedistance!! > 5.0)
        assertEquals(2, stores[0].storevisited)

        // Plays the map renderer, which never calls back here: records the markers the app adds.
        val added = mutableListOf<String>()
        // Visibility calls recorded per marker title; a marker call with a single boolean argument
        // counts as one.
        val visible = HashMap<String, Boolean>()
        // Passing a fake delegate to CameraUpdateFactory.zza lets the app build camera updates
        // without the maps renderer.
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate::class.java) { _, _ -> ObjectWrapper.wrap("camera") })
        // The marker delegate type is taken from addMarker's return type, so a fake of it can be
        // built without naming that interface.
        val markerType = IGoogleMapDelegate::class.java.getMethod("addMarker", MarkerOptions::class.java).returnType
        // Every map call except addMarker gets a default answer; addMarker records the marker's
        // title and returns a fake marker that notes boolean calls.
        val map = GoogleMap(fake(IGoogleMapDelegate::class.java) { method, args ->
            if (method.name != "addMarker") null else {
                val title = (args!![0] as MarkerOptions).title
                added += title
                fake(markerType) { _, markerArgs -> markerArgs?.singleOrNull()?.let { if (it is Boolean) visible[title] = it }; null }
            }
        })
        val storesScreen = child(location, "location") as LocationFragment
        storesScreen.onMapReady(map)
        // Four stores are loaded, yet only these two markers are added, in this order.
        assertEquals(listOf("Centro", "Alameda"), added)
        storesScreen.requireView().findViewById<View>(R.id.my_pharm_btn).performClick()
        // My-pharmacies hides Alameda and all-pharmacies shows it again; Centro gets no visibility
        // call in either case.
        assertEquals(mapOf("Alameda" to false), visible)
        storesScreen.requireView().findViewById<View>(R.id.all_pharm_btn).performClick()
        assertEquals(mapOf("Alameda" to true), visible)
    }

    /**
     * Builds a dynamic proxy for an interface. When answer returns null, primitive return types
     * get their zero value instead, because a proxy method that returns null for a primitive type
     * throws NullPointerException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> fake(type: Class<T>, answer: (Method, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method, args) ?: when (method.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Float.TYPE -> 0f
                java.lang.Long.TYPE -> 0L
                java.lang.Double.TYPE -> 0.0
                else -> null
            }
        } as T

    @Test
    fun treatmentsTabLoadsItsPage() {
        waitUntil { child(tab<PurchaseMainFragment>(), "purchase") != null }
        // Dates the cached transactions to the epoch so the new home has to download them again.
        StorageManager.getInstance().persistDate("GET_TRANSACTIONS_date", Date(0))
        // The purchases answer comes only after their tab has lost its view to this one.
        synchronized(backend) {
            // With the backend locked, the transactions request hangs while treatments (tab 3) is
            // selected. After the block, the answer arrives for a purchases fragment whose view is
            // gone, and the screen must keep working.
            screen = Robolectric.buildActivity(HomeActivity::class.java).setup()
            selectTab(3)
        }
        val treatments = tab<TreatmentsFragment>()
        assertTrue(loadedUrl(child(treatments, "treat_list")!!).startsWith(backend.baseUrl + "webview/dosagenew.php?cardnumber=$card"))
        // The progress overlay hides once that late answer is handled; returning to purchases then
        // shows the list.
        waitUntil { home.findViewById<View>(R.id.progress_frame).visibility == View.GONE }
        selectTab(1)
        waitUntil { child(tab<PurchaseMainFragment>(), "purchase")?.isVisible == true }
    }

    @Test
    fun moreMenuOpensTermsAndAbout() {
        // Tab 4 is the more menu: its first button opens the terms page in the web child, and back
        // returns to the menu.
        selectTab(4)
        val more = tab<MoreFragment>()
        child(more, "menu")!!.requireView().findViewById<View>(R.id.first_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://webapp.example/webview/terms.html", loadedUrl(child(more, "web")!!))
        home.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // The third button opens a second menu, whose own third button opens the about page with
        // the version and the release name.
        child(more, "menu")!!.requireView().findViewById<View>(R.id.third_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        child(more, "menu_2")!!.requireView().findViewById<View>(R.id.third_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val about = child(more, "about")!!.requireView()
        assertEquals("Versión 1.0", about.findViewById<TextView>(R.id.about_version).text.toString())
        assertEquals("Producción", about.findViewById<TextView>(R.id.about_release).text.toString())
    }

    @Test
    fun recreatedHomeKeepsWorkingOnEveryTab() {
        waitUntil { child(tab<PurchaseMainFragment>(), "purchase") != null }
        selectTab(0)
        waitUntil { child(tab<LocationMainFragment>(), "location")?.isVisible == true }
        selectTab(4)
        home.findViewById<View>(R.id.notif_image).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // recreate destroys the activity and builds a new one with restored fragments; each tab is
        // then visited again to show its restored children still work.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()

        waitUntil { child(tab<PurchaseMainFragment>(), "purchase")?.isVisible == true }
        selectTab(0)
        waitUntil { child(tab<LocationMainFragment>(), "location")?.isVisible == true }
        selectTab(4)
        assertTrue(child(tab<MoreFragment>(), "menu")!!.isVisible)
        selectTab(2)
        // Back from tab 2 ends on the home tab with its home child showing.
        home.onBackPressed()
        assertTrue(child(tab<HomeMainFragment>(), "home")!!.isVisible)
    }

    @Test
    fun familyNotificationsArePostedOnce() {
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // hasFamilies turns true once the family items are handled; by then exactly one
        // notification was posted, and the stored list starts with it.
        waitUntil { prefs.hasFamilies() }
        assertEquals(1, notifications.allNotifications.size)
        assertEquals("Tu tratamiento", StorageManager.getInstance().getNotifications()!!.notificationList[0].title)
        // A second home in the same process must not ask for the family items again or post
        // another notification; the half-second idle gives it time to try.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(1, backend.requestsTo("/app/getCardAffiliationItems.php"))
        // The single notification must carry a tap action.
        assertNotNull(notifications.allNotifications.single().contentIntent)
    }
}
