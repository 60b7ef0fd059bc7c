/*
 * Defines a plain mutable record that groups a store's identity, address, coordinates and contact
 * fields with card and connection fields, and it has no behaviour of its own.
 */
package com.torvomex.nuevoyo.models

/**
 * Every property is a nullable var that defaults to null, so a Store can be built with no
 * arguments and filled in later, and the generated equals and hashCode use all twenty properties.
 */
data class Store (
    var id: Int? = null,
    var udid: String? = null,
    var cardnumber: String? = null,
    var connectionid:  Int? = null,
    var connectionname: String?   = null,
    var connectionimage:   String?   = null,
    var storeid: String? = null,
    var storename: String? = null,
    var storetype: String? = null,
    var storeaddress: String? = null,
    var storecity: String? = null,
    var storestate: String? = null,
    var storezipcode: String? = null,
    var storephone: String? = null,
    var storeschedule: String? = null,
    var storelatitudepoint: Double? = null,
    var storelongitudepoint: Double? = null,
    var storedistance: Double? = null,
    var storevisited: Int? = null,
    var storemessage: String? = null
)
