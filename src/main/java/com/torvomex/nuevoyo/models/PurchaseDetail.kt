/*
 * Pairs a name and date as nullable Strings, null by default.
 */
package com.torvomex.nuevoyo.models

data class PurchaseDetail(
        var name: String? = null,
        var date: String? = null
)
