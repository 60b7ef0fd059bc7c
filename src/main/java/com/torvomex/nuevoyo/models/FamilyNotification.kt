/*
 * Mutable holder for notification and prescription text fields; every field is nullable and
 * defaults to null.
 */
package com.torvomex.nuevoyo.models

data class FamilyNotification(
    var id: Int? = null,
    var udid: String? = null,
    var cardnumber: String?= null,
    var prescriptiondesc: String? = null,
    var prescriptioncontent: String? = null,
    var notificationtittle: String? = null,
    var notificationdesc: String? = null
)
