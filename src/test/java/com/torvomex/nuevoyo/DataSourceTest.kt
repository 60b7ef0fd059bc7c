/*
 * Drives DataSourceManager and ConnectionManager against the local backend and checks the data
 * layer's rules, mostly by counting the requests the backend received. Cached answers skip the
 * network until they are old, and callers asking for the same operation at once share one request.
 * A network failure still hands the cached model to processDataResponse, a server error id such as
 * 1004 becomes an error carrying the server's message, and the connection carries GET and POST
 * parameters to the backend. Each test inherits a fresh app and backend from AppTest.
 */
package com.torvomex.nuevoyo

import com.torvomex.nuevoyo.data.DataSourceManager
import com.torvomex.nuevoyo.data.DataSourceOptions
import com.torvomex.nuevoyo.data.network.ConnectionManager
import com.torvomex.nuevoyo.data.network.HttpMethod
import com.torvomex.nuevoyo.data.network.NetworkDirectory
import com.torvomex.nuevoyo.data.network.NetworkRequestDelegate
import com.torvomex.nuevoyo.data.network.NetworkResponse
import com.torvomex.nuevoyo.data.network.OperationData
import com.torvomex.nuevoyo.data.DataSourceDelegate
import com.torvomex.nuevoyo.data.network.models.Model
import com.torvomex.nuevoyo.data.network.models.response.Rewards
import com.torvomex.nuevoyo.data.network.models.response.SetCard
import com.torvomex.nuevoyo.data.network.models.response.Stores
import com.torvomex.nuevoyo.data.storage.StorageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date
import java.util.Hashtable

class DataSourceTest : AppTest() {
    /**
     * The parameters of a card request; each call copies them into a new Hashtable, because
     * getServerData takes one.
     */
    private val card = mapOf("udid" to "device-1", "cardnumber" to "7501000000012", "latitude" to "19.4326", "longitude" to "-99.1332")
    /**
     * The path the backend counts requests under, read through requestsTo.
     */
    private val storesPath = "/app/getCardStores.php"

    @Test
    fun freshCacheAnswersWithoutARequestUntilItExpires() {
        // The first Normal request has no cache, so it downloads and stores the answer; the
        // second, made right after, is answered from that cache with the same four stores, and the
        // backend still counts one request.
        assertFalse(request(NetworkDirectory.GET_STORES, card, DataSourceOptions.Normal).fromCache)
        val cached = request(NetworkDirectory.GET_STORES, card, DataSourceOptions.Normal)
        assertTrue(cached.fromCache)
        assertEquals(4, (cached.model as Stores).storeList.size)
        assertEquals(1, backend.requestsTo(storesPath))

        // Back-dates the stored download time by 11 × 60 × 1000 = 660000 ms. ForceCache still
        // answers from the cache, Normal now downloads, and ForceDownload downloads regardless,
        // which brings the count to 3.
        StorageManager.getInstance().persistDate("GET_STORES_date", Date(System.currentTimeMillis() - 11 * 60 * 1000))
        assertTrue(request(NetworkDirectory.GET_STORES, card, DataSourceOptions.ForceCache).fromCache)
        assertEquals(1, backend.requestsTo(storesPath))
        assertFalse(request(NetworkDirectory.GET_STORES, card, DataSourceOptions.Normal).fromCache)
        assertFalse(request(NetworkDirectory.GET_STORES, card, DataSourceOptions.ForceDownload).fromCache)
        assertEquals(3, backend.requestsTo(storesPath))
    }

    @Test
    fun concurrentCallersShareOneRequest() {
        val first = Answer()
        val second = Answer()
        // This test relies on holding the backend's lock to keep the first request unanswered
        // while the second caller joins. The first wait makes sure the first delegate is
        // registered and the operation is marked as calling before the second call.
        synchronized(backend) {
            DataSourceManager.instance.getServerData(NetworkDirectory.GET_TRANSACTIONS, Hashtable(card), first, DataSourceOptions.ForceDownload)
            waitUntil { app.dataSourceDelegateListeners.getListenersCount(NetworkDirectory.GET_TRANSACTIONS) == 1 && !app.isNotAlreadyCalling(NetworkDirectory.GET_TRANSACTIONS) }
            DataSourceManager.instance.getServerData(NetworkDirectory.GET_TRANSACTIONS, Hashtable(card), second, DataSourceOptions.ForceDownload)
            // Two listeners under one id means the second call was queued behind the first rather
            // than sending its own request; the count of 1 after the lock is released confirms it.
            waitUntil { app.dataSourceDelegateListeners.getListenersCount(NetworkDirectory.GET_TRANSACTIONS) == 2 }
        }
        waitUntil { first.done && second.done }
        assertTrue(first.success && second.success)
        assertEquals(1, backend.requestsTo("/app/getCardTransactions.php"))
    }

