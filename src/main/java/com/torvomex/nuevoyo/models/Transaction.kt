package com.torvomex.nuevoyo.models

/**
 * One purchase line of a card. Transactions builds it by position and RecordItem by name, so the
 * order of the parameters is fixed.
 */
data class Transaction(
        var id: String? = null,
        var udid: String? = null,
        var cardnumber: String? = null,
        var connectionid: String? = null,
        var connectionname: String? = null,
        var storeid: String? = null,
        var storename: String? = null,
        var invoicenumber: String? = null,
        var itemsku: String? = null,
        var itemname: String? = null,
        var itemdesc: String? = null,
        var itembrand: String? = null,
        var itemcount: Int? = null,
        var itemdiscount: String? = null,
        var itemnextreward: String? = null,
        var itemlimit: Int? = null,
        var itembonus: Int? = null,
        var transactionno: String? = null,
        var transactiondate: String? = null,
        var transactionday: String? = null,
        var transactionmonth: String? = null,
        var transactionyear: String? = null,
        var saleauth: String? = null
)
