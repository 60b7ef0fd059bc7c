/*
 * Stand-in for the program's backend, which can't be reached here. It serves, on a loopback port,
 * the endpoints that NetworkDirectory and WebFragment call, takes the JSON body ConnectionManager
 * posts (or a GET query string) and answers the JSON that the app's models parse: errorid 1000 on
 * success, another id with a message otherwise. Cards and stores come from backend-data.json
 * beside this file; devices, PINs and cards registered at run time live in memory. The SMS that
 * would carry a PIN is outside: the PIN is logged and kept for pinFor().
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Random
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class Backend {
    private val data = JSONObject(Backend::class.java.getResource("/backend-data.json")!!.readText())
    private val cards: JSONObject = data.getJSONObject("cards")
    private val pins = HashMap<String, String>()
    private val deviceCards = HashMap<String, String>()
    private val requests = HashMap<String, Int>()
    private val random = Random()
    /** A well-formed card number, as SET_CARD and the registration page take it. */
    private val cardNumber = Regex("\\d{11,25}")
    private lateinit var server: HttpServer

    /** http://127.0.0.1:port/ once started. */
    lateinit var baseUrl: String
        private set

    fun start(port: Int = 0): Backend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}/"
        return this
    }

    fun stop() = server.stop(0)

    /** The URL the app asks for a wallet pass. */
    val passUrl: String get() = baseUrl + "pass/getKPass"

    /** The PIN last issued to this device. */
    @Synchronized
    fun pinFor(udid: String): String? = pins[udid]

    /** The card this device last set or registered. */
    @Synchronized
    fun cardOf(udid: String): String? = deviceCards[udid]

    /** How many requests reached this path. */
    @Synchronized
    fun requestsTo(path: String): Int = requests[path] ?: 0

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        requests[exchange.requestURI.path] = requestsTo(exchange.requestURI.path) + 1
        val params = JSONObject()
        exchange.requestURI.rawQuery?.split("&")?.forEach {
            val pair = it.split("=", limit = 2)
            params.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8"))
        }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (body.isNotBlank()) JSONObject(body).let { json -> json.keys().forEach { params.put(it, json.get(it)) } }

        val path = exchange.requestURI.path
        val answer: String? = when (path) {
            "/app/getDeviceVerificationCode.php" -> verificationCode(params)
            "/app/setDeviceRegistration.php" -> registration(params)
            "/app/setDeviceCard.php" -> setCard(params)
            "/app/getCardRewards.php" -> cardList(params, "rewards", "rewards")
            "/app/getCardStores.php" -> stores(params)
            "/app/getCardTransactions.php" -> cardList(params, "transactions", "transactions")
            "/app/getCardRecordByItem.php" -> recordByItem(params)
            "/app/getCardAffiliationItems.php" -> cardList(params, "families", "rewards")
            "/app/setDeviceChangeUdid.php" -> changeUdid(params)
            "/pass/getKPass" -> pass(params)
            "/webview/affiliationnew.php" -> "<html><body><pre>${affiliation(params)}</pre></body></html>"
            else -> null
        }
        val bytes = (answer ?: "Not found").toByteArray()
        exchange.responseHeaders.add("Content-Type", if (path.startsWith("/webview/")) "text/html" else "application/json")
        exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun ok() = JSONObject().put("errorid", 1000).put("message", "")

    private fun error(id: Int, message: String) = JSONObject().put("errorid", id).put("message", message).toString()

    private fun verificationCode(params: JSONObject): String {
        val udid = params.optString("udid")
        if (!params.optString("cellphone").matches(Regex("\\d{10}"))) return error(1001, "El número celular no es válido")
        val pin = String.format("%04d", random.nextInt(10000))
        pins[udid] = pin
        println("Backend: PIN $pin for device $udid")
        return ok().put("udid", udid).put("deviceid", udid.hashCode().toString()).toString()
    }

    private fun registration(params: JSONObject): String {
        val udid = params.optString("udid")
        if (pins[udid] == null || pins[udid] != params.optString("pin")) return error(1002, "El código no es correcto")
        return ok().put("udid", udid).put("deviceid", udid.hashCode().toString()).put("cards", deviceCards[udid] ?: "").toString()
    }

    private fun setCard(params: JSONObject): String {
        val udid = params.optString("udid")
        val number = params.optString("cardnumber")
        if (!number.matches(cardNumber)) return error(1003, "La tarjeta es inválida")
        val card = cards.optJSONObject(number)
            ?: return JSONObject(error(1004, "La tarjeta no está afiliada")).put("cardnumber", number).toString()
        deviceCards[udid] = number
        val answer = ok().put("udid", udid).put("cardnumber", number)
        card.keys().forEach { if (card.get(it) !is JSONArray) answer.put(it, card.get(it)) }
        return answer.toString()
    }

    /** The card's list under key, each item marked with the device and card, answered as name. */
    private fun cardList(params: JSONObject, key: String, name: String): String {
        val number = params.optString("cardnumber")
        val card = cards.optJSONObject(number) ?: return error(1004, "La tarjeta no está afiliada")
        val items = JSONArray()
        val list = card.getJSONArray(key)
        for (i in 0 until list.length()) {
            val item = JSONObject(list.getJSONObject(i).toString()).put("udid", params.optString("udid")).put("cardnumber", number)
            listOf("rewardcontent", "prescriptioncontent").forEach { if (item.has(it)) item.put(it, baseUrl + item.getString(it)) }
            items.put(item)
        }
        return ok().put(name, items).toString()
    }

    private fun stores(params: JSONObject): String {
        val number = params.optString("cardnumber")
        val card = cards.optJSONObject(number) ?: return error(1004, "La tarjeta no está afiliada")
        val latitude = params.optString("latitude").toDoubleOrNull() ?: 0.0
        val longitude = params.optString("longitude").toDoubleOrNull() ?: 0.0
        val transactions = card.getJSONArray("transactions")
        val stores = JSONArray()
        val all = data.getJSONArray("stores")
        for (i in 0 until all.length()) {
            val store = JSONObject(all.getJSONObject(i).toString()).put("udid", params.optString("udid")).put("cardnumber", number)
            store.put("storedistance", distanceKm(latitude, longitude, store.getDouble("storelatitudepoint"), store.getDouble("storelongitudepoint")))
            store.put("storevisited", (0 until transactions.length()).count { transactions.getJSONObject(it).getString("storeid") == store.getString("storeid") })
            stores.put(store)
        }
        return ok().put("stores", stores).toString()
    }

    private fun recordByItem(params: JSONObject): String {
        val all = JSONObject(cardList(params, "transactions", "transactions"))
        if (all.getInt("errorid") != 1000) return all.toString()
        val list = all.getJSONArray("transactions")
        val matching = JSONArray()
        for (i in 0 until list.length()) {
            val transaction = list.getJSONObject(i)
            if (transaction.getString("itemsku") == params.optString("item") && transaction.getString("connectionid") == params.optString("connectionid"))
                matching.put(transaction)
        }
        return ok().put("transactions", matching).toString()
    }

    private fun changeUdid(params: JSONObject): String {
        val previous = params.optString("udidprevious")
        val current = params.optString("udidcurrent")
        if (current.isEmpty()) return error(1005, "Falta el nuevo identificador")
        deviceCards.remove(previous)?.let { deviceCards[current] = it }
        pins.remove(previous)?.let { pins[current] = it }
        return ok().put("udid", current).put("deviceid", current.hashCode().toString()).toString()
    }

    private fun pass(params: JSONObject): String {
        val number = params.optString("cardNumber")
        if (!cards.has(number)) return error(1004, "La tarjeta no está afiliada")
        return ok().put("url", baseUrl + "pass/" + number + ".pkpass").toString()
    }

    /** Registers a new card for the device; the page shows the result JSON in a pre element. */
    private fun affiliation(params: JSONObject): String {
        val udid = params.optString("udid")
        if (udid.isEmpty()) return JSONObject(error(1006, "Dispositivo desconocido")).put("cardnumber", "").toString()
        // The card the page was opened for, when well-formed and not yet known; else a new one.
        var number = params.optString("cardnumber")
        if (!number.matches(cardNumber) || cards.has(number)) {
            var base: String
            do base = "75020" + String.format("%07d", random.nextInt(10000000)) while (cards.has(base + checkDigit(base)))
            number = base + checkDigit(base)
        }
        cards.put(number, JSONObject().put("cardname", "Nuevo Yo").put("cardbalance", 0).put("brand", "Nuevo Yo")
            .put("rewards", JSONArray()).put("families", JSONArray()).put("transactions", JSONArray()))
        deviceCards[udid] = number
        return JSONObject().put("cardnumber", number).put("errorid", 1000).put("message", "Registro exitoso").toString()
    }

    /** EAN-13 check digit of the first twelve digits. */
    private fun checkDigit(digits: String): Int =
        (10 - digits.mapIndexed { i, c -> (c - '0') * if (i % 2 == 0) 1 else 3 }.sum() % 10) % 10

    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(a))
    }
}