    @Test
    fun callerAddedWhileAResponseIsHandedOutGetsItsOwn() {
        val second = Answer()
        // Its processDataResponse runs while the first answer is being handed out. From there it
        // asks again and spins until the operation is marked as calling, so the second caller
        // registers after the first batch of listeners was taken.
        val first = object : DataSourceDelegate {
            override fun processDataResponse(operation: OperationData, response: NetworkResponse?, model: Model?, date: String?) {
                DataSourceManager.instance.getServerData(NetworkDirectory.GET_TRANSACTIONS, Hashtable(card), second, DataSourceOptions.ForceDownload)
                while (app.isNotAlreadyCalling(NetworkDirectory.GET_TRANSACTIONS)) Thread.sleep(5)
            }
            override fun onSuccessfulResponse(operationId: Int, model: Model?, date: String?, isFromCache: Boolean) {}
            override fun onErroneousResponse(operationId: Int, model: Model?, resultCode: Int?, errorMessage: String?) {}
        }
        DataSourceManager.instance.getServerData(NetworkDirectory.GET_TRANSACTIONS, Hashtable(card), first, DataSourceOptions.ForceDownload)
        waitUntil { second.done }
        assertTrue(second.success)
        // Two requests: the caller added during the handout was not given the first response and
        // triggered its own download.
        assertEquals(2, backend.requestsTo("/app/getCardTransactions.php"))
    }

    @Test
    fun networkErrorFallsBackToTheCacheOnlyForTheModel() {
        // Fills the cache with a successful download; then the backend is stopped so the next
        // request fails at the network.
        request(NetworkDirectory.GET_STORES, card)
        backend.stop()
        val failed = request(NetworkDirectory.GET_STORES, card)
        assertFalse(failed.success)
        // No HTTP status reached the app, so the code stays null while a message is set, and
        // processDataResponse still receives the cached stores.
        assertNull(failed.code)
        assertNotNull(failed.message)
        assertEquals(4, (failed.processed as Stores).storeList.size)

        // With nothing cached for rewards, the failed request gives processDataResponse no model.
        val uncached = request(NetworkDirectory.GET_REWARDS, card)
        assertFalse(uncached.success)
        assertNull(uncached.processed)
    }

    @Test
    fun errorIdOtherThan1000IsAnErrorWithTheServersMessage() {
        // The backend answers this card number with error 1004; the body is still parsed, so the
        // model carries the card number sent.
        val answer = request(NetworkDirectory.SET_CARD, mapOf("udid" to "device-1", "cardnumber" to "7501000000999"))
        assertFalse(answer.success)
        assertEquals(1004, answer.code)
        assertEquals("La tarjeta no está afiliada", answer.message)
        assertEquals("7501000000999", (answer.model as SetCard).cardnumber)
        assertNull(StorageManager.getInstance().recoverString("SET_CARD", null).takeIf { answer.success })
    }

    /**
     * Calls ConnectionManager directly, without DataSourceManager, and runs the main looper until
     * the raw NetworkResponse arrives.
     */
    private fun send(url: String, method: HttpMethod, params: Hashtable<String, Any?>?): NetworkResponse {
        var result: NetworkResponse? = null
        val delegate = object : NetworkRequestDelegate {
            override fun processNetworkResponse(operation: OperationData, response: NetworkResponse, dataSourceDelegate: DataSourceDelegate?) {
                result = response
            }
        }
        ConnectionManager.instance.doNetworkRequest(OperationData(4, "T", url, method, 5, 0), params, method, delegate, null)
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun connectionSendsQueryStringsAndJsonBodiesAndReportsOtherStatuses() {
        val query = Hashtable<String, Any?>(mapOf("cardnumber" to "7501000000012", "udid" to "a b"))
        // The URL already has a query string; the request still reaches the rewards handler, and
        // the space in the udid arrives intact, as the echoed udid shows.
        val get = send(backend.baseUrl + "app/getCardRewards.php?x=1", HttpMethod.GET, query)
        assertEquals(200, get.httpStatusCode)
        assertEquals(2, Rewards().apply { parseData(get.jsonResponse!!) }.rewardList.size)
        assertTrue(get.jsonResponse!!.contains("\"udid\":\"a b\""))

        val body = Hashtable<String, Any?>(mapOf("cardNumber" to "7501000000012"))
        // The POST parameters reach the backend, which answers with a pass file name built from
        // the card number.
        val post = send(backend.baseUrl + "pass/getKPass", HttpMethod.POST, body)
        assertTrue(post.jsonResponse!!.contains("7501000000012.pkpass"))

        // A path the backend does not serve returns 404; the response then has no JSON but does
        // have an error description.
        val missing = send(backend.baseUrl + "app/getCardBalance.php", HttpMethod.GET, null)
        assertEquals(404, missing.httpStatusCode)
        assertNull(missing.jsonResponse)
        assertNotNull(missing.errorDescription)
    }
}
