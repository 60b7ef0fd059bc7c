/*
 * Maps an integer operation id to the OperationData that ConnectionManager needs: endpoint URL,
 * HTTP method, read timeout in seconds and a cache validity number. Most URLs are built on each
 * call by appending a fixed path to Builds.domain, so a change of domain applies from the next
 * lookup. An unknown id gets a placeholder whose URL ConnectionManager cannot open.
 */
package com.torvomex.nuevoyo.data.network

import com.torvomex.nuevoyo.builds.Builds
import com.torvomex.nuevoyo.data.storage.StorageManager

class NetworkDirectory {

    /**
     * Builds.domain is joined directly to 'app/…', so it must end with '/' to form a valid path.
     */
    private fun getVerificationCodeUrl(): String {
        return "${Builds.domain}app/getDeviceVerificationCode.php"
    }

    private fun getRegisterUrl(): String {
        return "${Builds.domain}app/setDeviceRegistration.php"
    }

    private fun setCardUrl(): String {
        return "${Builds.domain}app/setDeviceCard.php"
    }

    private fun getRewards(): String {
        return "${Builds.domain}app/getCardRewards.php"
    }

    private fun getStores(): String {
        return "${Builds.domain}app/getCardStores.php"
    }

    private fun getTransactions(): String {
        return "${Builds.domain}app/getCardTransactions.php"
    }

    private fun getItemRecords(): String {
        return "${Builds.domain}app/getCardRecordByItem.php"
    }


    private fun getCardBalance(): String {
        return "${Builds.domain}app/getCardBalance.php"
    }

    private fun changeIdUrl(): String {
        return "${Builds.domain}app/setDeviceChangeUdid.php"
    }

    private fun getFamilies(): String {
        return "${Builds.domain}app/getCardAffiliationItems.php"
    }


    /**
     * getPass and sendError use absolute URLs and do not depend on Builds.domain. A URL stored
     * under "urlPass" wins over the built-in pass address.
     */
    private fun getPass(): String {
        // The stored value is read on every call, so saving a new 'urlPass' takes effect at the
        // next getOperationData(GET_PASS).
        return StorageManager.getInstance().recoverString("urlPass", null)
            ?: "https://backend-service.example/NuevoYoBackendT/1.0/nuevo/getKPass"
    }

    private fun sendError(): String {
        return "https://crash-log-saver.example/services/logSaver"
    }


    /**
     * Each branch passes back the requested id, its name as text, then the method, the timeout in
     * seconds and cacheValidity. For example, GET_STORES gives POST, 20 s and 10.
     * VERIFICATION_CODE alone allows 40 s. GET_CARD_BALANCE alone uses GET, so its parameters go
     * into the query string.
     */
    fun getOperationData(operationId: Int): OperationData {

        // GET_NOTIFICATIONS (10) has no branch, so it and any undefined id fall to the last case:
        // id 0, URL 'Unknown', method NONE.
        when (operationId) {

            VERIFICATION_CODE -> return OperationData(VERIFICATION_CODE,
                    "VERIFICATION_CODE", getVerificationCodeUrl(), HttpMethod.POST, 40,0
                    )
            REGISTER -> return OperationData(REGISTER,
                    "REGISTER", getRegisterUrl(), HttpMethod.POST, 20,0
                    )
            SET_CARD -> return OperationData(SET_CARD,
                    "SET_CARD", setCardUrl(), HttpMethod.POST, 20,5
                    )
            GET_REWARDS -> return OperationData(GET_REWARDS,
                    "GET_REWARDS", getRewards(), HttpMethod.POST, 20,0
                    )
            GET_STORES -> return OperationData(GET_STORES,
                    "GET_STORES", getStores(), HttpMethod.POST, 20,10
                    )
            GET_TRANSACTIONS -> return OperationData(GET_TRANSACTIONS,
                    "GET_TRANSACTIONS", getTransactions(), HttpMethod.POST, 20,5
                    )
            GET_ITEM_RECORDS -> return OperationData(GET_ITEM_RECORDS,
                    "GET_ITEM_RECORDS", getItemRecords(), HttpMethod.POST, 20,5
                    )
            GET_CARD_BALANCE -> return OperationData(GET_CARD_BALANCE,
                    "GET_CARD_BALANCE", getCardBalance(), HttpMethod.GET, 20,0
                    )
            CHANGE_ID -> return OperationData(CHANGE_ID,
                    "CHANGE_ID", changeIdUrl(), HttpMethod.POST, 20,0
                    )
            GET_FAMILIES -> return OperationData(GET_FAMILIES,
                    "GET_FAMILIES", getFamilies(), HttpMethod.POST, 20,10
                    )
            GET_PASS -> return OperationData(GET_PASS,
                    "GET_PASS", getPass(), HttpMethod.POST, 20,10
                    )
            SEND_ERROR -> return OperationData(SEND_ERROR,
                    "SEND_ERROR", sendError(), HttpMethod.POST, 20,10
                    )
            else -> return OperationData(0, "Unknown", "Unknown", HttpMethod.NONE, 20,0)
        }

    }

    /**
     * Callers pass these constants to getOperationData. The instance is one shared
     * NetworkDirectory with no state of its own.
     */
    companion object {
        const val VERIFICATION_CODE = 1
        const val REGISTER = 2
        const val SET_CARD = 3
        const val GET_REWARDS = 4
        const val GET_STORES = 5
        const val GET_TRANSACTIONS = 6
        const val GET_ITEM_RECORDS = 7
        const val GET_CARD_BALANCE = 8
        const val CHANGE_ID = 9
        const val GET_NOTIFICATIONS = 10
        const val GET_FAMILIES = 11
        const val GET_PASS = 12
        const val SEND_ERROR = 13

        val instance = NetworkDirectory()
    }
}
