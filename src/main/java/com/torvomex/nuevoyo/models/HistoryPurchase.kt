/*
 * Mutable purchase summary holding detail rows; detailList defaults to an empty list and the other
 * fields to null.
 */
package com.torvomex.nuevoyo.models

import java.util.ArrayList

data class HistoryPurchase(
    var connection: String? = null,
    var maxDiscount: String? = null,
    var detailList: List<PurchaseDetail> = ArrayList<PurchaseDetail>(),
    var purchased: Int? = null,
    var total: Int? = null

)
